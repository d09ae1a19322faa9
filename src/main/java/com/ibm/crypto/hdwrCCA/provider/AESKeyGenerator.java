/*
 * Generates AES secret keys for the JCE, either in software by filling a key-sized buffer from a
 * SecureRandom, or through the native HIKM CSNBKGNJ call when a CCAAlgorithmParameterSpec selects
 * hardware mode. The engineInit overloads set the shared state (key size, hardware mode, label,
 * random) that engineGenerateKey later reads, so init must come before generation for anything but
 * the 128-bit software default. In hardware mode a non-null SecureRandom is rejected. A labelled
 * hardware key is wrapped with SymmetricKeyUtils under that label before it is returned.
 * generateKeyMaterial passes one warning outcome back through the reusable flag, which the next
 * hardware key reads and then resets.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * AES key generator implementation
 */
public final class AESKeyGenerator extends KeyGeneratorSpi {

	/**
	 * Stays null until an init call supplies one or a software generation creates it lazily.
	 */
	private SecureRandom random = null;
	/**
	 * Key size in bits, kept to 128, 192 or 256 by every init path; the software path divides it
	 * by 8 for the byte count.
	 */
	private int keySize = 128;
	/**
	 * When true, engineGenerateKey takes the CSNBKGNJ path and ignores random and the software
	 * branch.
	 */
	private boolean hardwareMode = false;
	/**
	 * Cleared by generateKeyMaterial on an accepted warning result and restored to true after each
	 * hardware key is built, so it affects one key only.
	 */
	private boolean reusable = true;
	/**
	 * Set only by the spec-based init; when true, the hardware key is wrapped under label before
	 * being returned.
	 */
	private boolean useLabel = false;
	private String label = null;

	private static Debug debug;
	private static String debugSource;
	private static final String[] STRINGS;

	// Decodes the string table; every segment is preceded by a character holding its length
	static {
		String[] decoded = new String[53];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int segmentLength = ',';
		int key = 190;
		int pos = -1;
		boolean lastPart = false;
		while (true) {
			if (data.isEmpty()) break;
			pos++;
			char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 45;
					break;
				case 1:
					mask = 196;
					break;
				case 2:
					mask = 2;
					break;
				case 3:
					mask = 197;
					break;
				case 4:
					mask = 140;
					break;
				case 5:
					mask = 109;
					break;
				default:
					mask = 99;
					break;
				}
				// Each character is XORed with the current key combined with a mask picked by its
				// index modulo 7.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < dataLength) {
				segmentLength = data.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			segmentLength = '\b';
			key = 247;
			pos = -1;
			lastPart = true;
		}
		STRINGS = decoded;
		// Debug is looked up only after STRINGS is filled because its name comes from the table;
		// it may be null, so every later trace call is guarded.
		debug = Debug.getInstance(STRINGS[21]);
		debugSource = STRINGS[0];
	}

	public AESKeyGenerator() {
		// Runs on every construction, so an unverified class cannot produce a usable instance.
		if (false == IBMJCA4758.isClassVerified(this.getClass()))
			throw new SecurityException(STRINGS[2]); //when thrown in the constructor, the
														// class will become unusable
	}

	/**
	 * Initializes the key generator without specifying a key size
	 * 
	 * @param secRan
	 * @throws java.security.InvalidParameterException
	 */
	@Override
	protected void engineInit(SecureRandom secRan) {
		String methodName = STRINGS[25];
		
		if(debug != null) debug.entry(Debug.TYPE_FINE, debugSource, methodName, secRan);
		
		// The field is assigned before the check, so even when the call throws, random already
		// holds secRan.
		random = secRan;
		// Passes if random is null or the generator is in software mode; only a non-null random
		// combined with hardware mode fails.
		if((null == this.random) || (true != this.hardwareMode)) {
			if(debug != null) debug.exit(Debug.TYPE_FINE, debugSource, methodName);
			return;
		} else {
			String errMsg = STRINGS[37];
			if(debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource, methodName, errMsg);
			if(debug != null) debug.exit(Debug.TYPE_FINE, debugSource, methodName);
			throw new InvalidParameterException(errMsg);
		}
	}

	/**
	 * Initializes the key generator with the specified key size
	 * 
	 * @param keysize
	 *            the key size in bits
	 * @param secRan
	 * @throws java.security.InvalidParameterException
	 */
	@Override
	protected void engineInit(int keysize, SecureRandom secRan) {
		String methodName = STRINGS[25];
		
		if(debug != null) debug.entry(Debug.TYPE_FINE, debugSource, methodName, new Integer(keysize), secRan);
		
		// Only the three AES sizes pass; for example, 64 or 512 throws before any state changes.
		if (keysize != 128 && keysize != 192 && keysize != 256) {
			if(debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource, methodName, STRINGS[18]);
			if(debug != null) debug.exit(Debug.TYPE_FINE, debugSource, methodName);
			throw new InvalidParameterException(STRINGS[6]);
		}
		// keySize is stored before delegating, so if the one-argument init then throws (hardware
		// mode with a non-null random), the new size stays in effect.
		this.keySize = keysize;
		engineInit(secRan);
		
		if(debug != null) debug.exit(Debug.TYPE_FINE, debugSource, methodName);
		
	}
	
	/**
	 * Initializes the key generator with the specified CCA parameter specification and SecureRandom
	 * 
	 * @param params
	 *            the parameter specification parameter
	 * @param secRan
	 *            the secure random parameter            
	 * @throws java.security.InvalidAlgorithmParameterException
	 */
	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom secRan)
			throws InvalidAlgorithmParameterException {
		String methodName = STRINGS[25];

		if(debug != null) debug.entry(Debug.TYPE_FINE, debugSource, methodName, params, secRan);
		
		// Any other spec type, including null, falls to the else branch and throws
		// InvalidAlgorithmParameterException.
		if(params instanceof CCAAlgorithmParameterSpec) {
			// Only the default wrapping mode is supported; any other mode throws an unchecked
			// RuntimeException rather than the declared checked exception.
			if(((CCAAlgorithmParameterSpec)params).getTokenWrappingMode() != CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT) {
				RuntimeException re = new RuntimeException(STRINGS[1]);
				if(null != debug) {
					debug.exception(Debug.TYPE_PUBLIC, debugSource, methodName, re);
					debug.exit(Debug.TYPE_FINE, debugSource, methodName);
				}
				throw re;
			}
			else {
				byte hwType = ((CCAAlgorithmParameterSpec)params).getHwType();
				// PROTECTED selects hardware generation without a label, and CKDS selects hardware
				// generation with wrapping under the spec's label. Any other value returns to
				// software mode and clears the label.
				if(hwType == CCAAlgorithmParameterSpec.PROTECTED) {
					hardwareMode = true; useLabel = false; label = null;
					if(debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource, methodName, STRINGS[38]);
				}
				else if(hwType == CCAAlgorithmParameterSpec.CKDS) {
					hardwareMode = true; useLabel = true; label = ((CCAAlgorithmParameterSpec)params).getLabel();
					if(debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource, methodName, STRINGS[10] + 
							((null == label || ("").equals(label) == true) ? STRINGS[24] : STRINGS[33] + label));
				}
				else {
					hardwareMode = false; useLabel = false; label = null;
					if(debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource, methodName, STRINGS[14]);
				}
				int requestedKeySize = ((CCAAlgorithmParameterSpec)params).getKeySize();
				// A requested size of 0 keeps whatever keySize already holds, 128 if nothing set
				// it.
				if(requestedKeySize == 0) {
					// keep the current key size
				}
				else if(requestedKeySize == 128 ||
                    requestedKeySize == 192 ||
                    requestedKeySize == 256) {
					keySize = requestedKeySize;
				}
				else {
					// The mode fields were already changed above, so a bad size here leaves the
					// new mode in place while throwing InvalidParameterException.
					String errMsg = STRINGS[47];
					if(debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource, methodName, errMsg);
					if(debug != null) debug.exit(Debug.TYPE_FINE, debugSource, methodName);
					throw new InvalidParameterException(errMsg);
				}
				
				// Applies the same random/mode rule as the one-argument init, but reports it as
				// InvalidAlgorithmParameterException.
				random = secRan;
				if((null == this.random) || (true != this.hardwareMode)) {
					if(debug != null) debug.exit(Debug.TYPE_FINE, debugSource, methodName);
					return;
				} else {
					String errMsg = STRINGS[37];
					if(debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource, methodName, errMsg);
					if(debug != null) debug.exit(Debug.TYPE_FINE, debugSource, methodName);
					throw new InvalidAlgorithmParameterException(errMsg);
				}
			}
		}
		else {
			String errMsg = STRINGS[48];
			if(debug != null) debug.text(Debug.TYPE_PUBLIC, debugSource, methodName, errMsg);
			if(debug != null) debug.exit(Debug.TYPE_FINE, debugSource, methodName);
			throw new InvalidAlgorithmParameterException(errMsg);
		}
	}

	/**
	 * Generates key
	 * 
	 * @return SecretKey
	 */
	@Override
	protected SecretKey engineGenerateKey() {
		String methodName = STRINGS[30];
		
		if(debug != null) debug.entry(Debug.TYPE_FINE, debugSource, methodName);
		AESKey aesKey = null;
		
		if(true == this.hardwareMode) {
			// The returned 64-byte record becomes the key content, rather than a raw key of
			// keySize/8 bytes.
			byte[] clearKey = generateKeyMaterial();            
			try {
				aesKey = new AESKey(STRINGS[20], clearKey);
				// reusable may have been cleared by the generateKeyMaterial call just above; it is
				// applied to this key and then reset so later keys start storable.
				aesKey.setCanBeStored(reusable);
				reusable = true; // Set the default value back to true
			}
			catch(InvalidKeyException ike) {
				if(debug != null) debug.exception(Debug.TYPE_PUBLIC, debugSource, methodName, ike);
				if(debug != null) debug.exit(Debug.TYPE_FINE, debugSource, methodName);
				throw new RuntimeException(STRINGS[7] + ike.getMessage(), ike);
			}
			// The label path replaces aesKey with a new AESKey built from the wrapped bytes, so
			// the returned object is the wrapped form.
			if(true ==  this.useLabel) {
				try {
					SymmetricKeyUtils keyUtils = new SymmetricKeyUtils();
					byte[] wrappedKey = keyUtils.wrapKey(label, aesKey.getEncoded());
					aesKey = new AESKey(STRINGS[23], wrappedKey);
				}
				catch(Exception e) {
					if(debug != null) debug.exception(Debug.TYPE_PUBLIC, debugSource, methodName, e);
					if(debug != null) debug.exit(Debug.TYPE_FINE, debugSource, methodName);
					throw new RuntimeException(STRINGS[19] + e.getMessage(), e);
				}
			}
		}
		else {
			// A random supplied at init is reused; otherwise a named SecureRandom algorithm is
			// tried, with the default constructor as fallback.
			if(null == random) {
				try {
					random = SecureRandom.getInstance(STRINGS[22]);
				} catch (NoSuchAlgorithmException e) {
					// fall back to the default implementation
					if(debug != null) debug.exception(Debug.TYPE_PUBLIC, debugSource, methodName, e);
					random = new SecureRandom();
				}
			}

			// Byte length follows the bit size, for example 256 bits gives 32 bytes and 128 gives
			// 16.
			byte[] clearKey = new byte[keySize / 8];
			random.nextBytes(clearKey);
			try {
			    aesKey = new AESKey(clearKey);
			} catch (InvalidKeyException e) {
				if(debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, debugSource, methodName, e);
					debug.exit(Debug.TYPE_FINE, debugSource, methodName);
				}
			    throw new RuntimeException(e.getMessage());
			}
			// Clears the local buffer once the key object has been built; on the exception path
			// above it is not reached.
			Arrays.fill(clearKey, (byte) 0);
		}
		
		if(debug != null) debug.exit(Debug.TYPE_FINE, debugSource, methodName, aesKey);
		
		return aesKey;
	}

	/**
	 * Prepares the CSNBKGNJ arguments, makes the call, traces inputs and outputs when debug is on,
	 * and returns the 64-byte buffer that was passed to the call.
	 */
	private byte[] generateKeyMaterial() {
		String methodName = STRINGS[29];
		
		HexDumpEncoder hex = null;
		if(debug != null) {
			debug.entry(Debug.TYPE_FINE, debugSource, methodName);
			hex = new HexDumpEncoder();
		}
		
		HIKM hwKeyManager = new HIKM();
		hikmNativeInteger returnCode = new hikmNativeInteger(0);
		hikmNativeInteger rsn = new hikmNativeInteger(0);
		hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
		byte[] exitData = new byte[0];
		byte[] kekIdentifier1 = new byte[0];
		byte[] kekIdentifier2 = new byte[0];
        
		byte[] form, keyLength, keyType;
		
		try {
			// All text arguments are encoded with the same named charset; a missing charset
			// becomes a RuntimeException.
			form = new String(STRINGS[34]).getBytes(STRINGS[40]);
			// Any size other than 256 or 192 uses the third length value, which covers the 128
			// default.
			if(this.keySize == 256) {
				keyLength = new String(STRINGS[11]).getBytes(STRINGS[40]);
			} else if(this.keySize == 192) {
				keyLength = new String(STRINGS[39]).getBytes(STRINGS[40]); 
			} else {
				keyLength = new String(STRINGS[51]).getBytes(STRINGS[40]);
			}
			keyType = new String(STRINGS[5]).getBytes(STRINGS[40]);
		}catch(UnsupportedEncodingException uee) {
			if(null != debug) {
				debug.exception(Debug.TYPE_PUBLIC, debugSource, methodName, uee);
				debug.exit(Debug.TYPE_FINE, debugSource, STRINGS[36]);
			}
			throw new RuntimeException(STRINGS[13]);
		}
		
		// Second key-type argument is eight zero bytes.
		byte[] keyType2 = new byte[8];
		for(int i=0; i<keyType2.length; i++) keyType2[i] = (byte)0x00;
	    
		byte[] aesKey = new byte[64]; // 64 byte key record area
		for(int j=0; j<aesKey.length; j++) aesKey[j] = (byte)0x00;
		// The record argument starts as a separate zeroed copy of the 64-byte area, so the call
		// gets two distinct buffers.
		byte[] aesKeyRecord = aesKey.clone();
		
		// The hex dump encoder exists only when debug is non-null, so these dumps are built only
		// inside this guard.
		if(null != debug) {
			String strExitData = hex.encodeBuffer(exitData);
			String strKekIdentifier1 = hex.encodeBuffer(kekIdentifier1);
			String strKekIdentifier2 = hex.encodeBuffer(kekIdentifier2);
			String strForm = hex.encodeBuffer(form);
			String strKeyLength = hex.encodeBuffer(keyLength);
			String strKeyType = hex.encodeBuffer(keyType);
			String strKeyType2 = hex.encodeBuffer(keyType2);
			String strAesKey = hex.encodeBuffer(aesKey);
			String strAesKeyRecord = hex.encodeBuffer(aesKeyRecord);
			
			StringBuilder sb = new StringBuilder();
			sb.append(STRINGS[46]).append(returnCode.getValue()).append(STRINGS[17])
			.append(rsn.getValue()).append(STRINGS[3]).append(exitDataLength.getValue())
			.append(STRINGS[52]).append(strExitData)
			.append(STRINGS[9]).append(strKekIdentifier1)
			.append(STRINGS[15]).append(strKekIdentifier2)
			.append(STRINGS[43]).append(strForm)
			.append(STRINGS[50]).append(strKeyLength)
			.append(STRINGS[8]).append(strKeyType)
			.append(STRINGS[41]).append(strKeyType2)
			.append(STRINGS[45]).append(strAesKey)
			.append(STRINGS[12]).append(strAesKeyRecord)
			.append("\n");
			
			String inParams = sb.toString();
			
			debug.text(Debug.TYPE_FINEST, debugSource, methodName, inParams);
		}
		
		try {
			// Return code, reason code and exit-data length come back through the
			// hikmNativeInteger holders and are read afterwards.
			hwKeyManager.CSNBKGNJ(returnCode, rsn, exitDataLength,
					exitData, form, keyLength,
					keyType, keyType2, kekIdentifier1, kekIdentifier2,
					aesKey, aesKeyRecord);
		} catch (IllegalArgumentException e) {
			if(null != debug) {
				debug.exception(Debug.TYPE_PUBLIC, debugSource, methodName, e);
				debug.exit(Debug.TYPE_FINE, debugSource, STRINGS[36]);
			}
			throw new RuntimeException(STRINGS[32] + e);
		}
		
		if(null != debug) {
			debug.text(Debug.TYPE_FINE, debugSource, methodName, STRINGS[26] + returnCode.getValue() +
					STRINGS[16] + rsn.getValue());
		}
		
		if(null != debug) {
			String strExitData = hex.encodeBuffer(exitData);
			String strKekIdentifier1 = hex.encodeBuffer(kekIdentifier1);
			String strKekIdentifier2 = hex.encodeBuffer(kekIdentifier2);
			String strAesKey = hex.encodeBuffer(aesKey);
			String strAesKeyRecord = hex.encodeBuffer(aesKeyRecord);
			
			StringBuilder sb = new StringBuilder();
			sb.append(STRINGS[35]).append(returnCode.getValue()).append(STRINGS[17])
			.append(rsn.getValue()).append(STRINGS[3]).append(exitDataLength.getValue())
			.append(STRINGS[52]).append(strExitData)
			.append(STRINGS[9]).append(strKekIdentifier1)
			.append(STRINGS[15]).append(strKekIdentifier2)
			.append(STRINGS[45]).append(strAesKey)
			.append(STRINGS[12]).append(strAesKeyRecord)
			.append("\n");
			
			String outParams = sb.toString();
			
			debug.text(Debug.TYPE_FINEST, debugSource, methodName, outParams);
		}
		
		// Accepted outcomes are return code 0, or return code 8 with reason 2093 provided the key
		// area is not all zero; for example rc 8 / rsn 2093 with an untouched zero buffer is
		// treated as failure.
		if((returnCode.getValue() == 0) || 
				(returnCode.getValue() == 8 && rsn.getValue() == 2093 && isAllZero(aesKey) == false)) {
			if(returnCode.getValue() != 0) {
				if(null != debug) {
					debug.text(Debug.TYPE_PUBLIC, debugSource, methodName, STRINGS[27] + returnCode.getValue() + STRINGS[42] + rsn.getValue());
				}
				// Marks the warning case so engineGenerateKey makes the next key non-storable.
				reusable = false;
			}
		} 
		else {
			if(null != debug) {
				debug.text(Debug.TYPE_PUBLIC, debugSource, methodName, STRINGS[44] + returnCode.getValue() + STRINGS[42] + rsn.getValue());
				debug.exit(Debug.TYPE_FINE, debugSource, methodName);
			}
			// Any other outcome is raised with both codes attached, for example rc 12 with any
			// reason code.
			throw new JCECCARuntimeException(1, STRINGS[31], 
							STRINGS[4] + returnCode.getValue() + STRINGS[28] + rsn.getValue(), 
							returnCode.getValue(), rsn.getValue());
		}
		
		if(debug != null) debug.exit(Debug.TYPE_FINE, debugSource, methodName, aesKey);
		
		return aesKey;
	}

    /**
     * Scans until the first non-zero byte and returns false there; an empty array returns true.
     */
    private boolean isAllZero(byte []output) {
        String methodName = STRINGS[49];
        if(debug != null) debug.entry(Debug.TYPE_FINE, debugSource, methodName, output);
        for(int i=0; i<output.length; i++) {
            if(output[i] != 0) {
                if(debug != null) debug.exit(Debug.TYPE_FINE, debugSource, methodName, false);
                return false;
            }
        }
        if(debug != null) debug.exit(Debug.TYPE_FINE, debugSource, methodName, true);
        return true;
    }
    
}
