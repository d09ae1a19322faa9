/*
 * Generates 56-bit DES secret keys either in software or through a native hardware key-generation
 * call, depending on how the generator was last initialised. The engineInit variants set shared
 * fields (hardwareKey, wrapped, label, wrappingMode, random), and engineGenerateKey reads them to
 * choose a path. The software path draws random bytes, forces odd parity and rejects weak keys.
 * The hardware path gets a key token from generateKeyMaterial and, for the CKDS type, then wraps
 * it under a label with SymmetricKeyUtils. Trace output goes through an optional Debug instance,
 * with messages taken from a static string table.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Instances keep per-generator state between init and generate calls, so one instance should not
 * be shared across threads without outside locking.
 */
public final class DESKeyGenerator extends KeyGeneratorSpi {

    /**
     * Holds the caller's source, or one created lazily on the software path. It must be null
     * whenever hardwareKey is true, because both init paths reject a non-null random in that case.
     */
    private java.security.SecureRandom random = null;
    /**
     * Set to true only by a spec-based init with the PROTECTED or CKDS type. The int and
     * SecureRandom-only init methods leave it, and the three fields below, as an earlier spec init
     * left them.
     */
    private boolean hardwareKey = false;
    /**
     * True only for CKDS, which makes engineGenerateKey pass the generated token and label to
     * wrapKey.
     */
    private boolean wrapped = false;
    private String label = null;
    /**
     * Reset at the start of every spec-based init. An ECB or CBC value makes generateKeyMaterial
     * build its token with buildKeyToken instead of using a zero-filled buffer.
     */
    private byte wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;

    private static Debug debug;
    private static String debugClassName;
    /**
     * Seven single-bit masks for bits 7 down to 1. Bit 0 is left out because setOddParity
     * overwrites it as the parity bit.
     */
    private static final byte[] parityMask;
    /**
     * Trace and parameter strings are looked up by fixed index across the class, so the table
     * order must not change.
     */
    private static final String[] strings;

    // Decodes the string table, then sets up tracing and the parity mask.
    static {
       // Sized 54 because index 53 is the highest one used. The second decodeStrings call starts
       // writing at the count returned by the first, so the two runs fill consecutive slots.
       String[] table = new String[54];
       int count = decodeStrings("", 44, 44, table, 0);
       decodeStrings("", 10, 153, table, count);
       strings = table;
       // May be null, which is why every trace call in the class is guarded by a null check.
       debug = Debug.getInstance(strings[19]);
       debugClassName = strings[0];
       parityMask = new byte[] {(byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02};
    }

    // Splits the data into length-prefixed chunks and decodes each into the table.
    private static int decodeStrings(String data, int firstLength, int key, String[] table, int count) {
       if (data.isEmpty()) return count;
       int chunkLength = firstLength;
       int position = -1;
       while (true) {
          position++;
          table[count++] = decodeString(data.substring(position, position + chunkLength), key);
          position += chunkLength;
          if (position >= data.length())
             return count;
          chunkLength = data.charAt(position);
       }
    }

    /**
     * XORs each char with key ^ mask, where the mask cycles through seven fixed values by index
     * mod 7. Index 7 reuses the first mask, index 8 the second, and so on. The result is interned.
     */
    private static String decodeString(String chunk, int key) {
       char[] chars = chunk.toCharArray();
       int index = 0;
       do {
          int mask;
          switch (index % 7) {
             case 0: mask = 211; break;
             case 1: mask = 202; break;
             case 2: mask = 107; break;
             case 3: mask = 58; break;
             case 4: mask = 52; break;
             case 5: mask = 201; break;
             default: mask = 188; break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
          index++;
       } while (index < chars.length);
       return new String(chars).intern();
    }


    /**
     * Throws SecurityException unless IBMJCA4758 reports this class as verified, so no usable
     * instance exists otherwise.
     */
    public DESKeyGenerator() {
       if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[34]);
       if (false == IBMJCA4758.isClassVerified(this.getClass())) throw new SecurityException();
       if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugClassName, strings[34]);
       return;
    }


    @Override
    protected void engineInit(java.security.SecureRandom random) {
       if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[52], random);

       this.random = random;
       if((null != this.random) && (true == hardwareKey)) {
          if (debug != null) {
             debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[52], strings[25]);
             debug.exit(Debug.TYPE_FINE, debugClassName, strings[52]);
          }
          throw new InvalidParameterException(strings[25]);
       }
       if (debug != null)
          debug.exit(Debug.TYPE_FINE, debugClassName, strings[52]);
       return;
    }


    @Override
    protected void engineInit(AlgorithmParameterSpec algParamSpec, java.security.SecureRandom random)
       throws InvalidAlgorithmParameterException {

       // Done before any check, so a rejected spec still clears an ECB or CBC choice left by a
       // previous init.
       wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;

       if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[52], algParamSpec, random);
       // Only CCAAlgorithmParameterSpec is accepted. Any other spec, including null, reaches the
       // else branch and throws InvalidAlgorithmParameterException.
       if(algParamSpec instanceof CCAAlgorithmParameterSpec) {
          byte type = ((CCAAlgorithmParameterSpec)algParamSpec).getHwType();

          if(type == CCAAlgorithmParameterSpec.PROTECTED) {
             hardwareKey = true;
             wrapped = false;
             label = null;
             byte tmpWrappingMode = ((CCAAlgorithmParameterSpec)algParamSpec).getTokenWrappingMode();
             // Explicit ECB or CBC wrapping needs enhanced-wrapping hardware. Without it an
             // unchecked RuntimeException is thrown, after hardwareKey, wrapped and label have
             // already been updated.
             if ((tmpWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB) || (tmpWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC)) {
                if (HardwareCapabilities.getIsEnhancedWrappingPresent() == false) {
                   RuntimeException cause = new RuntimeException(strings[11]);
                   if(null != debug) {
                      debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[52], cause);
                      debug.exit(Debug.TYPE_FINE, debugClassName, strings[52]);
                   }
                   throw cause;
                }
             }
             if (tmpWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB) {
                wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB;
                if (debug != null)
                   debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[52], strings[32]);
             } else if (tmpWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) {
                wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC;
                if (debug != null)
                   debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[52], strings[37]);
             } else {
                wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
                if (debug != null)
                   debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[52], strings[2]);
             }
          } else if(type == CCAAlgorithmParameterSpec.CKDS) {
             // CKDS keys are generated like PROTECTED ones and then wrapped under this label by
             // engineGenerateKey.
             hardwareKey = true;
             wrapped = true;
             label = ((CCAAlgorithmParameterSpec)algParamSpec).getLabel();
             byte tmpWrappingMode = ((CCAAlgorithmParameterSpec)algParamSpec).getTokenWrappingMode();
             if ((tmpWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB) || (tmpWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC)) {
                if (HardwareCapabilities.getIsEnhancedWrappingPresent() == false) {
                   RuntimeException cause = new RuntimeException(strings[11]);
                   if(null != debug) {
                      debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[52], cause);
                      debug.exit(Debug.TYPE_FINE, debugClassName, strings[52]);
                   }
                   throw cause;
                }
             }
             if (tmpWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB) {
                wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB;
                if (debug != null) {
                   String lab = strings[51];
                   // The label is added to the trace text only when non-null and non-empty. The
                   // stored label itself is not altered.
                   if ((null != label) && (!"".equals(label)))
                      lab = strings[47] + label;
                   debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[52], strings[46] + lab);
                }
             } else if (tmpWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) {
                wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC;
                if (debug != null) {
                   String lab = strings[51];
                   if ((null != label) && (!"".equals(label)))
                      lab = strings[47] + label;
                   debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[52], strings[38] + lab);
                }
             } else {
                wrappingMode = CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT;
                if (debug != null) {
                   String lab = strings[51];
                   if ((null != label) && (!"".equals(label)))
                      lab = strings[47] + label;
                   debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[52], strings[27] + lab);
                }
             }
          } else {
             // Any other hardware type selects software generation. wrappingMode stays at the
             // default set on entry.
             hardwareKey = false;
             wrapped = false;
             label = null;
             if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[52], strings[31]);
          }

          int size = ((CCAAlgorithmParameterSpec)algParamSpec).getKeySize();

          // Zero is accepted as an unspecified size, and 56 is the only explicit size allowed. For
          // example, 64 or 112 throws the unchecked InvalidParameterException, not the declared
          // InvalidAlgorithmParameterException.
          if (size != 0 && size != 56) {
             if(debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[52], strings[24]);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[52]);
             }

             throw new InvalidParameterException(strings[24]);
          }

          this.random = random;
          // Checked after the key type is chosen, because the rule depends on hardwareKey.
          if((null != this.random) && (true == hardwareKey)) {
             if(debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[52], strings[25]);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[52]);
             }
             throw new InvalidAlgorithmParameterException(strings[25]);
          }
          if (debug != null)
             debug.exit(Debug.TYPE_FINE, debugClassName, strings[52]);
          return;
       } else {
          if (debug != null)   {
             debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[52], strings[18]);
             debug.exit(Debug.TYPE_FINE, debugClassName, strings[52]);
          }

          throw new InvalidAlgorithmParameterException(strings[18]);
       }
    }


    @Override
    protected void engineInit(int keysize, java.security.SecureRandom random) {
       if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[52], new Integer(keysize), random);

       // Only 56 is accepted. The random is then handled by engineInit(SecureRandom), which
       // applies the hardware random check using whatever hardwareKey an earlier init left.
       if(keysize != 56) {
          if(debug != null) {
             debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[52], strings[24]);
             debug.exit(Debug.TYPE_FINE, debugClassName, strings[52]);
          }
          throw new InvalidParameterException(strings[24]);
       }
       engineInit(random);

       if (debug != null)
          debug.exit(Debug.TYPE_FINE, debugClassName, strings[52]);
       return;
    }


    @Override
    protected SecretKey engineGenerateKey() {
       DESKey key = null;
       if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugClassName, strings[44]);
       if (true == hardwareKey) {
          // The hardware path wraps the returned token in a DESKey of type strings[40].
          // InvalidKeyException is rethrown unchecked, because this SPI method cannot declare
          // checked exceptions.
          byte[] keyMaterial = generateKeyMaterial();
          try {
             key = new DESKey(strings[40], keyMaterial);
          } catch (InvalidKeyException e) {
             if(null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[44], e);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[44]);
             }
             throw new RuntimeException(new String(strings[10] + e.getMessage()), e);
          }

          // For CKDS, the token's encoding is passed with the label to wrapKey, and the result
          // replaces the key under type strings[43]. Any failure becomes a RuntimeException that
          // carries the cause.
          if (true == wrapped) {
             try {
                SymmetricKeyUtils symKeyUtil = new SymmetricKeyUtils();
                byte[] keyData = key.getEncoded();
                byte[] keyToken = symKeyUtil.wrapKey(label, keyData);

                key = new DESKey(strings[43], keyToken);

             } catch (Exception e) {
                if (null != debug) {
                   debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[44], e);
                   debug.exit(Debug.TYPE_FINE, debugClassName, strings[44]);
                }
                throw new RuntimeException(strings[49] + e.getMessage(), e);
             }
          }
       } else {
          // Created once and stored in the field, so later software keys reuse it. If the
          // algorithm named by strings[28] is unavailable, the default SecureRandom is used.
          if(null == random) {
             try {
                random = java.security.SecureRandom.getInstance(strings[28]);
             }
             catch(NoSuchAlgorithmException exception) {
                if (debug != null)
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[44], exception);
                random = new java.security.SecureRandom();
             }
          }
          // A DES key is 8 bytes: 56 key bits plus one parity bit per byte.
          byte[] keyBytes = new byte[8];
          try {
             // Parity is set before the weak-key test so the bytes tested are exactly the ones the
             // key will hold. The loop repeats only when DESKeySpec.isWeak reports a weak key.
             do {
                random.nextBytes(keyBytes);
                setOddParity(keyBytes,0);
             } while (javax.crypto.spec.DESKeySpec.isWeak(keyBytes,0));

             key = new DESKey(keyBytes);
          } catch (InvalidKeyException e) {
             if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[44], e);
          }
       }
       if (debug != null)
           debug.exit(Debug.TYPE_FINE, debugClassName, strings[44], key);
       return key;
    }


    /**
     * Prepares the arguments for the native CSNBKGNJ call, traces them before and after, and turns
     * a nonzero return code into JCECCARuntimeException. On success it returns keyToken.
     */
    private byte[] generateKeyMaterial(){
       HexDumpEncoder encToken = null;
       if (debug != null) {
          debug.entry(Debug.TYPE_FINE, debugClassName, strings[45]);
          encToken = new HexDumpEncoder();
       }
       HIKM hikm = new HIKM();

       // Mutable holders, so the native call can report return code, reason code and exit-data
       // length back to Java.
       hikmNativeInteger returnCode = new hikmNativeInteger(0);
       hikmNativeInteger reasonCode = new hikmNativeInteger(0);
       hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
       byte[] exitData = new byte[0];
       byte[] kekIdentifier1 = new byte[0];
       byte[] kekIdentifier2 = new byte[0];

       byte[] keyForm = null;
       byte[] keyLength = null;
       try {
          // Encoded with the charset named by strings[29]. If that charset is missing, a
          // RuntimeException is thrown.
          keyForm = new String(strings[53]).getBytes(strings[29]);
          keyLength = new String(strings[15]).getBytes(strings[29]);
       } catch (UnsupportedEncodingException uee) {
         if(null != debug) {
            debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[45], uee);
            debug.exit(Debug.TYPE_FINE, debugClassName, strings[8]);
         }
         throw new RuntimeException(strings[26]);
       }

       byte[] keyType2 = new byte[8];
       for (int i = 0 ; i < keyType2.length; i++) {
          keyType2[i] = 0;
       }

       byte[] keyType = null;
       byte[] keyToken = null;
       byte[] keyTokenOut = null;

       // With ECB or CBC wrapping, the input token is a 56-bit template built for that mode and
       // the key type is strings[41]. Otherwise it is a 64-byte zero buffer with key type
       // strings[33].
       if (wrappingMode != CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT) {
          try {
             keyType = new String(strings[41]).getBytes(strings[29]);
          } catch (UnsupportedEncodingException uee) {
             if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[45], uee);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[8]);
             }
             throw new RuntimeException(strings[26]);
          }

          keyToken = new SymmetricKeyUtils().buildKeyToken(56, wrappingMode);
          // keyTokenOut is a separate copy, so the call receives two distinct buffers.
          keyTokenOut = keyToken.clone();
       } else {
          try {
             keyType = new String(strings[33]).getBytes(strings[29]);
          } catch (UnsupportedEncodingException uee) {
             if (null != debug) {
                debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[45], uee);
                debug.exit(Debug.TYPE_FINE, debugClassName, strings[8]);
             }
             throw new RuntimeException(strings[26]);
          }
          keyToken = new byte[64];
          for (int i = 0; i < keyToken.length; i++) {
              keyToken[i] = 0;
          }
          keyTokenOut = keyToken.clone();
       }

       // encToken is created only when debug is non-null, so this dump must stay under the same
       // guard.
       if(null != debug) {
          String exitDataHex = encToken.encodeBuffer(exitData);
          String kekIdentifier1Hex = encToken.encodeBuffer(kekIdentifier1);
          String kekIdentifier2Hex = encToken.encodeBuffer(kekIdentifier2);
          String keyFormHex = encToken.encodeBuffer(keyForm);
          String keyLengthHex = encToken.encodeBuffer(keyLength);
          String keyTypeHex = encToken.encodeBuffer(keyType);
          String keyType2Hex = encToken.encodeBuffer(keyType2);
          String keyTokenHex = encToken.encodeBuffer(keyToken);
          String keyTokenOutHex = encToken.encodeBuffer(keyTokenOut);

          String message = strings[1] + returnCode.getValue() + strings[12] + reasonCode.getValue()
                           + strings[9] + exitDataLength.getValue() + strings[36] + exitDataHex
                           + strings[23] + kekIdentifier1Hex + strings[4] + kekIdentifier2Hex + strings[21] + keyFormHex
                           + strings[35] + keyLengthHex + strings[20] + keyTypeHex + strings[50] + keyType2Hex
                           + strings[14] + keyTokenHex + strings[17] + keyTokenOutHex + "\n";

          debug.text(Debug.TYPE_FINEST, debugClassName, strings[45], message);
       }

       try {
          hikm.CSNBKGNJ(returnCode, reasonCode, exitDataLength, exitData, keyForm, keyLength,
                        keyType, keyType2, kekIdentifier1, kekIdentifier2, keyToken,
                        keyTokenOut);
       } catch (IllegalArgumentException iae) {
          if(null != debug) {
             debug.exception(Debug.TYPE_PUBLIC, debugClassName, strings[45], iae);
             debug.exit(Debug.TYPE_FINE, debugClassName, strings[8]);
          }
          // An IllegalArgumentException from the native call is rethrown as a RuntimeException
          // with the original text appended, without the cause attached.
          throw new RuntimeException(strings[48] + iae);
       }

       if (null != debug)
          debug.text(Debug.TYPE_FINE, debugClassName, strings[45],
                     strings[42] + returnCode.getValue() + strings[39] + reasonCode.getValue());

       if(null != debug) {
          String exitDataHex = encToken.encodeBuffer(exitData);
          String kekIdentifier1Hex = encToken.encodeBuffer(kekIdentifier1);
          String kekIdentifier2Hex = encToken.encodeBuffer(kekIdentifier2);
          String keyTokenHex = encToken.encodeBuffer(keyToken);
          String keyTokenOutHex = encToken.encodeBuffer(keyTokenOut);
          String message = strings[7] + returnCode.getValue() + strings[12] + reasonCode.getValue()
                           + strings[9] + exitDataLength.getValue() + strings[36] + exitDataHex
                           + strings[23] + kekIdentifier1Hex + strings[4] + kekIdentifier2Hex
                           + strings[14] + keyTokenHex + strings[17] + keyTokenOutHex + "\n";
          debug.text(Debug.TYPE_FINEST, debugClassName, strings[45], message);
       }

       // Any nonzero return code fails the call. The exception carries both the return and reason
       // codes for callers to inspect.
       if (0 != returnCode.getValue()) {
          if(null != debug) {
             debug.text(Debug.TYPE_PUBLIC, debugClassName, strings[45],
                        strings[30] + returnCode.getValue() + strings[22] + reasonCode.getValue());
             debug.exit(Debug.TYPE_FINE, debugClassName, strings[45]);
          }
          throw new JCECCARuntimeException(1, strings[5],
                                           strings[6] + returnCode.getValue() + strings[3] + reasonCode.getValue(),
                                           returnCode.getValue(), reasonCode.getValue());
       }

       if (debug != null)
           debug.exit(Debug.TYPE_FINE, debugClassName, strings[45], keyToken);
       // The array returned is keyToken, the first of the two token buffers passed to the call.
       return keyToken;
    }


    /**
     * For each of the 8 bytes from offset, counts the set bits among bits 7 to 1, then clears bit
     * 0 if that count is odd or sets it if even, so every byte ends with an odd number of ones.
     * For example, 0x00 has count 0 and becomes 0x01, while 0x03 has count 1 and becomes 0x02. A
     * null key returns unchanged, and the array must hold at least offset+8 bytes.
     */
    static void setOddParity(byte[] key, int offset) {

        if(debug != null) {
           debug.entry(Debug.TYPE_FINE, debugClassName, strings[16], key, new Integer(offset));
        }

        if (key == null) {
           if (debug != null)
              debug.exit(Debug.TYPE_FINE, debugClassName, strings[13]);
           return;
        }

        for(int i = 0 ; i < 8 ; i++)  {
           int parity = 0;
           for(int j = 0 ; j < parityMask.length ; j++)  {
              if((key[i+offset] & parityMask[j]) == parityMask[j])   {
                 parity++;
              }
           }
           if(((parity)&(0x01)) ==1) {
              key[i+offset] = (byte) (key[i+offset] & 0xFE);
           } else  {
              key[i+offset] = (byte) (key[i+offset] | 0x01);
           }
        }

        if (debug != null)
           debug.exit(Debug.TYPE_FINE, debugClassName, strings[16]);
        return;
    }
}
