package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;

/*
 * This class collects the hardware feature information that has been
 * returned from the lower level layers and provides it to the Crypto Card
 * support infrastructure, so that run time decisions can be made on how to
 * use the card on the platform.
 */
final class HardwareCapabilities
{
    // Table of encoded string constants, decoded once at class load.
    private static final String[] STRINGS;

    static {
        String[] table = new String[131];
        int count = decodeStrings(table, 0, "", 25, 30);
        decodeStrings(table, count, "", 26, 124);
        STRINGS = table;
    }

    /*
     * Decodes a sequence of encoded chunks into the string table. Each chunk
     * after the first is preceded by a character holding its length.
     *
     * @return The number of table entries filled so far.
     */
    private static int decodeStrings(String[] table, int count, String data, int chunkLength, int key) {
        if (data.isEmpty()) return count;
        int position = 0;
        while (true) {
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 188;
                        break;
                    case 1:
                        mask = 101;
                        break;
                    case 2:
                        mask = 251;
                        break;
                    case 3:
                        mask = 238;
                        break;
                    case 4:
                        mask = 235;
                        break;
                    case 5:
                        mask = 160;
                        break;
                    default:
                        mask = 12;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            } while (++index < chars.length);
            table[count++] = new String(chars).intern();
            position += chunkLength;
            if (position >= data.length()) {
                return count;
            }
            chunkLength = data.charAt(position);
            position++;
        }
    }

    // Enable for high level flow trace and data display.
    private static       Debug debug = Debug.getInstance(STRINGS[73]);
	private static String className = STRINGS[33];

    ///////////////////////////////////////////////////////////////////////////
    //
    // The following variables are used to hold the current set of interrogated
    // information for the ICSF hardware configuration.
    //
    ///////////////////////////////////////////////////////////////////////////

    // True if the hardware Crypto Card (PCICA) is found
    // False otherwise.
    private static boolean IsPCICAPresent = false;

    // True if the hardware Crypto Card (PCIXCC) is found and enabled
    // False otherwise.
    private static boolean IsPCIXCCPresent = false;

    // True if the hardware Crypto Card (PCICC) is found and enabled
    // False otherwise.
    private static boolean IsPCICCPresent = false;

    // True if the hardware crypto facility (any card) is found and enabled
    // False otherwise.
    private static boolean IsCryptoAssistPresent = false;

    // True if the hardware DES crypto facility is found and enabled
    // False otherwise.
    private static boolean IsDESCryptoAssistPresent = false;

    // True if the hardware 3DES crypto facility is found and enabled
    // False otherwise.
    private static boolean Is3DESCryptoAssistPresent = false;

    // True if an ICSF installation is found
    // False otherwise.
    private static boolean IsICSFPresent = false;

    // True if the SHA hardware assist is available
    // False otherwise.
    private static boolean IsSHACryptoAssistPresent = false;

    // True if 4096 bit RSA key generation support is available
    // False otherwise.
    private static boolean Is4096RNGLSupported = false;

    // The ICSF level as found by the probing, built from the 8 bytes returned
    // by the card information setup.
    private static String ICSFlevel = "";
    
    // True if the SHA256 hardware assist is available
    // False otherwise.
    private static boolean IsSHA256CryptoAssistPresent = false;

    // True if the SHA512 hardware assist is available
    // False otherwise.
    private static boolean IsSHA512CryptoAssistPresent = false;
    
    // True if the AES-128 hardware assist is available
    // False otherwise.
    private static boolean IsAES128CryptoAssistPresent = false;
    
    // True if the AES-192 hardware assist is available
    // False otherwise.
    private static boolean IsAES192CryptoAssistPresent = false;
    
    // True if the AES-256 hardware assist is available
    // False otherwise.
    private static boolean IsAES256CryptoAssistPresent = false;

    // True if the HCR7790 or later level is available
    // False otherwise.
    private static boolean IsHCR7790OrLaterPresent = false;

    // True if the HCR7780 or later level is available
    // False otherwise.
    private static boolean IsHCR7780OrLaterPresent = false;

    // True if the HCR7770 or later level is available
    // False otherwise.
    private static boolean IsHCR7770OrLaterPresent = false;

    // True if the HCR7751 or later level is available
    // False otherwise.
    private static boolean IsHCR7751OrLaterPresent = false;

    // True if hardware is 64 bit. False otherwise.
    private static boolean Is64Bit = false;
    
    // True if Enhanced Wrapping is available, False otherwise.
    private static boolean IsEnhancedWrappingPresent = false;
    
    // True if OFB, CFB and GCM modes are available. False otherwise.
    private static boolean IsOfbCfbGcmSupported = false;
    
    // True if the system supports internal ECC keys. False otherwise.
    private static boolean IsInternalECCKeysSupported = false;
    
    // True if the system supports ECC Diffie-Hellman.
    // False otherwise.
    private static boolean IsECCDiffieHellmanSupported = false;
    
    ///////////////////////////////////////////////////////////////////////////
    // Lower level interface used for the hardware queries.
    ///////////////////////////////////////////////////////////////////////////
    private static HIKM keyManager = new HIKM();
    private static HexDumpEncoder encoder=null;

    /*
     * Hardware probing constructor. Invokes a hardware level probe and updates
     * the states of interest to the caller of the HardwareCapabilities class.
     * The probing will interrogate the hardware presence for the following
     * facilities.
     *
     * (1) ICSF presence
     * (2) ICSF level
     * (3) Hardware features that can be provided by the ICSF level
     *
     * As part of the probe the presence of the following card types will be
     * flagged if available and in use on the platform
     *
     * (4) PCICC (5) PCICA (6) PCIXCC
     */
    public HardwareCapabilities() {
        byte    cardInfo[] = new byte[8];

        if (HardwareCapabilities.debug != null) {
        	debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[98]);
            encoder=new HexDumpEncoder();
        }

        // The worker here is the lower level key manager which performs
        // the ICSF calls to fetch the information.
        keyManager.SetupCardInformation(this, cardInfo);
        
        probeEnhancedWrapping();
        
        probeOfbCfbGcm();
        
        probeEccSupport();

        try {
            ICSFlevel = new String(cardInfo, STRINGS[85]);
        } catch (UnsupportedEncodingException e) {
        	if (HardwareCapabilities.debug != null){
        		debug.text(Debug.TYPE_PUBLIC | 0x8000L, className,
        			   STRINGS[98], STRINGS[17]);
        	}
            ICSFlevel = new String(cardInfo);
        }

        // Propagate the leveling to support variables
        IsHCR7751OrLaterPresent = isIcsfLevelAtLeast(STRINGS[81]);
        IsHCR7770OrLaterPresent = isIcsfLevelAtLeast(STRINGS[15]);
        IsHCR7780OrLaterPresent = isIcsfLevelAtLeast(STRINGS[36]);
        IsHCR7790OrLaterPresent = isIcsfLevelAtLeast(STRINGS[31]);

        // If debug is enabled in fine transaction mode then print out a
        // stream of the states.
        if (HardwareCapabilities.debug != null){
            StringBuilder hardString = new StringBuilder(STRINGS[123]);

            hardString.append(getIsICSFPresent());
            hardString.append(STRINGS[1]);
            hardString.append(getICSFlevel());
            hardString.append(STRINGS[40]);
            hardString.append(getIsCryptoAssistPresent());
            hardString.append(STRINGS[126]);
            hardString.append(getIsDESCryptoAssistPresent());
            hardString.append(STRINGS[11]);
            hardString.append(getIs3DESCryptoAssistPresent());
            hardString.append(STRINGS[82]);
            hardString.append(getIsSHACryptoAssistPresent());
            hardString.append(STRINGS[89]);
            hardString.append(getIs4096RNGLSupported());
            hardString.append(STRINGS[0]);
            hardString.append(getIsPCICAPresent());
            hardString.append(STRINGS[46]);
            hardString.append(getIsPCICCPresent());
            hardString.append(STRINGS[19]);
            hardString.append(getIsPCIXCCPresent());
            hardString.append(STRINGS[97]);
            hardString.append(getIsSHA256CryptoAssistPresent());
            hardString.append(STRINGS[65]);
            hardString.append(getIsSHA512CryptoAssistPresent());
            hardString.append(STRINGS[71]);
            hardString.append(getIsAES128CryptoAssistPresent());
            hardString.append(STRINGS[75]);
            hardString.append(getIsAES192CryptoAssistPresent());
            hardString.append(STRINGS[7]);
            hardString.append(getIsAES256CryptoAssistPresent());
            hardString.append(STRINGS[8]);
            hardString.append(getIsHCR7790OrLaterPresent());
            hardString.append(STRINGS[60]);
            hardString.append(getIsHCR7780OrLaterPresent());
            hardString.append(STRINGS[26]);
            hardString.append(getIsHCR7770OrLaterPresent());
            hardString.append(STRINGS[94]);
            hardString.append(getIsHCR7751OrLaterPresent());
            hardString.append(STRINGS[67]);
            hardString.append(getIs64Bit());
            hardString.append(STRINGS[61]);
            hardString.append(getIsEnhancedWrappingPresent());
            hardString.append(STRINGS[119]);
            hardString.append(getIsOfbCfbGcmSupported());
            hardString.append(STRINGS[62]);
            hardString.append(getIsInternalECCKeysSupported());
            hardString.append(STRINGS[55]);
            hardString.append(getIsECCDiffieHellmanSupported());

            debug.text(Debug.TYPE_FINE, className, STRINGS[98], hardString.toString());
        }

        // Optionally print the probed states to standard output.
        String showProps = System.getProperty(STRINGS[24], STRINGS[111]);

        if (showProps.compareToIgnoreCase(STRINGS[84]) == 0  ||  showProps.compareToIgnoreCase(STRINGS[9]) == 0 ) {
            System.out.println(STRINGS[49]);
            System.out.println(STRINGS[4] + getIsICSFPresent());
            System.out.println(STRINGS[130] + getICSFlevel());
            System.out.println(STRINGS[86] + getIsCryptoAssistPresent());
            System.out.println(STRINGS[108] + getIsDESCryptoAssistPresent());
            System.out.println(STRINGS[128] + getIs3DESCryptoAssistPresent());
            System.out.println(STRINGS[10] + getIsSHACryptoAssistPresent());
            System.out.println(STRINGS[30] + getIs4096RNGLSupported());
            System.out.println(STRINGS[116] + getIsPCICAPresent());
            System.out.println(STRINGS[28] + getIsPCICCPresent());
            System.out.println(STRINGS[50] + getIsPCIXCCPresent());
            System.out.println(STRINGS[107] + getIsSHA256CryptoAssistPresent());
            System.out.println(STRINGS[64] + getIsSHA512CryptoAssistPresent());
            System.out.println(STRINGS[38] + getIsAES128CryptoAssistPresent());
            System.out.println(STRINGS[104] + getIsAES192CryptoAssistPresent());
            System.out.println(STRINGS[39] + getIsAES256CryptoAssistPresent());
            System.out.println(STRINGS[29] + getIsHCR7790OrLaterPresent());
            System.out.println(STRINGS[100] + getIsHCR7780OrLaterPresent());
            System.out.println(STRINGS[59] + getIsHCR7770OrLaterPresent());
            System.out.println(STRINGS[18] + getIsHCR7751OrLaterPresent());
            System.out.println(STRINGS[122] + getIs64Bit());
            System.out.println(STRINGS[114] + getIsEnhancedWrappingPresent());
            System.out.println(STRINGS[125] + getIsOfbCfbGcmSupported());
            System.out.println(STRINGS[127] + getIsInternalECCKeysSupported());
            System.out.println(STRINGS[47] + getIsECCDiffieHellmanSupported());
        }

        if (HardwareCapabilities.debug != null) {
        	debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[98]);
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Inspectors to the hardware capability information.
    //
    ///////////////////////////////////////////////////////////////////////////

    /*
     * Query to determine if a PCICA card is installed on the platform.
     *
     * @return True if PCICA is found and available. False otherwise.
     */
    public static boolean getIsPCICAPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[2], IsPCICAPresent);
        }
        return IsPCICAPresent;
    }

    /*
     * Query to determine if a PCIXCC card is installed on the platform.
     *
     * @return True if PCIXCC is found and available. False otherwise.
     */
    public static boolean getIsPCIXCCPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[3], IsPCIXCCPresent);
        }
        return IsPCIXCCPresent;
    }

    /*
     * Query to determine if a PCICC card is available on the platform.
     *
     * @return True if PCICC is found and available. False otherwise.
     */
    public static boolean getIsPCICCPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[70], IsPCICCPresent);
        }
        return IsPCICCPresent;
    }

    /*
     * Query to determine if a hardware crypto card is available on the platform
     * Card may be PCICC, PCICA or PCIXCC. We only care about the presence not
     * the type.
     *
     * @return True if any crypto card is found and available on the partition.
     *                  False otherwise.
     */
    public static boolean getIsCryptoAssistPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[43], IsCryptoAssistPresent);
        }
        return  IsCryptoAssistPresent;
    }

    /*
     * Query to determine if an ICSF installation is present.
     *
     * @return True if ICSF is found. False otherwise.
     */
    public static boolean getIsICSFPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[99], IsICSFPresent);
        }
        return IsICSFPresent;
    }

    /*
     * Query to determine if a hardware crypto assisted stream can be provided
     * for DES.
     *
     * @return True if DESEncrypt set is found and available on the partition.
     *                  False otherwise.
     */
    public static boolean getIsDESCryptoAssistPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[25], IsDESCryptoAssistPresent);
        }
        return IsDESCryptoAssistPresent;
    }

    /*
     * Query to determine if a hardware crypto assisted stream can be provided
     * for 3DES.
     *
     * @return True if 3DESEncrypt set is found and available on the partition.
     *                  False otherwise.
     */
    public static boolean getIs3DESCryptoAssistPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[52], Is3DESCryptoAssistPresent);
        }
        return Is3DESCryptoAssistPresent;
    }

    /*
     * Query to determine if a hardware crypto assisted stream can be provided
     * for SHA operations.
     *
     * @return True if SHAEncrypt set is found and available on the partition.
     *                  False otherwise.
     */
    public static boolean getIsSHACryptoAssistPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[66], IsSHACryptoAssistPresent);
        }
        return IsSHACryptoAssistPresent;
    }

    /*
     * Query to determine if the 4096 bit RSA generation support is present
     *
     * @return True if the ICSF facility supports 4096bit generation.
     *                  False otherwise.
     */
    public static boolean getIs4096RNGLSupported() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[63], Is4096RNGLSupported);
        }
        return Is4096RNGLSupported;
    }

    /*
     * Query the installed ICSF level as found by the probing.
     *
     * @return The ICSF level string.
     */
    public static String getICSFlevel() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[80], ICSFlevel);
        }
        return ICSFlevel;
    }

    /*
     * Query to determine if a hardware crypto assisted stream can be provided
     * for SHA-256 operations.
     *
     * @return True if SHA-256 return field set is found and available on the partition.
     *                  False otherwise.
     */
    public static boolean getIsSHA256CryptoAssistPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[79], IsSHA256CryptoAssistPresent);
        }
        return IsSHA256CryptoAssistPresent;
    }
    /*
     * Query to determine if the SHA-512 hardware accelerated service is present in the
     * installed hardware feature set.
     *
     * @return True if the SHA-512 capable hardware is found. False otherwise.
     */
    public static boolean getIsSHA512CryptoAssistPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[35], IsSHA512CryptoAssistPresent);
        }
        return IsSHA512CryptoAssistPresent;
    }

    /*
     * Query to determine if a hardware crypto assisted stream can be provided
     * for AES-128 operations.
     *
     * @return True if AES-128 return field set is found and available on the partition.
     *                  False otherwise.
     */
    public static boolean getIsAES128CryptoAssistPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[27], IsAES128CryptoAssistPresent);
        }
        return IsAES128CryptoAssistPresent;
    }    
    
    /*
     * Query to determine if a hardware crypto assisted stream can be provided
     * for AES-192 operations.
     *
     * @return True if AES-192 return field set is found and available on the partition.
     *                  False otherwise.
     */
    public static boolean getIsAES192CryptoAssistPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[13], IsAES192CryptoAssistPresent);
        }
        return IsAES192CryptoAssistPresent;
    }    
    
    /*
     * Query to determine if a hardware crypto assisted stream can be provided
     * for AES-256 operations.
     *
     * @return True if AES-256 return field set is found and available on the partition.
     *                  False otherwise.
     */
    public static boolean getIsAES256CryptoAssistPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[124], IsAES256CryptoAssistPresent);
        }
        return IsAES256CryptoAssistPresent;
    }    
    
    /*
     * Query to determine if the HCR7751 or LATER ICSF level is present.
     *
     * @return True if the HCR7751 or LATER ICSF levels are found. False otherwise.
     *
     */
    public static boolean getIsHCR7751OrLaterPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[32], IsHCR7751OrLaterPresent);
        }
        return IsHCR7751OrLaterPresent;
    }

    /*
     * Query to determine if the HCR7770 or LATER ICSF level is present.
     *
     * @return True if the HCR7770 or LATER ICSF levels are found. False otherwise.
     *
     */
    public static boolean getIsHCR7770OrLaterPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[45], IsHCR7770OrLaterPresent);
        }
        return IsHCR7770OrLaterPresent;
    }

    /*
     * Query to determine if the HCR7780 or LATER ICSF level is present.
     *
     * @return True if the HCR7780 or LATER ICSF levels are found. False otherwise.
     *
     */
    public static boolean getIsHCR7780OrLaterPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[101], IsHCR7780OrLaterPresent);
        }
        return IsHCR7780OrLaterPresent;
    }

    /*
     * Query to determine if the HCR7790 or LATER ICSF level is present.
     *
     * @return True if the HCR7790 or LATER ICSF levels are found. False otherwise.
     *
     */
    public static boolean getIsHCR7790OrLaterPresent() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[44], IsHCR7790OrLaterPresent);
        }
        return IsHCR7790OrLaterPresent;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Internal support for Version numbering control routines
    //
    /////////////////////////////////////////////////////////////////////////// 

    /*
     * Determine if a caller supplied comparison level is less than or equal
     * to the probed ICSF level. Characters 3 to 6 of the probed level and the
     * comparison level are both read as hexadecimal numbers.
     *
     * @param comparison The ICSF test level used as a comparison basis.
     * @return True if the probed level is greater than or equal to the comparison
     *         level. False otherwise, also when a level cannot be converted.
     */
    private static boolean isIcsfLevelAtLeast(String comparison){
        if (HardwareCapabilities.debug != null){
        	debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[68], comparison);
        }

        String levelNumber = HardwareCapabilities.getICSFlevel().substring(3, 7);
    	int installedLevel = 0;
    	int comparisonLevel = 0;

        try {
        	if (null != debug){
        		debug.text(Debug.TYPE_PUBLIC, className, STRINGS[68],
        			   STRINGS[20] + levelNumber);
        		debug.text(Debug.TYPE_PUBLIC, className, STRINGS[68],
        			   STRINGS[110] + comparison);
        	}
        	installedLevel = Integer.parseInt(levelNumber, 16);
        	comparisonLevel = Integer.parseInt(comparison, 16);
        	if (null != debug){
        		debug.text(Debug.TYPE_PUBLIC, className, STRINGS[68],
        			   STRINGS[96] + installedLevel);
        		debug.text(Debug.TYPE_PUBLIC, className, STRINGS[68],
        			   STRINGS[53] + comparisonLevel);
        	}
	
        } catch (NumberFormatException e){
        	if (null != debug){
        		debug.text(Debug.TYPE_PUBLIC, className, STRINGS[68],
        			   STRINGS[51]);
        		debug.exit(40960L, className, STRINGS[68], false);
            }
        	return false;
        }

        // Now return the outcome of the comparison
        boolean result = (installedLevel >= comparisonLevel);
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[68], result);
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Determine the bit size of the addressing model of the processor platform.
    //
    /////////////////////////////////////////////////////////////////////////// 

    /*
     * Determine if the provider is running on 64 bit addressing hardware.
     * 
     * @return True if 64 bit hardware is present. False otherwise.
     */
    public static boolean getIs64Bit() {
        if (HardwareCapabilities.debug != null){
        	debug.exit(40960L, className, STRINGS[14], Is64Bit);
        }
        return Is64Bit;
    }
    
    /**
     * Queries whether Enhanced Wrapping is supported.
     * 
     * @return TRUE if Enhanced Wrapping if supported
     */
    public static boolean getIsEnhancedWrappingPresent() {
    	if (HardwareCapabilities.debug != null) {
    		debug.exit(40960L, className,
    			STRINGS[112], IsEnhancedWrappingPresent);
    	}
    	
    	return IsEnhancedWrappingPresent;
    }
    
    /**
     * Queries whether stronger block cipher modes (like OFB, CFB and GCM) are
     * supported by the ICSF level.
     * 
     * @return TRUE if stronger block cipher modes are supported
     */
    public static boolean getIsOfbCfbGcmSupported() {
    	if (HardwareCapabilities.debug != null) {
    		debug.exit(40960L, className,
    			STRINGS[83], IsOfbCfbGcmSupported);
    	}
    	
    	return IsOfbCfbGcmSupported;
    }
    
    /**
     * Queries whether the crypto card supports generating internal ECC keys.
     * 
     * @return TRUE if ECC internal key generation is supported
     */
    static boolean getIsInternalECCKeysSupported() {
    	if (HardwareCapabilities.debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC | 0x8000L, className,
    			STRINGS[72]);
    		debug.exit(Debug.TYPE_PUBLIC | 0x8000L, className,
        		STRINGS[72], IsInternalECCKeysSupported);
    	}
    	
    	return IsInternalECCKeysSupported;
    }
    
    /**
     * Queries whether the crypto card supports performing an ECDH key exchange.
     * 
     * @return TRUE if ECDH key derivation is supported
     */
    static boolean getIsECCDiffieHellmanSupported() {
    	if (HardwareCapabilities.debug != null) {
    		debug.entry(Debug.TYPE_PUBLIC | 0x8000L, className,
    			STRINGS[91]);
    		debug.exit(Debug.TYPE_PUBLIC | 0x8000L, className,
        		STRINGS[91], IsECCDiffieHellmanSupported);
    	}
    	
    	return IsECCDiffieHellmanSupported;
    }
    
    /**
     * Queries whether the crypto card accepts ECC keys for key management.
     * 
     * @return TRUE if ECC key management usage is supported
     */
    static boolean isKeyManagementUsageSupported() {
    	return IsECCDiffieHellmanSupported;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // Hardware Capability Probing
    // The following routines act on the information that is returned from
    // card queries to the key manager level of code.
    //
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * Performs a card query to determine whether enhanced wrapping is supported
     * by the combination ICSF version and card type. If the query succeeds,
     * it sets the field <code>IsEnhancedWrappingPresent</code> to TRUE. Otherwise,
     * the variable is set to FALSE.
     */
    private static void probeEnhancedWrapping() {
    	if (HardwareCapabilities.debug != null) {
        	debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[95]);
        }

    	byte[] cardInfo = new byte[16];
    	
    	for (int i = 0; i < cardInfo.length; i++) {
    		cardInfo[i] = 0;
    	}
    	
    	try {
			queryCardInfo(STRINGS[92], cardInfo, 1);
		} catch (JCECCARuntimeException e) {
			IsEnhancedWrappingPresent = false;
			if (HardwareCapabilities.debug != null) {
				debug.text(Debug.TYPE_PUBLIC, className, STRINGS[95],
					STRINGS[106]);
				debug.exit(40960L, className, STRINGS[95]);
			}
			return;
		}
			
		IsEnhancedWrappingPresent = true;
			
		// Trace the two key types reported by the card.
		if (HardwareCapabilities.debug != null) {
			String kt1 = null;
			String kt2 = null;
				
			try {
				kt1 = new String(cardInfo, 0, 8, STRINGS[85]);
				kt2 = new String(cardInfo, 8, 8, STRINGS[85]);
			} catch (UnsupportedEncodingException e) {
				if (null != debug) {
					debug.text(Debug.TYPE_PUBLIC, className,
							STRINGS[95], STRINGS[103]);
				}
			}
				
			if (kt1.equalsIgnoreCase(STRINGS[34])) {
				kt1 += STRINGS[77];
			} else if (kt1.equalsIgnoreCase(STRINGS[87])) {
				kt1 += STRINGS[56];
			} else {
				kt1 += STRINGS[23];
			}
				
			if (kt2.equalsIgnoreCase(STRINGS[34])) {
				kt2 += STRINGS[77];
			} else if (kt2.equalsIgnoreCase(STRINGS[87])) {
				kt2 += STRINGS[56];
			} else {
				kt2 += STRINGS[23];
			}
				
			debug.text(Debug.TYPE_PUBLIC, className,
				STRINGS[95], STRINGS[21] + kt1 + "\n" +
				STRINGS[90] + kt2 + "\n");
		}
		
		if (HardwareCapabilities.debug != null) {
			debug.exit(40960L, className, STRINGS[95]);
		}
    }
    
    /**
     * Performs a card query to determine whether the OFB, CFB, And GCM
     * modes are supported. If the query succeeds, this method sets the boolean
     * variable <code>IsOfbCfbGcmSupported</code> to TRUE.
     */
    private static void probeOfbCfbGcm() {
    	String command = new String(STRINGS[78]);
    	byte[] cardInfo = new byte[12 * 8];	// each piece of information has 8 bytes
    	int mkvpField = 4; // query the fourth piece of information
    	
    	if (HardwareCapabilities.debug != null) {
    		debug.entry(40960L, className, STRINGS[76]);
    	}
    	
    	try {
    		queryCardInfo(command, cardInfo, 1);
    		
    		// the fourth piece of information is an 8-byte decimal number
    		String mkvpString = new String(cardInfo, (mkvpField - 1) * 8, 8,
    			STRINGS[85]).trim();

    		int mKVP = new Integer(mkvpString).intValue();
    		
    		if (mKVP >= 8) {
    			if (null != debug) {
                	debug.text(Debug.TYPE_PUBLIC, className, STRINGS[76],
                		STRINGS[105] + mKVP);
                }
    			
    			IsOfbCfbGcmSupported = true;
    		}
    	} catch (JCECCARuntimeException e) {
			IsOfbCfbGcmSupported = false;
			if (HardwareCapabilities.debug != null) {
				debug.text(Debug.TYPE_PUBLIC, className, STRINGS[76],
					STRINGS[76], STRINGS[69]);
			}
		} catch (UnsupportedEncodingException e) {
			IsOfbCfbGcmSupported = false;
			if (null != debug) {
        		debug.text(Debug.TYPE_PUBLIC, className, STRINGS[76], STRINGS[118]);
    		}
		} catch (NumberFormatException e) {
			IsOfbCfbGcmSupported = false;
			if (HardwareCapabilities.debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[76], e);
			}
		} finally {
			if (HardwareCapabilities.debug != null) {
				debug.exit(40960L, className, STRINGS[76]);
			}
		}
    }
    
    /**
     * Performs a card query to determine whether generation of internal ECC keys
     * is supported. If the query succeeds, this method sets the boolean variable
     * <code>IsInternalECCKeysSupported</code> to TRUE, and for a value of 3 also
     * <code>IsECCDiffieHellmanSupported</code>.
     */
    private static void probeEccSupport() {
    	if (HardwareCapabilities.debug != null) {
    		debug.entry(40960L, className, STRINGS[57]);
    	}

    	String command = new String(STRINGS[113]);
    	byte[] cardInfo = new byte[12 * 8];	// each piece of information has 8 bytes
    	int bitStrengthField = 8; // query the eighth piece of information
    	
    	try {
    		queryCardInfo(command, cardInfo, 1);
    		
    		// the eighth piece of information is an 8-byte decimal number
    		String bitStrengthString = new String(cardInfo, (bitStrengthField - 1) * 8, 8,
    			STRINGS[85]).trim();
    		int bitStrength = new Integer(bitStrengthString).intValue();
    		
			if (bitStrength == 2) {
				if (null != debug) {
					debug.text(40960L, className, STRINGS[57],
						STRINGS[42] + bitStrength);
				}

				IsInternalECCKeysSupported = true;
			} else if (bitStrength == 3) {
				if (null != debug) {
					debug.text(40960L, className, STRINGS[57],
						STRINGS[42] + bitStrength);
				}
				
				IsInternalECCKeysSupported = true;
				IsECCDiffieHellmanSupported = true;
			}
    	} catch (JCECCARuntimeException e) {
			IsInternalECCKeysSupported = false;
			IsECCDiffieHellmanSupported = false;
			if (HardwareCapabilities.debug != null) {
				debug.text(40960L, className, STRINGS[57], STRINGS[5]);
			}
		} catch (UnsupportedEncodingException e) {
			IsInternalECCKeysSupported = false;
			IsECCDiffieHellmanSupported = false;
			if (HardwareCapabilities.debug != null) {
        		debug.text(40960L, className, STRINGS[57], STRINGS[120]);
    		}
		} catch (NumberFormatException e) {
			IsInternalECCKeysSupported = false;
			IsECCDiffieHellmanSupported = false;
			if (HardwareCapabilities.debug != null) {
				debug.text(40960L, className, STRINGS[57], STRINGS[102]);
			}
		} finally {
			if (HardwareCapabilities.debug != null) {
				debug.exit(40960L, className, STRINGS[57]);
			}
		}
    }
    
    /**
     * Performs a card query for the given command and fills the card
     * information buffer with the reply.
     *
     * @throws JCECCARuntimeException if the query returns a non-zero code.
     */
    private static void queryCardInfo(String command, byte[] cardInfo, int parameterId) {
    	if (HardwareCapabilities.debug != null){
			debug.entry(40960L, className, STRINGS[6],
				new Object[] {command, cardInfo, new Integer(parameterId)});
				
			debug.text(40960L, className, STRINGS[6], 
				STRINGS[41] + command + "\n" +
				STRINGS[54] + encoder.encodeBuffer(cardInfo) + "\n" +
				STRINGS[109] + parameterId);
		}
    	
    	// Collect information to enquire card info
    	hikmNativeInteger returnCode = new hikmNativeInteger(0);
    	hikmNativeInteger reasonCode = new hikmNativeInteger(0);
    	hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
    	byte[] exitData = new byte[0];
    	hikmNativeInteger ruleArrayCount = new hikmNativeInteger(parameterId);
    	hikmNativeInteger replyLength = new hikmNativeInteger(cardInfo.length);
    	hikmNativeInteger reservedLength = new hikmNativeInteger(0);
    	byte[] reserved = new byte[0];
		
		byte[] ruleArray;
		
		try {
			ruleArray = command.getBytes(STRINGS[85]);
		} catch (UnsupportedEncodingException e) {
			if (null != debug) {
				debug.exception(40960L, className, STRINGS[6], e);
    			debug.exit(40960L, className, STRINGS[6]);
    		}
    		
    		throw new RuntimeException(STRINGS[48], e);
		}

        if (null != debug) {
        	encoder.encodeBuffer(exitData);
        	String ruleArrayDump = encoder.encodeBuffer(ruleArray);
        	encoder.encodeBuffer(cardInfo);
        	encoder.encodeBuffer(reserved);
			debug.text(40960L, className, STRINGS[6],
				STRINGS[58] + returnCode.getValue() +
				STRINGS[16] + reasonCode.getValue() +
				STRINGS[115] + ruleArrayCount.getValue() +
				STRINGS[93] + ruleArrayDump +
				STRINGS[129] + replyLength.getValue() +
				STRINGS[22] + reservedLength.getValue() + "\n");
        }
        
        // The worker here is the lower level key manager which performs
        // the ICSF query call.
        keyManager.CSFIQF(returnCode, reasonCode, exitDataLength,
        	exitData, ruleArrayCount, ruleArray, replyLength,
        	cardInfo, reservedLength, reserved);
        
        int returnCodeValue = returnCode.getValue();
        int reasonCodeValue = reasonCode.getValue();
        
        if (null != debug){
        	encoder.encodeBuffer(exitData);
        	encoder.encodeBuffer(ruleArray);
        	String cardInfoDump = encoder.encodeBuffer(cardInfo);
        	encoder.encodeBuffer(reserved);
            debug.text(40960L, className, STRINGS[6],
            	STRINGS[121] + returnCodeValue +
				STRINGS[16] + reasonCodeValue +
				STRINGS[129] + replyLength.getValue() +
				STRINGS[117] + cardInfoDump + "\n");
        }
        
        if (returnCodeValue == 0 && reasonCodeValue == 0) {
    		if (HardwareCapabilities.debug != null) {
    			debug.exit(40960L, className, STRINGS[6]);
    		}
    	} else {
    		JCECCARuntimeException retVal =
    			new JCECCARuntimeException(1, STRINGS[6],
				STRINGS[37] + returnCodeValue + STRINGS[88] + reasonCodeValue, returnCodeValue, reasonCodeValue);

    		if (HardwareCapabilities.debug != null) {
    			debug.text(40960L, className, STRINGS[6],
    				STRINGS[74] + returnCodeValue + STRINGS[12] + reasonCodeValue);
    			debug.exit(40960L, className, STRINGS[6]);
    		}

    		throw retVal;
    	}
    }
}
