/*
 * Produces and checks RSA signatures for the Java security framework: a software MessageDigest
 * hashes the data, and a Crypto object signs or verifies that hash with RSA key tokens. The
 * constructor picks the digest provider. engineInitSign or engineInitVerify then loads a key token
 * and resets the digest, engineUpdate feeds bytes into it, and engineSign or engineVerify finishes
 * the hash and hands it, with digestInfoName, to Crypto. A token imported during a signing retry
 * is kept in a field and reused by later signings until the next engineInitSign. The nested
 * subclasses fix the hash algorithm.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;

class HardwareRSASignature extends java.security.SignatureSpi {
   
    /**
     * Passed to every Crypto sign and verify call; each nested subclass sets it to the same name
     * as the digest algorithm.
     */
    private String digestInfoName = null;
    private String keyLabel = null;
    private String digestAlgorithm = null;
    private MessageDigest digest; 
    /**
     * Set by engineInitSign; engineSign also checks its length before it will retry with an
     * imported token.
     */
    private byte[] keyToken;
    /**
     * Set only by engineInitVerify, so engineVerify depends on that call having run first.
     */
    private byte[] publicToken;
    /**
     * Source for the import retry in engineSign; when it is null that retry is never tried.
     */
    private byte[] externalKeyToken;

    /**
     * Assigned at the end of the static block; while it is null, every trace call in this class is
     * skipped.
     */
    private static Debug debug = null;
      private static String logTag;
    /**
     * Once set by a successful retry, engineSign prefers this over keyToken; engineInitSign clears
     * it so a token from an earlier key is not reused.
     */
    private byte [] importedToken;

    HardwareRSASignature(String keyLabel, String digestInfoName, String digestAlgorithm)
    throws NoSuchAlgorithmException, NoSuchProviderException {
        if (debug != null) {
            Object[] params = { keyLabel, digestInfoName, digestAlgorithm };
            debug.entry(Debug.TYPE_FINE, logTag, stringTable[4], params);
        }

        this.digestInfoName = digestInfoName;
        this.keyLabel = keyLabel;
        this.digestAlgorithm = digestAlgorithm;

        // Take the message digest from the first of these providers that is installed
        if (Security.getProvider(stringTable[11]) != null) {
            digest = MessageDigest.getInstance(this.digestAlgorithm, stringTable[11]);
        } else if (Security.getProvider(stringTable[7]) != null) {
            digest = MessageDigest.getInstance(this.digestAlgorithm, stringTable[7]);
        }else{
            // MessageDigest.getInstance throws NoSuchProviderException if this last provider is
            // not installed, and NoSuchAlgorithmException if it lacks the algorithm, so the
            // constructor fails rather than leaving digest null.
            digest = MessageDigest.getInstance(this.digestAlgorithm, stringTable[1]);
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, logTag, stringTable[4]);
        }
    } 

    //Set parameter not supported

    protected void engineSetParameter(String param, Object value)
    throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logTag, stringTable[26], param, value);
            debug.text(Debug.TYPE_PUBLIC, logTag, stringTable[26], stringTable[16]);
        }

        // Parameters are never supported; this always throws, with or without tracing.
        throw new UnsupportedOperationException();
    }

    //Get parameter not supported

    protected Object engineGetParameter(String param)
    throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logTag, stringTable[6], param);
            debug.text(Debug.TYPE_PUBLIC, logTag, stringTable[6], stringTable[13]);
        } 

        throw new UnsupportedOperationException();
    }

    protected void engineInitSign(PrivateKey key)
    throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logTag, stringTable[15], key);
        }


        try {
            // Hardware keys supply their tokens directly; software RSA private keys are rebuilt
            // from their encoded form below; any other key type is rejected.
            if (key instanceof RSAPrivateHWKey) {
                keyToken = ((RSAPrivateHWKey)key).getToken();
                externalKeyToken = 
                    ((RSAPrivateHWKey)key).getExternalKeyToken();
                importedToken = null;
                // Drops any bytes hashed before this init, so a signature covers only data passed
                // after it.
                digest.reset();
            } else if (key instanceof RSAPrivateKey) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, logTag, stringTable[15], stringTable[25]);
                }
                try {
                    // Any failure while building the hardware key from the encoded bytes is turned
                    // into an InvalidKeyException that keeps only the cause's message.
                    RSAPrivateHWKey hwKey = new RSAPrivateHWKey(key.getEncoded());
                    keyToken = hwKey.getToken();
                    externalKeyToken = hwKey.getExternalKeyToken();
                    importedToken = null;
                    digest.reset();
                } catch (Exception ex) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, logTag, stringTable[15], ex);
                    }
                    throw new InvalidKeyException(ex.getMessage());
                }

            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, logTag, stringTable[15], stringTable[2] + key + stringTable[18]);
                }
                throw new InvalidKeyException(stringTable[14] + key); 
            } 

            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, logTag, stringTable[15]);
            }

        } catch (Exception ex) {
            //rethrow as is, unless already deemed InvalidKeyException
            //or modified to be so above
            throw ex;
        }
    }

    protected void engineInitVerify(PublicKey key)
    throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logTag, stringTable[23], key);
        }


        // The unqualified RSAPublicKey is this package's token-carrying class, not
        // java.security.interfaces.RSAPublicKey, which the next branch names in full.
        if (key instanceof RSAPublicKey) {
            publicToken = ((RSAPublicKey)key).getToken();
            digest.reset();
        } else if (key instanceof java.security.interfaces.RSAPublicKey) {
            //pass in an SW key see if we can tokenize it for HW use
            publicToken = (new RSAPublicKey(key.getEncoded())).getToken();
            digest.reset();
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, logTag, stringTable[23], stringTable[2] + key + stringTable[5]);
            }
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, logTag, stringTable[23]);
            }
            throw new InvalidKeyException(stringTable[22] + key);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, logTag, stringTable[23]);
        }

    }

    protected void engineUpdate(byte b)
    throws SignatureException {

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logTag, stringTable[8],
            new Byte(b));
        }

        // Bytes accumulate only in the software digest; nothing reaches Crypto until engineSign or
        // engineVerify.
        digest.update(b);

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, logTag, stringTable[8]);
        }
    }

    protected void engineUpdate(byte[] input, int offset, int length)
    throws SignatureException {
        if (debug != null) {
            Object[] params = { input, new Integer(offset),
            new Integer(length) };

            debug.entry(Debug.TYPE_FINE, logTag, stringTable[8], params); 
        }

        digest.update(input, offset, length);

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, logTag, stringTable[8]);
        }
    }

    protected byte[] engineSign() throws SignatureException {
        byte [] signature;
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logTag, stringTable[10]);
        }

        // MessageDigest.digest finishes the hash and resets the digest, so the next signature
        // starts from empty input without another init.
        byte [] digestBytes = digest.digest();
        if (debug != null) {
            // Trace output goes straight to standard error, printing each digest byte as a signed
            // decimal followed by a space.
            System.err.print(stringTable[24]);
            for (int i = 0; i < digestBytes.length; i++) {
                System.err.print(digestBytes[i] + " ");
            }
        }

        Crypto crypto = new Crypto();
        try {
            // A token imported by an earlier retry takes precedence over the original keyToken.
            if (importedToken != null) {
                signature = crypto.sign(importedToken, digestBytes, 0, 
                digestBytes.length, Crypto.Algorithm.RSA, 
                true, digestInfoName);
            } else {
                signature = crypto.sign(keyToken, digestBytes, 0, 
                digestBytes.length, Crypto.Algorithm.RSA, 
                true, digestInfoName);
            }
        } catch (JCECCARuntimeException jce) {
            // On this return/reason code, import the external key token and retry
            if (jce.getReturnCode() == 8 &&
            jce.getReasonCode() == 48 &&
            externalKeyToken != null) {
                if (keyToken.length > 64) {
                    if (debug != null) {
                        String msg = stringTable[10];
                        debug.exception(Debug.TYPE_PUBLIC,logTag, msg, jce);
                        debug.text(Debug.TYPE_FINE, logTag, msg, stringTable[3]);
                        debug.text(Debug.TYPE_FINE, logTag, msg, stringTable[0]);
                    }
                    // The imported token is stored in the field, so later signings use it
                    // directly; if signing with it fails, that exception propagates with no
                    // further retry.
                    importedToken = (new KeyPairUtils()).
                                    importExternalToken(externalKeyToken);
                    // The digest was already finished and reset above, so the retry reuses the
                    // same digestBytes instead of hashing again.
                    signature = crypto.sign(importedToken, digestBytes,
                    0, digestBytes.length, Crypto.Algorithm.RSA,
                    true, digestInfoName);
                } else 
                    throw jce;
            } else 
                throw jce;
        }

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logTag, stringTable[10], signature);
        }

        return signature;

    }

    protected boolean engineVerify(byte[] signature)
    throws SignatureException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, logTag, stringTable[20], signature);
        }

        // As in engineSign, finishing the digest resets it for the next verification.
        byte [] digestBytes = digest.digest();
        if (debug != null) {
            String text = new String(stringTable[12]);
            for (int i = 0; i < digestBytes.length; i++) {
                text += (digestBytes[i] + " ");
            }
            debug.text(Debug.TYPE_PUBLIC, logTag, stringTable[20], text);
        }

        Crypto crypto = new Crypto();

        // The whole signature array is checked against the hash with the same RSA algorithm and
        // digestInfoName used for signing; the boolean comes straight from Crypto.
        boolean result = crypto.verify(publicToken, digestBytes, 0,    
        digestBytes.length, signature, 0, 
        signature.length, Crypto.Algorithm.RSA, 
        true, digestInfoName);
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, logTag, stringTable[20], stringTable[21] + publicToken.toString());
            debug.text(Debug.TYPE_PUBLIC, logTag, stringTable[20], stringTable[19] + publicToken.length);
            debug.exit(Debug.TYPE_FINE, logTag, stringTable[20], result);
        }

        return result;
    }

    /**
     * Each variant passes a null key label and uses one name both for the digest algorithm and for
     * digestInfoName.
     */
    public static final class SHA1withRSA extends HardwareRSASignature {
        public SHA1withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super(null, "SHA-1", "SHA-1");
        }
    }

    public static final class SHA224withRSA extends HardwareRSASignature {
        public SHA224withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super(null, "SHA-224", "SHA-224");
        }
    }

    public static final class SHA256withRSA extends HardwareRSASignature {
        public SHA256withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super(null, "SHA-256", "SHA-256");
        }
    }

    public static final class SHA384withRSA extends HardwareRSASignature {
        public SHA384withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super(null, "SHA-384", "SHA-384");
        }
    }

    public static final class SHA512withRSA extends HardwareRSASignature {
        public SHA512withRSA() throws NoSuchAlgorithmException, NoSuchProviderException {
            super(null, "SHA-512", "SHA-512");
        }
    }

    /**
     * Holds the provider names, trace messages and exception texts used above; filled once by the
     * static block below.
     */
    private static final String[] stringTable;
    // Decodes the string table from two encoded blocks
    static {
        // The table has room for 27 entries across both blocks; indexes above refer to its slots.
        String[] table = new String[27];
        int count = 0;
        String inp = "";
        int num = inp.length();
        // Length of the first entry in the first block; each later entry's length is the character
        // stored just before it.
        int n4 = 'K';
        int pos = -1;
        int seed1 = 219;
        boolean secondBlock = false;
        while (true) {
            if (inp.isEmpty()) break;
            // pos starts at -1, so this step lands on the first entry and, on later passes, skips
            // the length character read at the end of the previous entry.
            pos++;
            char[] ca = inp.substring(pos, pos + n4).toCharArray();
            int x = 0;
            do {
                // Each character is XORed with the block's seed and with one of seven constants
                // chosen by its position modulo 7.
                ca[x] ^= seed1 ^ ((x % 7 == 0)? 0xAD : (x % 7 == 1)? 0x4D : (x % 7 == 2)? 0x41 : (x % 7 == 3)? 0x08 : (x % 7 == 4)? 0xA5 : (x % 7 == 5)? 0x5C : 0x33);
                x++;
            } while (x < ca.length);
            // Each decoded entry is interned and stored in the next slot in order.
            table[count++] = new String(ca).intern();
            pos += n4;
            if (pos < num) {
                // the length of the next entry precedes it
                n4 = inp.charAt(pos);
                continue;
            }
            // After the first block, the loop switches to the second block with its own first
            // length and seed, and it stops when the second block runs out.
            if (secondBlock) {
                break;
            }
            inp = "";
            num = inp.length();
            n4 = '9';
            pos = -1;
            seed1 = 190;
            secondBlock = true;
        }
        stringTable = table;
        // This assignment must stay after the field initializer that sets debug to null, since
        // static initializers run in text order and that initializer would otherwise overwrite it.
        debug = Debug.getInstance(stringTable[9]);
        logTag = stringTable[17];
    }
}
