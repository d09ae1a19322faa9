/*
 * Produces Triple-DES secret keys for the JCE KeyGeneratorSpi contract, either in software from
 * random bytes or on a cryptographic coprocessor through a native callable service. A caller first
 * chooses a mode with one of the engineInit overloads. A CCAAlgorithmParameterSpec selects
 * software, protected-key hardware or labeled (CKDS) hardware, and can also set the key size and
 * token wrapping mode. The size-only overload keeps whatever mode an earlier init chose.
 * engineGenerateKey then reads the shared fields keySize, useHardware, hasLabel, label,
 * wrappingMode and secureRandom: the hardware path gets a token from generateKeyBytes and may wrap
 * it under a label, while the software path draws random bytes and sets DES parity. Messages and
 * trace text come from a static table that loadStrings builds before the logger is obtained.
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
 * This class generates DES-EDE keys using the specified parameters.
 *
 * @see DESedeKey
 */
public final class DESedeKeyGenerator extends KeyGeneratorSpi {

    /** Key Size in bits. Default = 168. */
    private int keySize = 168; // bits
    
    /**
     * Randomness for the software path, set by either engineInit overload. If it is still null at
     * generation time it is filled lazily and then reused by later keys. Hardware modes reject a
     * non-null value at init.
     */
    private SecureRandom secureRandom;

    /** An internal flag indicating whether to use the crypto hardware for this operation */
    private boolean useHardware = false;

    /** An internal flag indicating whether a label will be used for this operation */
    private boolean hasLabel = false;

    /** The key label to use in this operation, if any */
    private String label = null;

    /** The token wrapping mode to use in this operation. Default = 10 */
    private byte wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;

    /**
     * Constructor.
     */
    public DESedeKeyGenerator() {
        // Every trace call in this class is guarded by a null check on the static logger, so no
        // trace work happens when no logger was obtained.
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[27]);

        // Construction fails with SecurityException unless IBMJCA4758 reports this class as
        // verified, so no instance can exist without that check passing.
        if (false == IBMJCA4758.isClassVerified(this.getClass())) throw new SecurityException();

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugName, strings[27]);
    }

    /**
     * Initializes this key generator with a source of randomness.
     * A non-null source is rejected when the crypto hardware is in use.
     */
    @Override
    protected void engineInit(SecureRandom random) {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[17], random);

        // The check uses useHardware as left by an earlier engineInit(AlgorithmParameterSpec,
        // SecureRandom) call. In software mode any value, null included, is kept for
        // engineGenerateKey.
        secureRandom = random;
        if (null != secureRandom && true == useHardware) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[17], strings[3]);
                debug.exit(Debug.TYPE_FINE, debugName, strings[17]);
            }
            // This is unchecked InvalidParameterException because this overload of
            // KeyGeneratorSpi.engineInit declares no checked exceptions.
            throw new InvalidParameterException(strings[3]);
        }

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugName, strings[17]);
    }

    /**
     * Initializes this key generator with algorithm-specified parameters and
     * a source of randomness.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {

        // The mode is reset to the default first. The software branch below never sets it, so
        // without this reset a wrapping mode from an earlier hardware init would carry over into
        // later token builds.
        wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
        
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[17], params, random);

        // Only CCAAlgorithmParameterSpec is accepted. A null spec or any other spec type fails the
        // instanceof test and reaches the exception at the end of the method.
        if (params instanceof CCAAlgorithmParameterSpec) {

            // Figure out whether we want hardware or software first
            byte hwType = ((CCAAlgorithmParameterSpec) params).getHwType();

            if (hwType == CCAAlgorithmParameterSpec.PROTECTED) {
                // PROTECTED means hardware generation without a label. Clearing hasLabel and label
                // drops any label kept from an earlier CKDS init, so engineGenerateKey skips the
                // wrapping step.
                useHardware = true;
                hasLabel = false;
                label = null;

                // Get and validate the token wrapping mode
                byte tokenWrappingMode = ((CCAAlgorithmParameterSpec) params).getTokenWrappingMode();
                // ECB and CBC wrapping need the enhanced-wrapping hardware feature. If
                // HardwareCapabilities reports it absent, init fails with a plain RuntimeException
                // rather than InvalidAlgorithmParameterException.
                if ((tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB
                        || tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC)
                        && !HardwareCapabilities.getIsEnhancedWrappingPresent()) {
                    // Trying to use enhanced wrapping but the feature is not
                    // enabled on this hardware
                    RuntimeException e = new RuntimeException(strings[12]);
                    if (null != debug) {
                        debug.exception(Debug.TYPE_PUBLIC, debugName, strings[17], e);
                        debug.exit(Debug.TYPE_FINE, debugName, strings[17]);
                    }
                    throw e;
                }
                else {
                    // Any requested mode other than ECB or CBC is mapped to the default mode
                    // without failing, so an unknown value is not rejected here.
                    if (tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB) {
                        wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB;
                        if (debug != null) {
                            debug.text(Debug.TYPE_PUBLIC, debugName, strings[17],
                                strings[0]);
                        }
                    }
                    else if (tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) {
                        wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC;
                        if (debug != null) {
                            debug.text(Debug.TYPE_PUBLIC, debugName, strings[17],
                                strings[9]);
                        }
                    }
                    else {
                        wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
                        if (debug != null) {
                            debug.text(Debug.TYPE_PUBLIC, debugName, strings[17],
                                strings[38]);
                        }
                    }
                }
            } else if ( hwType == CCAAlgorithmParameterSpec.CKDS ) {
                // CKDS means hardware generation followed by wrapping under the label from the
                // spec; engineGenerateKey later passes this label to SymmetricKeyUtils.wrapKey.
                useHardware = true;
                hasLabel = true;
                label = ((CCAAlgorithmParameterSpec) params).getLabel();

                // Get and validate the token wrapping mode
                byte tokenWrappingMode = ((CCAAlgorithmParameterSpec) params).getTokenWrappingMode();
                // This is the same enhanced-wrapping check as in the PROTECTED branch, and it
                // fails the same way.
                if ((tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB
                        || tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC)
                        && !HardwareCapabilities.getIsEnhancedWrappingPresent()) {
                    // Trying to use enhanced wrapping but the feature is not
                    // enabled on this hardware
                    RuntimeException e = new RuntimeException(strings[12]);
                    if (null != debug) {
                        debug.exception(Debug.TYPE_PUBLIC, debugName, strings[17], e);
                        debug.exit(Debug.TYPE_FINE, debugName, strings[17]);
                    }
                    throw e;
                }
                else {
                    if (tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB) {
                        wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB;
                        if (debug != null) {
                            // The trace uses a fixed placeholder unless the label is non-null and
                            // non-empty, in which case the label is appended after a prefix.
                            String label2use = strings[34];

                            if (null != label && !"".equals(label))
                                label2use = strings[41] + label;

                            debug.text(Debug.TYPE_PUBLIC, debugName, strings[17],
                                strings[48] + label2use);
                        }
                    }
                    else if (tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) {
                        wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC;
                        if (debug != null) {
                            String label2use = strings[34];

                            if (null != label && !"".equals(label))
                                label2use = strings[41] + label;

                            debug.text(Debug.TYPE_PUBLIC, debugName, strings[17],
                                strings[5] + label2use);
                        }
                    }
                    else {
                        wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
                        if (debug != null) {
                            String label2use = strings[34];

                            if (null != label && !"".equals(label))
                                label2use = strings[41] + label;

                            debug.text(Debug.TYPE_PUBLIC, debugName, strings[17],
                                strings[23] + label2use);
                        }
                    }
                }
            } else {
                // No hardware will be used
                useHardware = false;
                // Any other hwType value selects software generation. Clearing the label state
                // makes engineGenerateKey take the random-bytes path.
                hasLabel = false;
                label = null;

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugName, strings[17],
                        strings[21]);
                }
            }

            // Get the key length, if any, from the AlgorithmParameterSpec
            int keySize = ((CCAAlgorithmParameterSpec) params).getKeySize();
            // A spec key size of 0 means no size was given, so the current value stays (168 by
            // default, or whatever an earlier init set). Otherwise only 112 and 168 are accepted;
            // for example, 128 throws.
            if (keySize != 0) {
                if (keySize == 112 || keySize == 168) {
                    this.keySize = keySize;
                }
                else {
                    if (null != debug) {
                        debug.text(Debug.TYPE_PUBLIC, debugName, strings[17], strings[19]);
                        debug.exit(Debug.TYPE_FINE, debugName, strings[17]);
                    }
                    // The size error is thrown as unchecked InvalidParameterException, even though
                    // this method may declare the checked InvalidAlgorithmParameterException.
                    throw new InvalidParameterException(strings[19]);
                }
            }

            // A caller-supplied source of randomness is not accepted for hardware keys
            secureRandom = random;
            // In either hardware mode the caller must pass null for the random source; any
            // non-null source fails this init with InvalidAlgorithmParameterException.
            if (null != secureRandom && true == useHardware) {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, debugName, strings[17], strings[3]);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[17]);
                }
                throw new InvalidAlgorithmParameterException(strings[3]);
            }

            if (debug != null)
                debug.exit(Debug.TYPE_FINE, debugName, strings[17]);
            // Returning here keeps the rejection below, which is meant for non-CCA specs, from
            // running.
            return;
        }

        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugName, strings[17],
                strings[35]);
            debug.exit(Debug.TYPE_FINE, debugName, strings[17]);
        }
        throw new InvalidAlgorithmParameterException(strings[35]);
    }

    /**
     * Initializes this key generator for a given key size and a source of
     * randomness.
     */
    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[17], new Integer(
                keySize), random);

        // Only 112 (two-key) and 168 (three-key) are valid. Mode fields from an earlier parameter
        // init are left unchanged, and engineInit(random) then checks the source against that
        // mode.
        if ((keySize == 112) || (keySize == 168)) {
            this.keySize = keySize;
            engineInit(random);
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugName, strings[17]);
            }
            return;
        }

        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugName, strings[17],
                strings[19]);
            debug.exit(Debug.TYPE_FINE, debugName, strings[17]);
        }

        // Any other size, such as 128 or 192, throws here and leaves keySize unchanged.
        throw new InvalidParameterException(strings[19]);
    }

    /**
     * Generates a secret key.
     */
    @Override
    protected SecretKey engineGenerateKey() {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugName, strings[36]);

        // Each branch below either assigns key or throws, so this method never returns null.
        DESedeKey key = null;

        if (true == useHardware) {
            // For hardware keys, the token returned by generateKeyBytes is the key material.
            // JCECCARuntimeException or RuntimeException from that call passes out of this method
            // unchanged.
            byte[] keyToken = generateKeyBytes();

            try {
                key = new DESedeKey(strings[20], keyToken);
            } catch (InvalidKeyException e) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[36], e);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[36]);
                }
                // A rejected token surfaces as a RuntimeException that keeps the
                // InvalidKeyException as its cause.
                throw new RuntimeException(new String(strings[52] + e.getMessage()), e);
            }

            // In CKDS mode the first key's encoded token is wrapped under the label, and the
            // result replaces key. Any exception in that sequence becomes a RuntimeException with
            // the original exception as cause.
            if (true == hasLabel) {
                try {
                    // Use the SymmetricKeyUtils class to wrap the labeled key
                    SymmetricKeyUtils keyUtils = new SymmetricKeyUtils();

                    // Get the raw encoded byte array for this key
                    byte[] keyBytes = key.getEncoded();

                    // Wrap the key value with the label
                    byte[] wrappedKey_bytes = keyUtils.wrapKey(label, keyBytes);

                    key = new DESedeKey(strings[32], wrappedKey_bytes);
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugName, strings[36], e);
                        debug.exit(Debug.TYPE_FINE, debugName, strings[36]);
                    }
                    throw new RuntimeException(strings[31] + e.getMessage(), e);
                }
            }
        } else {
            // No hardware will be used
            if (null == secureRandom) {
                try {
                    // With no source given, a SecureRandom for a named algorithm is requested. If
                    // that algorithm is unavailable, the failure is only traced and the platform
                    // default SecureRandom is used instead.
                    secureRandom = SecureRandom.getInstance(strings[33]);
                } catch (NoSuchAlgorithmException e) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugName, strings[36], e);
                    }
                    secureRandom = new SecureRandom();
                }
            }
            // The buffer is 24 bytes for both sizes: three 8-byte DES keys, K1, K2 and K3.
            byte[] keyBytes = new byte[24];
            // For 168 bits all 24 bytes are random, and parity is set on each 8-byte key at
            // offsets 0, 8 and 16. The size counts 56 effective bits per key, times three.
            if (keySize == 168) {
                // create a 168 bit key
                secureRandom.nextBytes(keyBytes);
                DESKeyGenerator.setOddParity(keyBytes, 0);
                DESKeyGenerator.setOddParity(keyBytes, 8);
                DESKeyGenerator.setOddParity(keyBytes, 16);
            } else if (keySize == 112) {
                // create a 112 bit key
                byte[] tmp = new byte[16];
                // For 112 bits only 16 random bytes, K1||K2, are drawn. Bytes 0-15 go to keyBytes
                // 0-15 and bytes 0-7 go again to 16-23, giving K1||K2||K1, so the third stage
                // reuses the first key. tmp is zeroed afterwards.
                secureRandom.nextBytes(tmp);
                DESKeyGenerator.setOddParity(tmp, 0);
                DESKeyGenerator.setOddParity(tmp, 8);
                System.arraycopy(tmp, 0, keyBytes, 0, tmp.length);
                System.arraycopy(tmp, 0, keyBytes, 16, 8);
                Arrays.fill(tmp, (byte) 0);
            } else {
                // keySize can reach this branch only if it holds neither 112 nor 168, which
                // neither init method allows. It guards the field against any other value.
                InvalidParameterException ipe = new InvalidParameterException(
                        strings[19]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[36],
                        ipe);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[36]);
                }

                throw ipe;
            }
            try {
                // The single-argument constructor takes clear key bytes. A failure here becomes a
                // RuntimeException carrying only the message, not the cause.
                key = new DESedeKey(keyBytes);
            } catch (InvalidKeyException e) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[36], e);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[36]);
                }
                throw new RuntimeException(e.getMessage());
            }
            // The local buffer is zeroed once the key object has been built.
            Arrays.fill(keyBytes, (byte) 0);
        }
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugName, strings[36], key);

        return key;
    }

    /**
     * Generates a key token in the crypto hardware through the CSNBKGN
     * callable service.
     */
    private byte[] generateKeyBytes() {
        // hde is created only when tracing is on and is used only inside the debug blocks below,
        // so it stays null otherwise.
        HexDumpEncoder hde = null;
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, strings[13]);
            hde = new HexDumpEncoder();
        }

        // Begin preparation for the callable service
        HIKM manager = new HIKM();
        // These holders start at 0, are passed to the native call and are read back afterwards
        // with getValue. This is how returnCode and reasonCode carry the service result out.
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        // Exit data and both KEK identifiers are passed as empty arrays.
        byte[] exitData = new byte[0];
        byte[] kekIdentifier1 = new byte[0];
        byte[] kekIdentifier2 = new byte[0];

        byte[] keyForm;
        byte[] byteKeyLength;
        try {
            // Each parameter string is converted to bytes with the charset named in the table. An
            // UnsupportedEncodingException from any of them is rethrown as a RuntimeException.
            keyForm = new String(strings[25]).getBytes(strings[29]);

            // The key-length parameter depends on keySize: one table string for 168, another for
            // 112. Any other size throws InvalidParameterException, which the catch below does not
            // intercept.
            if (keySize == 168) {
                byteKeyLength = new String(strings[2])
                        .getBytes(strings[29]);
            } else if (keySize == 112) {
                byteKeyLength = new String(strings[24])
                        .getBytes(strings[29]);
            } else {
                InvalidParameterException ipe = new InvalidParameterException(
                        strings[19]);
                if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[10], ipe);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[10]);
                }
                throw ipe;
            }
        } catch (UnsupportedEncodingException uee) {
            if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, debugName, strings[13], uee);
                debug.exit(Debug.TYPE_FINE, debugName, strings[45]);
            }
            throw new RuntimeException(strings[11]);
        }

        // The second key type is eight zero bytes. Java already zero-fills new arrays, so the loop
        // only restates that.
        byte[] keyType2 = new byte[8];
        for (int i = 0; i < keyType2.length; i++) {
            keyType2[i] = 0;
        }

        byte[] keyType;
        byte[] keyToken;
        byte[] keyTokenCopy;
        // Enhanced wrapping (ECB or CBC) uses its own key type string and a token pre-built by
        // SymmetricKeyUtils.buildKeyToken for this size and mode. The default mode passes a zeroed
        // 64-byte buffer instead.
        if (wrappingMode != CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT) {
            try {
                keyType = new String(strings[40]).getBytes(strings[29]);
            } catch (UnsupportedEncodingException uee) {
                if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[13], uee);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[45]);
                }
                throw new RuntimeException(strings[11]);
            }

            // Build the bare token for the requested wrapping mode
            keyToken = new SymmetricKeyUtils().buildKeyToken(keySize, wrappingMode);

            // The copy starts identical to keyToken but is a separate array, so the native call
            // can write each independently. Only keyToken is returned.
            keyTokenCopy = keyToken.clone();
        }
        else {
            try {
                keyType = new String(strings[7]).getBytes(strings[29]);
            } catch (UnsupportedEncodingException uee) {
                if (null != debug) {
                    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[13], uee);
                    debug.exit(Debug.TYPE_FINE, debugName, strings[45]);
                }
                throw new RuntimeException(strings[11]);
            }

            // Create a 64 byte byte[] for the returning key token
            keyToken = new byte[64];
            for (int i = 0; i < keyToken.length; i++) {
                keyToken[i] = 0;
            }

            keyTokenCopy = keyToken.clone();
        }

        // At FINEST level every input is hex-dumped before the call, and the codes and output
        // buffers are dumped again after it, so a trace shows the tokens before and after.
        if (null != debug) {
            // When debugging, dump out the values in the parameter list
            String exit_data_string = hde.encodeBuffer(exitData);
            String kek_identifier1_string = hde.encodeBuffer(kekIdentifier1);
            String kek_identifier2_string = hde.encodeBuffer(kekIdentifier2);
            String key_form_string = hde.encodeBuffer(keyForm);
            String key_length_string = hde.encodeBuffer(byteKeyLength);
            String key_type_string = hde.encodeBuffer(keyType);
            String key_type2_string = hde.encodeBuffer(keyType2);
            String key_token_string = hde.encodeBuffer(keyToken);
            String key_token_copy_string = hde.encodeBuffer(keyTokenCopy);

            String valueString = strings[28] + returnCode.getValue()
                    + strings[49] + reasonCode.getValue() + strings[14]
                    + exitDataLength.getValue() + strings[15] + exit_data_string
                    + strings[16] + kek_identifier1_string
                    + strings[22] + kek_identifier2_string + strings[43]
                    + key_form_string + strings[44] + key_length_string
                    + strings[30] + key_type_string + strings[47]
                    + key_type2_string + strings[4] + key_token_string
                    + strings[39] + key_token_copy_string + "\n";

            debug.text(Debug.TYPE_FINEST, debugName, strings[13],
                    valueString);
        }

        // Call the CSNBKGNJ native method
        try {
            // The native service fills keyToken in place and sets returnCode and reasonCode. An
            // IllegalArgumentException from the binding becomes a RuntimeException whose message
            // includes the original exception text.
            manager.CSNBKGNJ(returnCode, reasonCode, exitDataLength, exitData,
                keyForm, byteKeyLength, keyType, keyType2, kekIdentifier1,
                kekIdentifier2, keyToken, keyTokenCopy);
        } catch (IllegalArgumentException iae) {
            if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, debugName, strings[13], iae);
                debug.exit(Debug.TYPE_FINE, debugName, strings[45]);
            }
            throw new RuntimeException(strings[1] + iae);
        }

        if (null != debug) {
            debug.text(Debug.TYPE_FINE, debugName, strings[13],
                    strings[50] + returnCode.getValue()
                            + strings[46] + reasonCode.getValue());
        }

        if (null != debug) {
            // When debugging, dump out the values in the parameter list
            String exit_data_string = hde.encodeBuffer(exitData);
            String kek_identifier1_string = hde.encodeBuffer(kekIdentifier1);
            String kek_identifier2_string = hde.encodeBuffer(kekIdentifier2);
            String key_token_string = hde.encodeBuffer(keyToken);
            String key_token_copy_string = hde.encodeBuffer(keyTokenCopy);

            String valueString = strings[6] + returnCode.getValue()
                    + strings[49] + reasonCode.getValue() + strings[14]
                    + exitDataLength.getValue() + strings[15]
                    + exit_data_string + strings[16]
                    + kek_identifier1_string + strings[22] + kek_identifier2_string
                    + strings[4] + key_token_string + strings[39]
                    + key_token_copy_string + "\n";

            debug.text(Debug.TYPE_FINEST, debugName, strings[13], valueString);
        }

        // Any non-zero return code counts as failure. JCECCARuntimeException carries both the
        // return code and the reason code, so callers can inspect them.
        if (returnCode.getValue() != 0) {
            if (null != debug) {
                debug.text(Debug.TYPE_PUBLIC, debugName, strings[13],
                        strings[37] + returnCode.getValue()
                                + strings[51] + reasonCode.getValue());
                debug.exit(Debug.TYPE_FINE, debugName, strings[13]);
            }

            throw new JCECCARuntimeException(1, strings[42],
                    strings[53] + returnCode.getValue()
                            + strings[18] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
        }
        if (null != debug) {
            debug.exit(Debug.TYPE_FINE, debugName, strings[13],
                keyToken);
        }

        // The method returns the same array it passed in as keyToken, now holding what the native
        // service wrote.
        return keyToken;

    }
    
    /**
     * The logger is shared by all instances. When it is null, every guarded trace call in the
     * class is skipped.
     */
    private static Debug debug;
    private static String debugName;
    private static final String[] strings;

    static {
        // The table must be loaded first because both the logger name and debugName are read from
        // it.
        strings = loadStrings();
        debug = Debug.getInstance(strings[26]);
        debugName = strings[8];
    }

    /**
     * Builds the message table by reading two encoded blocks of length-prefixed parts. Each part's
     * characters are XORed with a block key and a position mask, and the results are stored in
     * order.
     */
    private static String[] loadStrings() {
        // The array has 54 slots, so the two blocks together must hold no more than 54 parts, or
        // the store throws ArrayIndexOutOfBoundsException.
        String[] out = new String[54];
        int count = 0;

        // Two encoded blocks; each holds length-prefixed parts
        String s = "";
        int slen = s.length();
        // The first part's length is set here rather than read from the text. 0xAA is 170, so the
        // part covers characters 0-169, the next part's length is the char at index 170, and that
        // part starts at 171.
        char partLength = '\u00aa';
        int index = -1;
        // The block key is 68 for the first block and 37 for the second; it is combined with the
        // position mask below.
        int key = 68;
        boolean secondBlock = false;

        while (true) {
            if (s.isEmpty()) break;
            index++;
            char[] val = s.substring(index, index + partLength).toCharArray();
            int i = 0;

            do {
                int mask;
                // The mask repeats every seven characters and restarts at 0 for each part. For
                // example, position 9 uses the case-2 mask 252, so in the first block that
                // character is XORed with 68 ^ 252 = 184.
                switch (i % 7) {
                    case 0: mask = 84;
                            break;
                    case 1: mask = 80;
                            break;
                    case 2: mask = 252;
                            break;
                    case 3: mask = 193;
                            break;
                    case 4: mask = 133;
                            break;
                    case 5: mask = 228;
                            break;
                    default:
                            mask = 12;
                            break;
                }
                val[i] = (char) (val[i] ^ (key ^ mask));
                i++;
            } while (i < val.length);

            // Ensure the string is "interned" so that duplicate
            // strings all point to the same string.
            out[count++] = new String(val).intern();

            // After a part, index points at the next length character. If that is inside the
            // block, the length is read and the loop continues, where index++ steps past it.
            if ((index += partLength) < slen) {
                partLength = s.charAt(index);
                continue;
            }
            // At the end of the first block, decoding switches to the second block, with starting
            // length 0x17 (23) and key 37. At the end of the second block the loop stops.
            if (secondBlock) {
                break;
            }

            s = "";
            slen = s.length();
            partLength = '\u0017';
            index = -1;
            key = 37;
            secondBlock = true;
        }

        return out;
    }

}
