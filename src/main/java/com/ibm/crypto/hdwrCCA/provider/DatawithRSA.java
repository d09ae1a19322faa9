package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;

/**
 * <p>DatawithRSA signs and verifies the buffered data with RSA,
 * using the key tokens of the hardware provider.
 */

public final class DatawithRSA extends SignatureSpi {

    private static Debug debug;
    private static String debugComponent;

    private static final int bufferSize = 256;

    private int dataLength = 0;
    private byte[] buffer = new byte[bufferSize];

    /* The privateToken refers to a private key when signing.
     * In certain cases, it outlives its usefulness, and is replaced
     * by the resolvedToken, as described below.
     */
    private byte[] privateToken;
    /* An external key token cannot always be used directly for signing.
     * If signing with the private token fails with return code 8 and
     * reason code 48, the external token is imported as an internal token,
     * which is kept in resolvedToken so that further calls of engineSign()
     * without calls to engineInitSign() use it right away.
     *
     * The privateToken itself is left unchanged.
     */
    private byte[] externalKeyToken;
    private byte[] resolvedToken;
    private byte[] publicToken;

    private String digestInfoName;

    public DatawithRSA()
     throws NoSuchAlgorithmException,
            NoSuchProviderException
    {
        digestInfoName = strings[9];
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[1]);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[1]);
        }
    }

    /**
     * Setting parameters is not implemented for RSA.
     * @param param - the parameters
     * @exception UnsupportedOperationException always.
     */
    @Override
    protected void engineSetParameter(String param, Object value)
      throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[13], param, value);
            debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[13],
                    strings[4]);
        }

        throw new UnsupportedOperationException();
    }

    /**
     * Getting parameters is not implemented for RSA.
     * @exception UnsupportedOperationException always.
     */
    @Override
    protected Object engineGetParameter(String param)
      throws UnsupportedOperationException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[14], param);
            debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[14],
                    strings[3]);
        }

        throw new UnsupportedOperationException();
    }

    /**
     * Initializes this object for signing. If this method is called
     * again with a different argument, it negates the effect of this call.
     *
     * @param privateKey the private key of the identity whose signature is
     * going to be generated.
     *
     * @exception InvalidKeyException if the key is improperly encoded,
     * parameters are missing, etc.
     */
    @Override
    protected void engineInitSign(PrivateKey privateKey)
      throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[19], privateKey);
        }

        if (privateKey instanceof RSAPrivateHWKey) {
            privateToken = ((RSAPrivateHWKey)privateKey).getToken();
            externalKeyToken = ((RSAPrivateHWKey)privateKey).getExternalKeyToken();
            resolvedToken = null;
            dataLength = 0;
        } else if (privateKey instanceof RSAPrivateKey) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugComponent,
                           strings[19],
                           strings[5]);
            }
            try {
                RSAPrivateHWKey hwKey = new RSAPrivateHWKey(privateKey.getEncoded());
                privateToken = hwKey.getToken();
                externalKeyToken = hwKey.getExternalKeyToken();
                resolvedToken = null;
                dataLength = 0;
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC,
                                    debugComponent,
                                    strings[19],
                                    e);
                }
                throw new InvalidKeyException(e.getMessage());
            }
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[19],
                        strings[20] + privateKey + strings[24]);
            }
            throw new InvalidKeyException(strings[16] + privateKey);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[19]);
        }

    }

    /**
     * Initializes this object for verification.
     *
     * @param publicKey the public key of the identity whose signature is
     * going to be verified.
     *
     * @exception InvalidKeyException if the key is improperly encoded,
     * parameters are missing, etc.
     */
    @Override
    protected void engineInitVerify(PublicKey publicKey)
      throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[21], publicKey);
        }

        if (publicKey instanceof RSAPublicKey) {
            publicToken = ((RSAPublicKey)publicKey).getToken();
            dataLength = 0;
        } else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
            publicToken = new RSAPublicKey(publicKey.getEncoded()).getToken();
            dataLength = 0;
        } else {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[21],
                        strings[20] + publicKey + strings[10]);
            }
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugComponent, strings[21]);
            }
            throw new InvalidKeyException(strings[6] + publicKey);
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[21]);
        }

    }

    /**
     * updates the data to be signed or verified using the specified
     * byte.
     * @param b the byte to append to the data.
     */
    @Override
    protected void engineUpdate(byte b)
      throws SignatureException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[17], new Byte(b));
        }
        if (buffer.length == dataLength+1) {
            byte newbuf[] = new byte[dataLength+bufferSize];
            System.arraycopy(buffer,0,newbuf,0,dataLength);
            buffer = newbuf;
        }
        buffer[dataLength] = b;
        dataLength++;
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[17]);
        }
    }

    /**
     * Update the signature with the plaintext data.
     *
     * @param data the buffer containing the data.
     * @param off the offset to start from in the buffer.
     * @param len the length of the data.
     */
    @Override
    protected void engineUpdate(byte[] data, int off, int len)
      throws SignatureException
    {
        if (debug != null) {
            Object dbga[] = {data, new Integer(off), new Integer(len)};
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[17], dbga);
        }

        if (buffer.length <= dataLength+len) {
            byte newbuf[] = new byte[dataLength+len+bufferSize];
            System.arraycopy(buffer,0,newbuf,0,dataLength);
            buffer = newbuf;
        }
        System.arraycopy(data,off,buffer,dataLength,len);
        dataLength=dataLength+len;
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[17]);
        }
    }

    /**
     * Returns the signature bytes of all the data
     * updated so far.
     * The format of the signature depends on the underlying
     * signature scheme.
     * <p>
     * This method also causes the signature bytes to be reset.
     * Alternatively, an application can call
     * {@link java.security.SignatureSpi#engineInitSign(java.security.PrivateKey)}
     * (or another initialization method)
     * to reset the signature. Either method will reset the signature.
     * <p>
     *
     *
     * @return the signature bytes of the signing operation's result
     */
    @Override
    protected byte[] engineSign()
      throws SignatureException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[2]);
        }

        if (debug != null) {
            System.err.print(strings[22]);
            for (int i = 0; i < dataLength; i++) {
                System.err.print(buffer[i] + " ");
            }
        }

        Crypto c = new Crypto();
        byte[] signData = null;
        try {
            if (resolvedToken != null) {
                signData = c.sign(resolvedToken,
                                  buffer, 0, dataLength,
                                  Crypto.Algorithm.RSA,
                                  false, digestInfoName);
            } else {
                signData = c.sign(privateToken,
                                  buffer, 0, dataLength,
                                  Crypto.Algorithm.RSA,
                                  false, digestInfoName);
            }
        } catch (JCECCARuntimeException e) {
            if (e.getReturnCode() != 0x08) throw e;
            if (e.getReasonCode() != 0x30) throw e;
            /* The key may be a long external token that cannot be used
             * directly; import it as an internal token and retry.
             */
            if (externalKeyToken != null && privateToken.length > 64) {
                try {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[2], e);
                        debug.text(Debug.TYPE_FINE, debugComponent, strings[2], strings[23]);
                        debug.text(Debug.TYPE_FINE, debugComponent, strings[2], strings[18]);
                    }
                    resolvedToken = (new KeyPairUtils()).importExternalToken(externalKeyToken);
                    signData = c.sign(resolvedToken,
                                      buffer, 0, dataLength,
                                      Crypto.Algorithm.RSA,
                                      false, digestInfoName);
                } catch (JCECCARuntimeException s) {
                    throw s;
                }
            } else { /* give up */
                throw e;
            }
        }

        // Signing resets the data collected so far.
        dataLength = 0;

        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[2], signData);
        }
        return signData;
    }

    /**
     * Verifies the passed-in signature.
     *
     * @param signData the signature bytes to be verified.
     *
     * @return true if the signature was verified, false if not.
     */
    @Override
    protected boolean engineVerify(byte[] signData)
      throws SignatureException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[8], signData);
        }

        if (debug != null) {
            String s = new String(strings[12]);
            for (int i = 0; i < dataLength; i++) {
                s += buffer[i] + " ";
            }
            debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[8], s);
        }

        Crypto c = new Crypto();
        boolean verified =
            c.verify(publicToken,
                     buffer, 0, dataLength, signData, 0,
                     signData.length, Crypto.Algorithm.RSA, false,
                     digestInfoName);

        // Verification resets the data collected so far.
        dataLength = 0;

        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[8],
                    strings[0] + publicToken.toString());
            debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[8],
                    strings[15] + publicToken.length);
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[8], verified);
        }
        return verified;
    }

    private static final String[] strings;

    static {
        String[] result = new String[25];
        int count = 0;

        // Two encoded blocks; each holds segments, every segment after the
        // first preceded by a character giving its length.
        String encoded = "";
        int encodedLength = "".length();
        int segmentLength = '\f';
        int key = 115;
        boolean lastBlock = false;
        int position = -1;

        while (true) {
            if (encoded.isEmpty()) break;
            position++;
            char[] constant = encoded.substring(position, position + segmentLength).toCharArray();
            int i = 0;
            do {
                constant[i] = (char) (constant[i] ^ (key ^ cycle_mask(i)));
                i++;
            } while (i < constant.length);
            result[count++] = new String(constant).intern();

            position += segmentLength;
            if (position < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }

            // Switch to the second block.
            encoded = "";
            encodedLength = "".length();
            segmentLength = 'H';
            key = 209;
            lastBlock = true;
            position = -1;
        }

        strings = result;

        debug = Debug.getInstance(strings[7]);
        debugComponent = strings[11];
    }

    private static int cycle_mask(int input) {
        switch (input % 0x7) {
            case 0x0: return 0x93;
            case 0x1: return 0x27;
            case 0x2: return 0x50;
            case 0x3: return 0x32;
            case 0x4: return 0x83;
            case 0x5: return 0xe5;
            default:  return 0xe5;
        }
    }
}
