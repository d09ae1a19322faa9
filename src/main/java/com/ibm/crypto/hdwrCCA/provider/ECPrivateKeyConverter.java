/*
 * Converts elliptic curve private keys between the software ECPrivateKey form and the hardware
 * ECPrivateHWKey form. toHardwareKey derives the public point from the private scalar, builds an
 * external key-pair token, imports it to an internal token, and then either stores it under a
 * generated label through a native call or keeps both tokens, depending on the attribute key type.
 * toKeySpec reads the private scalar back out of a hardware key's external token, and toPrivateKey
 * passes that spec through a KeyFactory. Every method shares the static debug, className,
 * hexDumper and messages fields, which the static initializer sets once; trace output happens only
 * when debug is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

/**
 * This final class supports the interconversion of
 * {@link ECPrivateHWKey} and {@link ECPrivateKey} objects.
 */


final class ECPrivateKeyConverter {

    /**
     * The class holds only static methods, so the private constructor keeps it from being
     * instantiated.
     */
    private ECPrivateKeyConverter() {}

    /** Converts an elliptic curve private key into an {@link ECPrivateHWKey}.
    *@param privateKey - the software private key
    *@param attributes - key attributes 
    *@return a private key in hardware form
    *@throws java.security.InvalidKeyException Key exception
    * */
    
  static final ECPrivateHWKey toHardwareKey (ECPrivateKey privateKey, ECHWKeyAttributes attributes)
            throws InvalidKeyException {
        // The method name used in trace output is taken from the shared messages table, as in
        // every method here.
        final String method = messages[27];
        if (null != debug) {
            debug.entry(Debug.TYPE_PUBLIC, className, method, privateKey,
                                    attributes);
        }

        byte[] keyToken;
        byte[] internalToken;
        final ECPrivateHWKey hardwareKey;

        // The hardware token needs both halves of the key pair, but an ECPrivateKey carries only
        // the scalar s and the domain parameters, so the public point is recomputed from them.
        final BigInteger s = privateKey.getS();
        final ECParameterSpec parameters = privateKey.getParams();
        // public point w = s * G
        final ECPoint w = ECPointMath.multiplyPoint(s, parameters.getGenerator(), parameters.getCurve());

        // The external token is built from a public spec and a private spec that share the same
        // parameters, so the two halves describe one curve.
        keyToken = KeyPairCodec.buildKeyPairToken(new ECPublicKeySpec(w, parameters),
                new ECPrivateKeySpec(s, parameters),
                attributes);

        // The external token is imported into an internal token; both are kept because case 2
        // stores the pair.
        internalToken = new KeyPairUtils().importExternalToken(keyToken);

        try {
            // Key type 0 stores the internal token under a label and builds the key from that
            // label, while key type 2 keeps the external and internal tokens together; any other
            // type is an internal error rather than a key error.
            switch (attributes.getKeyType()) {
            case 0:
                if (null != debug) {
                    debug.text(Debug.TYPE_PUBLIC, className, method, messages[7]);
                }
                // processKeyToken returns the generated label, not a token, so from here keyToken
                // holds the label bytes that the type-0 hardware key is built from.
                keyToken = processKeyToken (internalToken);
                hardwareKey = new ECPrivateHWKey (keyToken, parameters, attributes);
                break;

            case 2:
                if (null != debug) {
                    debug.text(Debug.TYPE_PUBLIC, className, method, messages[31]);
                }
                hardwareKey = new ECPrivateHWKey (keyToken, internalToken, parameters,
                        attributes);
                break;

            default: {
                final InternalError e = new InternalError(
                        messages[28] + attributes.getKeyType());
                if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, className, method, e);
                    debug.exit(Debug.TYPE_PUBLIC, className, method);
                }
                // InternalError is unchecked, so it passes through the
                // InvalidParameterSpecException handler below and reaches the caller unchanged.
                throw e;
            }
            }
        } catch (InvalidParameterSpecException e) {
            // A parameter problem raised while building the hardware key is reported as
            // InvalidKeyException, keeping the method's checked exception contract, with the
            // original exception kept as the cause.
            final InvalidKeyException e1 = new InvalidKeyException(messages[10], e);
            if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, className, method, e);
                debug.exception(Debug.TYPE_PUBLIC, className, method, e1);
                debug.exit(Debug.TYPE_PUBLIC, className, method);
            }
            throw e1;
        }

        if (null != debug) {
            debug.exit(Debug.TYPE_PUBLIC, className, method, hardwareKey);
        }

        return hardwareKey;
    }

    /** This method converts a private key in hardware form to a KeySpec
     *  form (software space). The key must carry an external key token.
     * @param hardwareKey a hardware key object 
     * @return an unencrypted {@link ECPrivateKeySpec} containing the data for the private key
     * @throws java.security.InvalidKeyException Exception
     * */
    
    static final ECPrivateKeySpec toKeySpec (final ECPrivateHWKey hardwareKey)
            throws InvalidKeyException {
        final String method = messages[34];
        if (null != debug) {
            debug.entry(Debug.TYPE_PUBLIC, className, method, hardwareKey);
        }

        final ECPrivateKeySpec privateKeySpec;
        // Only the external token holds the scalar in a form decodeScalar can parse; a key built
        // from a label alone has none, and it is rejected here.
        final byte[] externalTokenBinary = hardwareKey.getExternalKeyToken();
        if (null == externalTokenBinary) {
            final InvalidKeyException e = new InvalidKeyException(messages[12]);
            if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, className, method, e);
                debug.exit(Debug.TYPE_PUBLIC, className, method);
            }
            throw e;
        }
        // The parameters come from the hardware key, not from the token, so the spec pairs the
        // decoded scalar with the curve that the key object already records.
        final BigInteger s = decodeScalar(externalTokenBinary);
        privateKeySpec = new ECPrivateKeySpec(s, hardwareKey.getParams());
        if (null != debug) {
            debug.exit(Debug.TYPE_PUBLIC, className, method, privateKeySpec);
        }

        return privateKeySpec;
    }

    /**
     * This static method converts a hardware private key to a software
     * {@link ECPrivateKey}.
     * 
     * @param hardwareKey - hardware key form
     * @return - the {@link ECPrivateKey} representation
     * @throws InvalidKeyException Exception
     */
    static final ECPrivateKey toPrivateKey (final ECPrivateHWKey hardwareKey)
            throws InvalidKeyException {
        final String method = messages[16];
        if (null != debug) {
            debug.entry(Debug.TYPE_PUBLIC, className, method, hardwareKey);
        }

        // Any InvalidKeyException from toKeySpec, such as a missing external token, passes
        // straight through to the caller.
        final ECPrivateKeySpec spec = toKeySpec(hardwareKey);
        final ECPrivateKey ecPrivateKey;

        KeyFactory factory = null;
        try {
            // A missing provider or algorithm is a setup failure rather than a problem with this
            // key, so both are rethrown as unchecked RuntimeException instead of
            // InvalidKeyException.
            factory = KeyFactory.getInstance(messages[26], messages[13]);
        } catch (NoSuchProviderException e) {
            final RuntimeException e1 = new RuntimeException(messages[22], e);
            if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, className, method, e);
                debug.exception(Debug.TYPE_PUBLIC, className, method, e1);
                debug.exit(Debug.TYPE_PUBLIC, className, method);
            }
            throw e1;
        } catch (NoSuchAlgorithmException e) {
            final RuntimeException e1 = new RuntimeException(messages[23], e);
            if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, className, method, e);
                debug.exception(Debug.TYPE_PUBLIC, className, method, e1);
                debug.exit(Debug.TYPE_PUBLIC, className, method);
            }
            throw e1;
        }

        try {
            // The cast relies on the factory returning an ECPrivateKey for an ECPrivateKeySpec; a
            // spec the factory rejects becomes InvalidKeyException.
            ecPrivateKey = (ECPrivateKey) factory.generatePrivate(spec);
        } catch (InvalidKeySpecException e) {
            final InvalidKeyException e1 = new InvalidKeyException(messages[15], e);
            if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, className, method, e);
                debug.exception(Debug.TYPE_PUBLIC, className, method, e1);
                debug.exit(Debug.TYPE_PUBLIC, className, method);
            }
            throw e1;
        }

        if (null != debug) {
            debug.exit(Debug.TYPE_PUBLIC, className, method, ecPrivateKey);
        }

        return ecPrivateKey;
    }

    /** Extracts the private scalar from an external key token.
     *  @param keyToken - the binary key token
     *  @return the private scalar
     *  @throws java.security.InvalidKeyException Exception
     */
    private static final BigInteger decodeScalar (final byte[] keyToken)
            throws InvalidKeyException {
        final String method = messages[33];
        if (null != debug) {
            debug.entry(8192L, className, method, keyToken);
        }
        
        final BigInteger scalar;
        final byte[] scalarBinary;

        // Three header checks run before any offset is read: byte 0 must be 0x1e, byte 8 must be
        // 32, and byte 12 must be 0, and each failure has its own message.
        if (0x1e != keyToken[0]) {
            final InvalidKeyException e = new InvalidKeyException(messages[0]);
            if (null != debug) {
                debug.exception(8192L, className, method, e);
                debug.exit(8192L, className, method);
            }
            throw e;
        }

        if (32 != keyToken[8]) {
            final InvalidKeyException e = new InvalidKeyException(messages[18]);
            if (null != debug) {
                debug.exception(8192L, className, method, e);
                debug.exit(8192L, className, method);
            }
            throw e;
        }

        if (0 != keyToken[12]) {
            final InvalidKeyException e = new InvalidKeyException(messages[5]);
            if (null != debug) {
                debug.exception(8192L, className, method, e);
                debug.exit(8192L, className, method);
            }
            throw e;
        }
        // offset and length of the scalar are big-endian 16-bit values at bytes 80..83
        ByteBuffer int16 = ByteBuffer.allocate(2);
        int16.put(keyToken[80]).put(keyToken[81]);
        // ByteBuffer is big-endian by default, so bytes 0x00 and 0x20 at 80..81 give offset 32.
        // The value is a signed short, so a high byte of 0x80 or more gives a negative number.
        short offset = int16.getShort(0);
        int16 = ByteBuffer.allocate(2);
        int16.put(keyToken[82]).put(keyToken[83]);
        short length = int16.getShort(0);
        // The scalar section starts at byte 84. For example, offset 0 and length 32 copy bytes 84
        // through 115. A token too short for 84 + offset + length makes arraycopy throw
        // IndexOutOfBoundsException, and a negative length makes the allocation throw.
        scalarBinary = new byte[length];
        System.arraycopy(keyToken, (84 + offset), scalarBinary, 0, length);
        // Signum 1 reads the bytes as an unsigned magnitude, so a leading byte of 0x80 or more
        // still gives a positive scalar.
        scalar = new BigInteger(1, scalarBinary);
        // After the BigInteger is built, the temporary copy of the private scalar is overwritten
        // with spaces so the raw key bytes do not stay in this array.
        fillArray(scalarBinary, (byte) 0x20);

        if (null != debug) {
            debug.exit(8192L, className, method);
        }

        return scalar;
    }

    /**
     * Stores an internal key token in the hardware key store under a freshly generated label
     * through the native CSNDKRCJ call, and returns that label for the caller to use as the key's
     * token. A nonzero return code from the call is raised as JCECCARuntimeException, which
     * carries both the return and reason codes.
     */
    private static final byte[] processKeyToken (final byte[] key_token) {
        final String method = messages[14];
        if (debug != null) debug.entry(8192L, className, method, key_token);
        // No exit data and no rule-array keywords are passed, so both arrays are empty and their
        // counts start at zero.
        final byte[] exit_data = new byte[0];
        final byte[] key_label = new byte[64];
        final byte[] rule_array = new byte[0];

        final hikmNativeInteger return_code = new hikmNativeInteger(0);
        final hikmNativeInteger reason_code = new hikmNativeInteger(0);
        final hikmNativeInteger exit_data_len = new hikmNativeInteger(0);
        // The native call is given the token length explicitly through this holder, not through
        // the array itself.
        final hikmNativeInteger key_token_len = new hikmNativeInteger(key_token.length);
        final hikmNativeInteger rule_array_count = new hikmNativeInteger(0);

        HIKM hkm = new HIKM();
        byte[] label = LabelUtils.generateLabel();

        // The label field is a fixed 64 bytes padded with spaces, and the generated label is
        // copied to its front. A label longer than 64 bytes would make the arraycopy throw.
        fillArray(key_label, (byte) 0x20);
        System.arraycopy(label, 0, key_label, 0, label.length);
        if (debug != null) debug.text(8192L, className, method, messages[3]);

        // hexDumper is created only when debug is non-null, so every hex dump stays inside a debug
        // check.
        if (null != debug) {
            // establish debug string
            String exit_data_dbugstr = "\n" + hexDumper.encodeBuffer(exit_data);
            String kl_dbugstr = "\n" + hexDumper.encodeBuffer(key_label);
            String kt_dbugstr = "\n" + hexDumper.encodeBuffer(key_token);

            String dbugstr = messages[9]+ return_code.getValue() + messages[8] + reason_code.getValue()
                             + messages[6] + exit_data_len.getValue() + messages[4]
                             + exit_data_dbugstr + messages[17] + rule_array_count.getValue()
                             + messages[24] + kl_dbugstr + messages[1] + key_token_len.getValue()
                             + messages[20] + kt_dbugstr + "\n";
            debug.text(Debug.TYPE_FINEST, className, method, dbugstr);

        }

        try{
            // The return and reason codes are output holders set by the native call;
            // IllegalArgumentException is rethrown as an unchecked RuntimeException with the
            // original message appended.
            hkm.CSNDKRCJ(return_code, reason_code, exit_data_len, exit_data,
                        rule_array_count, rule_array, key_label, key_token_len, key_token);
        }catch (IllegalArgumentException e) {
            RuntimeException e1 = new RuntimeException(messages[2] + e, e);
            if (debug != null) {
                debug.exception(8192L, className, method, e);
                debug.exception(8192L, className, method, e1);
                debug.exit(8192L, className, method);
            }
            throw e1;
        }

        if (null != debug) {
            // establish debug string
            String exit_data_dbugstr = "\n" + hexDumper.encodeBuffer(exit_data);
            String dbugstr = messages[11] + return_code.getValue() + messages[8] + reason_code.getValue()
                             + messages[6] + exit_data_len.getValue() + messages[4] + exit_data_dbugstr + "\n";
            debug.text(Debug.TYPE_FINEST, className, method, dbugstr);
        }

        if (null != debug) {
            debug.text(Debug.TYPE_FINE, className, method, messages[25] + return_code + messages[35] + reason_code);
        }

        // The call can return without throwing and still fail, so the return code must be checked
        // before the label is handed back; on failure the reason code is kept in the exception for
        // diagnosis.
        if (return_code.getValue() != 0) {
            JCECCARuntimeException e = new JCECCARuntimeException(1,
                                      messages[21] ,
                                      messages[19] + return_code.getValue() + messages[35] + reason_code.getValue(), return_code.getValue(), reason_code.getValue());
            if (debug != null) {
                debug.exception(8192L, className, method, e);
                debug.exit(8192L, className, method);
            }
            throw e;
        }
        if (debug != null) debug.exit(8192L, className, method, label);
        return label;
    }

    /**
     * Overwrites every element of the array with the given byte in place; a zero-length array is
     * left unchanged. It is used both to pad the label with spaces and to clear scalar bytes.
     */
    private static void fillArray(final byte[] text, final byte pattern) {
    final String method = messages[30];
    if (null != debug) {
        Object[] parameters = new Object[] {text, new Byte(pattern)};
        debug.entry(8192L, className, method, parameters);
    }

    for (int i = 0; i < text.length; i=i+1) {
        text[i] = pattern;
    }

    if (null != debug) {
        debug.exit(8192L, className, method);
    }

    return;
}

 
 /**
  * Created only when debug is enabled and used only for hex dumps in processKeyToken's trace
  * output.
  */
 private static HexDumpEncoder hexDumper;

 /**
  * Null means tracing is off; every debug call in the class is guarded by a null check on this
  * field.
  */
 private static Debug debug;

 private static String className;

 /**
  * Holds 36 entries filled once by the static initializer; methods index it directly for method
  * names, exception texts and lookup names.
  */
 private static final String[] messages;

 static {
     // Entries are filled in order, so each array index matches an entry's position in the packed
     // data.
     final String[] localMessages = new String[36];
     int count = 0;
     // The messages are kept in two masked blocks of length-prefixed entries.
     String packed = "";
     int packedLength = packed.length();
     int entryLength = 46;
     int position = -1;
     int seed = 251;
     boolean lastBlock = false;
     while (true) {
         if (packed.isEmpty()) break;
         position++;
         // Each entry is a run of entryLength characters starting just past a one-character length
         // prefix; the first entry's length is fixed in advance.
         final char[] chars = packed.substring(position, position + entryLength).toCharArray();
         int index = 0;
         do {
             int mask;
             switch (index % 7) {
                 case 0:
                     mask = 110;
                     break;
                 case 1:
                     mask = 209;
                     break;
                 case 2:
                     mask = 114;
                     break;
                 case 3:
                     mask = 201;
                     break;
                 case 4:
                     mask = 175;
                     break;
                 case 5:
                     mask = 176;
                     break;
                 default:
                     mask = 32;
                     break;
             }
             // Each character is XORed with seed ^ mask, where the mask repeats every seven
             // positions. For example, index 9 uses the mask for index 9 % 7 = 2, which is 114.
             chars[index] = (char) (chars[index] ^ (seed ^ mask));
             index++;
         } while (index < chars.length);
         localMessages[count++] = new String(chars).intern();
         position += entryLength;
         // While data remains in the current block, the character at the new position gives the
         // next entry's length and the loop continues.
         if (position < packedLength) {
             entryLength = packed.charAt(position);
             continue;
         }
         if (lastBlock) {
             break;
         }
         // When the first block is used up, the loop restarts once on the second block with its
         // own first-entry length and seed; the second time a block ends, it stops.
         lastBlock = true;
         packed = "";
         packedLength = packed.length();
         entryLength = 24;
         position = -1;
         seed = 123;
     }
     messages = localMessages;

     Debug tmpDebug;
    try {
        // The debug instance and className are set from the decoded messages, so this must run
        // after the message table is filled.
        tmpDebug = Debug.getInstance(messages[32]);
        className = messages[29];
        if (null != tmpDebug) {
            hexDumper = new HexDumpEncoder();
        } else {
            hexDumper = null;
        }
    } catch (RuntimeException e) {
        throw e;
    }
    // debug is set last, after hexDumper, so tracing never starts while hexDumper is still unset.
    debug = tmpDebug;
     
 }

}
