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
   
    private String providerName = null;
    private String keyLabel = null;
    private String digestAlgorithm = null;
    private MessageDigest digest; 
    private byte[] keyToken;
    private byte[] publicToken;
    private byte[] externalKeyToken;

    private static Debug debug = null;
      private static String logTag;
    private byte [] importedToken;

    HardwareRSASignature(String keyLabel, String providerName, String digestAlgorithm)
    throws NoSuchAlgorithmException, NoSuchProviderException {
        if (debug != null) {
            String msg = stringTable[4];
            Object[] params = { keyLabel, providerName, digestAlgorithm };
            debug.entry(Debug.TYPE_FINE, logTag, msg, params);
        }

        this.providerName = providerName;
        this.keyLabel = keyLabel;
        this.digestAlgorithm = digestAlgorithm;

        // Take the message digest from the first of these providers that is installed
        if (Security.getProvider(stringTable[11]) != null) {
            digest = MessageDigest.getInstance(this.digestAlgorithm, stringTable[11]);
        } else if (Security.getProvider(stringTable[7]) != null) {
            digest = MessageDigest.getInstance(this.digestAlgorithm, stringTable[7]);
        }else{
            digest = MessageDigest.getInstance(this.digestAlgorithm, stringTable[1]);
        }

        if (debug != null) {
            String msg = stringTable[4];
            debug.exit(Debug.TYPE_FINE, logTag, msg);
        }
    } 

    //Set parameter not supported

    protected void engineSetParameter(String param, Object value)
    throws UnsupportedOperationException {
        if (debug != null) {
            String msg = stringTable[26];
            debug.entry(Debug.TYPE_FINE, logTag, msg, param, value);
            msg = stringTable[26];
            String thrown = stringTable[16];
            debug.text(Debug.TYPE_PUBLIC, logTag, msg, thrown);
        }

        throw new UnsupportedOperationException();
    }

    //Get parameter not supported

    protected Object engineGetParameter(String param)
    throws UnsupportedOperationException {
        if (debug != null) {
            String msg = stringTable[6];
            debug.entry(Debug.TYPE_FINE, logTag, msg, param);
            msg = stringTable[6];
            String thrown = stringTable[13];
            debug.text(Debug.TYPE_PUBLIC, logTag, msg, thrown);
        } 

        throw new UnsupportedOperationException();
    }

    protected void engineInitSign(PrivateKey key)
    throws InvalidKeyException {
        if (debug != null) {
            String msg = stringTable[15];
            debug.entry(Debug.TYPE_FINE, logTag, msg, key);
        }


        try {
            if (key instanceof RSAPrivateHWKey) {
                keyToken = ((RSAPrivateHWKey)key).getToken();
                externalKeyToken = 
                    ((RSAPrivateHWKey)key).getExternalKeyToken();
                importedToken = null;
                digest.reset();
            } else if (key instanceof RSAPrivateKey) {
                if (debug != null) {
                    String msg = stringTable[15];
                    String details = stringTable[25];
                    debug.text(Debug.TYPE_PUBLIC, logTag, msg, details);
                }
                try {
                    RSAPrivateHWKey hwKey = new RSAPrivateHWKey(key.getEncoded());
                    keyToken = hwKey.getToken();
                    externalKeyToken = hwKey.getExternalKeyToken();
                    importedToken = null;
                    digest.reset();
                } catch (Exception ex) {
                    if (debug != null) {
                        String comment = stringTable[15];
                        debug.exception(Debug.TYPE_PUBLIC, logTag, comment, ex);
                    }
                    throw new InvalidKeyException(ex.getMessage());
                }

            } else {
                if (debug != null) {
                    String comment = stringTable[15];
                    String msg = stringTable[2] + key + stringTable[18];
                    debug.text(Debug.TYPE_PUBLIC, logTag, comment, msg);
                }
                throw new InvalidKeyException(stringTable[14] + key); 
            } 

            if (debug != null) {
                String msg = stringTable[15];
                debug.exit(Debug.TYPE_FINE, logTag, msg);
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
            String msg = stringTable[23];
            debug.entry(Debug.TYPE_FINE, logTag, msg, key);
        }


        if (key instanceof RSAPublicKey) {
            publicToken = ((RSAPublicKey)key).getToken();
            digest.reset();
        } else if (key instanceof java.security.interfaces.RSAPublicKey) {
            //pass in an SW key see if we can tokenize it for HW use
            publicToken = (new RSAPublicKey(key.getEncoded())).getToken();
            digest.reset();
        } else {
            if (debug != null) {
                String msg = stringTable[23];
                String thrown = stringTable[2] + key + stringTable[5];
                debug.text(Debug.TYPE_PUBLIC, logTag, msg, thrown);
            }
            if (debug != null) {
                String msg = stringTable[23];
                debug.exit(Debug.TYPE_FINE, logTag, msg);
            }
            throw new InvalidKeyException(stringTable[22] + key);
        }
        if (debug != null) {
            String msg = stringTable[23];
            debug.exit(Debug.TYPE_FINE, logTag, msg);
        }

    }

    protected void engineUpdate(byte b)
    throws SignatureException {

        if (debug != null) {
            String msg = stringTable[8];
            debug.entry(Debug.TYPE_FINE, logTag, msg,
            new Byte(b));
        }

        digest.update(b);

        if (debug != null) {
            String msg = stringTable[8];
            debug.exit(Debug.TYPE_FINE, logTag, msg);
        }
    }

    protected void engineUpdate(byte[] input, int offset, int length)
    throws SignatureException {
        if (debug != null) {
            String msg = stringTable[8];
            Object[] params = { input, new Integer(offset),
            new Integer(length) };

            debug.entry(Debug.TYPE_FINE, logTag, msg, params); 
        }

        digest.update(input, offset, length);

        if (debug != null) {
            String msg = stringTable[8];
            debug.exit(Debug.TYPE_FINE, logTag, msg);
        }
    }

    protected byte[] engineSign() throws SignatureException {
        byte [] signature;
        if (debug != null) {
            String msg = stringTable[10];
            debug.entry(Debug.TYPE_FINE, logTag, msg);
        }

        byte [] digestBytes = digest.digest();
        if (debug != null) {
            System.err.print(stringTable[24]);
            for (int i = 0; i < digestBytes.length; i++) {
                System.err.print(digestBytes[i] + " ");
            }
        }

        Crypto crypto = new Crypto();
        try {
            if (importedToken != null) {
                signature = crypto.sign(importedToken, digestBytes, 0, 
                digestBytes.length, Crypto.Algorithm.RSA, 
                true, providerName);
            } else {
                signature = crypto.sign(keyToken, digestBytes, 0, 
                digestBytes.length, Crypto.Algorithm.RSA, 
                true, providerName);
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
                    importedToken = (new KeyPairUtils()).
                                    importExternalToken(externalKeyToken);
                    signature = crypto.sign(importedToken, digestBytes,
                    0, digestBytes.length, Crypto.Algorithm.RSA,
                    true, providerName);
                } else 
                    throw jce;
            } else 
                throw jce;
        }

        if (debug != null) {
            String msg = stringTable[10];
            debug.entry(Debug.TYPE_FINE, logTag, msg, signature);
        }

        return signature;

    }

    protected boolean engineVerify(byte[] signature)
    throws SignatureException {
        if (debug != null) {
            String msg = stringTable[20];
            debug.entry(Debug.TYPE_FINE, logTag, msg, signature);
        }

        byte [] digestBytes = digest.digest();
        if (debug != null) {
            String thrown = new String(stringTable[12]);
            for (int i = 0; i < digestBytes.length; i++) {
                thrown += (digestBytes[i] + " ");
            }
            String msg = stringTable[20];
            debug.text(Debug.TYPE_PUBLIC, logTag, msg, thrown);
        }

        Crypto crypto = new Crypto();

        boolean result = crypto.verify(publicToken, digestBytes, 0,    
        digestBytes.length, signature, 0, 
        signature.length, Crypto.Algorithm.RSA, 
        true, providerName);
        if (debug != null) {
            String msg = stringTable[20];
            String thrown = stringTable[21] + publicToken.toString();
            debug.text(Debug.TYPE_PUBLIC, logTag, msg, thrown);
            msg = stringTable[20];
            thrown = stringTable[19] + publicToken.length;
            debug.text(Debug.TYPE_PUBLIC, logTag, msg, thrown);
            debug.exit(Debug.TYPE_FINE, logTag, msg, result);
        }

        return result;
    }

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

    private static final String[] stringTable;
    // Decodes the string table from two encoded blocks
    static {
        String[] table = new String[27];
        int count = 0;
        String inp = "";
        int num = inp.length();
        int n4 = 'K';
        int pos = -1;
        int seed1 = 219;
        boolean secondBlock = false;
        while (true) {
            if (inp.isEmpty()) break;
            pos++;
            char[] ca = inp.substring(pos, pos + n4).toCharArray();
            int x = 0;
            do {
                ca[x] ^= seed1 ^ ((x % 7 == 0)? 0xAD : (x % 7 == 1)? 0x4D : (x % 7 == 2)? 0x41 : (x % 7 == 3)? 0x08 : (x % 7 == 4)? 0xA5 : (x % 7 == 5)? 0x5C : 0x33);
                x++;
            } while (x < ca.length);
            table[count++] = new String(ca).intern();
            pos += n4;
            if (pos < num) {
                // the length of the next entry precedes it
                n4 = inp.charAt(pos);
                continue;
            }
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
        debug = Debug.getInstance(stringTable[9]);
        logTag = stringTable[17];
    }
}
