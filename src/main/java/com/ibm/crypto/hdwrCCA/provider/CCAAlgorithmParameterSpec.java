package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;

/**
 * This class specifies the key size, hardware type, label, token wrapping mode
 * and OAEP parameters used for keys in the HdwrCCA provider.
 */
public class CCAAlgorithmParameterSpec implements AlgorithmParameterSpec {
    private static Debug debug = null;
    private static String debugClassName = null;
    public static final byte CKDS = 0;

    public static final byte PROTECTED = 1;

    public static final byte CLEAR = 2;

    public static final byte WRAPPING_MODE_DEFAULT = 10;

    public static final byte WRAPPING_MODE_ECB = 11;

    public static final byte WRAPPING_MODE_CBC = 12;

    private int keySize = 0;

    private byte hwType = PROTECTED;

    private String label = null;

    private OAEPParameterSpec oaepParameterSpec = null;

    private byte tokenWrappingMode = WRAPPING_MODE_DEFAULT;

    private static final String[] strings;

    // Decodes the string table chunk by chunk and sets up tracing.
    static {
        String[] decoded = new String[31];
        int count = 0;
        String[] encoded = { "", "" };
        int[] firstLengths = { '\u0003', '\u0014' };
        int[] keys = { 111, 126 };
        int[] mask = { 86, 222, 242, 173, 152, 169, 217 };
        for (int part = 0; part < encoded.length; part++) {
            String source = encoded[part];
            int length = source.length();
            int chunkLength = firstLengths[part];
            int pos = -1;
            while (true) {
                if (source.isEmpty()) break;
                pos++;
                char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
                int j = 0;
                do {
                    chars[j] = (char) (chars[j] ^ (keys[part] ^ mask[j % 7]));
                    j++;
                } while (j < chars.length);
                decoded[count++] = new String(chars).intern();
                pos += chunkLength;
                if (pos >= length) {
                    break;
                }
                // the next chunk's length is stored in front of it
                chunkLength = source.charAt(pos);
            }
        }
        strings = decoded;
        debug = Debug.getInstance(strings[20]);
        debugClassName = strings[3];
    }

    /**
     * Public default constructor
     */
    public CCAAlgorithmParameterSpec() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[4]);
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[4]);
        }
    }

    /**
     * Initializes the CCAAlgorithmParameterSpec object.
     * 
     * @param keySize size of key
     */
    public CCAAlgorithmParameterSpec(int keySize) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[4], new Integer(keySize));
        }

        try {
            setKeySize(keySize);

            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[4]);
            }
        } catch (InvalidParameterException e) {
            throw wrapException(e);
        }
    }

    /**
     * Initializes the CCAAlgorithmParameterSpec object.
     * 
     * @param hwType type of hardware
     */
    public CCAAlgorithmParameterSpec(byte hwType) {
        if (debug != null) {
            String strtype = null;

            if (CLEAR == hwType) {
                strtype = strings[15];
            } else if (PROTECTED == hwType) {
                strtype = strings[24];
            } else if (CKDS == hwType) {
                strtype = strings[18];
            } else {
                strtype = strings[11];
            }

            debug
                    .entry(Debug.TYPE_PUBLIC, debugClassName, strings[4],
                            strings[14] + hwType + strtype);
        }

        try {
            setHwType(hwType);

            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugClassName,
                        strings[4]);
            }
        } catch (InvalidParameterException e) {
            throw wrapException(e);
        }
    }

    /**
     * Initializes the CCAAlgorithmParameterSpec object.
     * 
     * @param keySize size of key
     * 
     * @param hwType type of hardware
     */
    public CCAAlgorithmParameterSpec(int keySize, byte hwType) {
        if (debug != null) {
            String strtype = null;

            if (CLEAR == hwType) {
                strtype = strings[16];
            } else if (PROTECTED == hwType) {
                strtype = strings[26];
            } else if (CKDS == hwType) {
                strtype = strings[13];
            } else {
                strtype = strings[9] + hwType;
            }

            debug
                    .entry(Debug.TYPE_PUBLIC, debugClassName, strings[4],
                                    new Object[] { new Integer(keySize), strings[14] + hwType + strtype });
        }

        try {
            setKeySize(keySize);
            setHwType(hwType);

            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugClassName,
                        strings[4]);
            }
        } catch (InvalidParameterException e) {
            throw wrapException(e);
        }
    }

    /**
     * Initializes the CCAAlgorithmParameterSpec object.
     * 
     * @param keySize size of key
     * 
     * @param hwType type of hardware
     * 
     * @param label label for key
     */
    public CCAAlgorithmParameterSpec(int keySize, byte hwType,
            String label) {
        if (debug != null) {
            String strtype = null;

            if (CLEAR == hwType) {
                strtype = strings[16];
            } else if (PROTECTED == hwType) {
                strtype = strings[26];
            } else if (CKDS == hwType) {
                strtype = strings[13];
            } else {
                strtype = strings[9] + hwType;
            }

            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[4],
                            new Object[] { new Integer(keySize), strings[14] + hwType + strtype, label });
        }

        try {
            setKeySize(keySize);
            setHwType(hwType);
            setLabel(label);

            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugClassName,
                        strings[4]);
            }
        } catch (InvalidParameterException e) {
            throw wrapException(e);
        }
    }

    /**
     * Initializes the CCAAlgorithmParameterSpec object.
     * 
     * @param hwType type of hardware
     * 
     * @param label label for key
     */
    public CCAAlgorithmParameterSpec(byte hwType, String label) {
        if (debug != null) {
            String strtype = null;

            if (CLEAR == hwType) {
                strtype = strings[16];
            } else if (PROTECTED == hwType) {
                strtype = strings[26];
            } else if (CKDS == hwType) {
                strtype = strings[13];
            } else {
                strtype = strings[9] + hwType;
            }

            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[4],
                            new Object[] { strings[14] + hwType + strtype, label });
        }

        try {
            setHwType(hwType);
            setLabel(label);

            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugClassName,
                        strings[4]);
            }
        } catch (InvalidParameterException e) {
            throw wrapException(e);
        }
    }

    /**
     * Initializes the CCAAlgorithmParameterSpec object.
     * 
     * @param keySize size of key
     * 
     * @param hwType type of hardware
     * 
     * @param label label for key
     * 
     * @param tokenWrappingMode wrapping mode
     */
    public CCAAlgorithmParameterSpec(int keySize, byte hwType,
            String label, byte tokenWrappingMode) {
        if (debug != null) {
            String strtype = null;
            String wrappingMode = null;

            if (CLEAR == hwType) {
                strtype = strings[16];
            } else if (PROTECTED == hwType) {
                strtype = strings[26];
            } else if (CKDS == hwType) {
                strtype = strings[13];
            } else {
                strtype = strings[9] + hwType;
            }

            if (WRAPPING_MODE_DEFAULT == tokenWrappingMode) {
                wrappingMode = strings[5];
            } else if (WRAPPING_MODE_CBC == tokenWrappingMode) {
                wrappingMode = strings[2];
            } else if (WRAPPING_MODE_ECB == tokenWrappingMode) {
                wrappingMode = strings[28];
            } else {
                wrappingMode = strings[9] + tokenWrappingMode;
            }

            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[4],
                            new Object[] { new Integer(keySize), strings[14] + hwType + strings[0] + strtype, strings[25] + tokenWrappingMode + strings[0] + wrappingMode,
                            label });
        }

        try {
            setKeySize(keySize);
            setLabel(label);
            setHwType(hwType);
            setTokenWrappingMode(tokenWrappingMode);

            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugClassName,
                        strings[4]);
            }
        } catch (InvalidParameterException e) {
            throw wrapException(e);
        }
    }

    /**
     * Returns size of key.
     * 
     * @return key size
     */
    public int getKeySize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[10]);
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[10], new Integer(
                    this.keySize));
        }

        return this.keySize;
    }

    /**
     * Sets size of key.
     * 
     * @param keySize size of key
     */
    public void setKeySize(int keySize) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[27],
                    Integer.valueOf(keySize));
            debug.exit(Debug.TYPE_PUBLIC, debugClassName,
                    strings[27]);
        }

        this.keySize = keySize;
    }

    /**
     * Returns containment of key.
     * 
     * @return Containment of key
     */
    public byte getHwType() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[21]);

            String strtype = null;

            if (CLEAR == this.hwType) {
                strtype = strings[16];
            } else if (PROTECTED == this.hwType) {
                strtype = strings[26];
            } else if (CKDS == this.hwType) {
                strtype = strings[13];
            }

            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[21],
                    this.hwType + strings[0] + strtype);
        }

        return this.hwType;
    }

    /**
     * Sets containment of key.
     * 
     * @param hwType containment of key
     */
    public void setHwType(byte hwType) {
        if (debug != null) {
            String hwTypeString = null;

            if (hwType == CCAAlgorithmParameterSpec.CLEAR) {
                hwTypeString = strings[16];
            } else if (hwType == CCAAlgorithmParameterSpec.PROTECTED) {
                hwTypeString = strings[26];
            } else if (hwType == CCAAlgorithmParameterSpec.CKDS) {
                hwTypeString = strings[13];
            } else {
                hwTypeString = strings[7];
            }

            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[22], hwTypeString);
        }

        try {
            if ((hwType == CCAAlgorithmParameterSpec.PROTECTED) || (hwType == CCAAlgorithmParameterSpec.CKDS) || (hwType == CCAAlgorithmParameterSpec.CLEAR)) {
                this.hwType = hwType;

                if (debug != null) {
                    debug.exit(Debug.TYPE_PUBLIC, debugClassName,
                            strings[22]);
                }
            } else {
                InvalidParameterException e = new InvalidParameterException(
                    strings[12]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName,
                            strings[22], e);
                }

                throw e;
            }
        } catch (InvalidParameterException e) {
            throw wrapException(e);
        }
    }

    /**
     * Return label for key.
     * 
     * @return String label
     */
    public String getLabel() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[6]);
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[6], this.label + "");
        }

        return this.label;
    }

    /**
     * Sets label for key.
     * 
     * @param label label for key
     */
    public void setLabel(String label) {
        try {
            if (debug != null) {
                debug
                        .entry(Debug.TYPE_PUBLIC, debugClassName, strings[30],
                                label);
            }

            if ((null == label) || ("".equals(label))) {
                // do nothing
            } else if (label.length() > 64) {
                InvalidParameterException e = new InvalidParameterException(
                    strings[19]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName,
                            strings[30], e);
                }

                throw e;
            }

            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugClassName,
                        strings[30]);
            }

            this.label = label;
        } catch (InvalidParameterException e) {
            throw wrapException(e);
        }
    }

    /**
     * returns key wrapping mode
     * 
     * @return byte wrapping mode value
     */
    public byte getTokenWrappingMode() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[8]);

            String wrappingMode = null;

            if (this.tokenWrappingMode == WRAPPING_MODE_DEFAULT) {
                wrappingMode = strings[5];
            } else if (this.tokenWrappingMode == WRAPPING_MODE_CBC) {
                wrappingMode = strings[2];
            } else if (this.tokenWrappingMode == WRAPPING_MODE_ECB) {
                wrappingMode = strings[28];
            }

            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[8],
                    tokenWrappingMode + strings[0] + wrappingMode);
        }

        return this.tokenWrappingMode;
    }

    /**
     * sets key wrapping mode for HSM
     * 
     * @param tokenWrappingMode wrapping mode
     */
    public void setTokenWrappingMode(byte tokenWrappingMode)
            throws InvalidParameterException {
        if (debug != null) {
            String wrappingMode = null;

            if (tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_DEFAULT) {
                wrappingMode = strings[5];
            } else if (tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_CBC) {
                wrappingMode = strings[2];
            } else if (tokenWrappingMode == CCAAlgorithmParameterSpec.WRAPPING_MODE_ECB) {
                wrappingMode = strings[28];
            } else {
                wrappingMode = strings[7];
            }

            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[23], wrappingMode);
        }

        try {
            if (tokenWrappingMode == WRAPPING_MODE_DEFAULT) {
                this.tokenWrappingMode = WRAPPING_MODE_DEFAULT;
            } else if (tokenWrappingMode == WRAPPING_MODE_CBC) {
                this.tokenWrappingMode = WRAPPING_MODE_CBC;
            } else if (tokenWrappingMode == WRAPPING_MODE_ECB) {
                this.tokenWrappingMode = WRAPPING_MODE_ECB;
            } else {
                InvalidParameterException e = new InvalidParameterException(
                    strings[1]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClassName,
                            strings[23], e);
                }

                throw e;
            }

            if (debug != null) {
                debug.exit(Debug.TYPE_PUBLIC, debugClassName,
                        strings[23]);
            }
        } catch (InvalidParameterException e) {
            throw wrapException(e);
        }
    }

    public void setOAEPParameterSpec(OAEPParameterSpec parameterSpec) {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[29]);
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[29],
               parameterSpec);
        }

        this.oaepParameterSpec = parameterSpec;
    }

    public OAEPParameterSpec getOAEPParameterSpec() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClassName, strings[17]);
            debug.exit(Debug.TYPE_PUBLIC, debugClassName, strings[17],
               oaepParameterSpec);
        }

        return oaepParameterSpec;
    }

    private static InvalidParameterException wrapException(InvalidParameterException e) {
        return e;
    }
}
