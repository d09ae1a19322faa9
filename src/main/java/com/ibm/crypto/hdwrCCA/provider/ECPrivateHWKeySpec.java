/*
 * Holds an elliptic-curve private key as an opaque hardware key token, together with its curve
 * parameters and an ECHWKeyAttributes built from a key type and key usage. The four-argument
 * constructor checks every input, copies the token and derives the attributes; the three-argument
 * one just supplies a default usage. Getters hand the values back. A static initializer fills a
 * shared message table first, which supplies the exception texts, trace labels, the Debug channel
 * name and the class name. Tracing through Debug runs only when Debug.getInstance returned a
 * non-null object.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.ECParameterSpec;
import java.security.spec.KeySpec;

public class ECPrivateHWKeySpec
implements KeySpec {
    /**
     * Static, so shared by all instances; assigned only at the end of the static initializer.
     */
    private static String className;
    private byte[] token = null;
    private ECParameterSpec params = null;
    private ECHWKeyAttributes attributes = null;
    private static Debug debug;
    /**
     * Read by fixed index: 10 labels the constructor in traces, 3, 5 and 1 label the getters, and
     * 0, 4, 6, 8 and 9 give the exception texts.
     */
    private static final String[] messages;

    public ECPrivateHWKeySpec(byte[] token, ECParameterSpec params, byte keyType) {
        // The default usage goes through the same keyUsage check as a caller-supplied value.
        this(token, params, keyType, ECHWKeyAttributes.DEFAULT_USAGE);
    }

    public ECPrivateHWKeySpec(byte[] token, ECParameterSpec params, byte keyType, byte keyUsage) {
        // Each failing check records the exception and then the exit before throwing, so every
        // entry gets exactly one matching exit.
        if (debug != null) {
            Object[] arguments = new Object[]{token, params, new Byte(keyType), new Byte(keyUsage)};
            debug.entry(Debug.TYPE_PUBLIC, className, messages[10], arguments);
        }
        // Checks run in a fixed order, so a call where both token and params are null reports the
        // token message.
        if (token == null) {
            NullPointerException nullPointerException = new NullPointerException(messages[6]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, messages[10], nullPointerException);
                debug.exit(Debug.TYPE_PUBLIC, className, messages[10]);
            }
            throw nullPointerException;
        }
        if (params == null) {
            NullPointerException nullPointerException = new NullPointerException(messages[4]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, messages[10], nullPointerException);
                debug.exit(Debug.TYPE_PUBLIC, className, messages[10]);
            }
            throw nullPointerException;
        }
        if (!(keyType == 0 || keyType == 2)) {
            IllegalArgumentException illegalArgumentException = new IllegalArgumentException(messages[8]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, messages[10], illegalArgumentException);
                debug.exit(Debug.TYPE_PUBLIC, className, messages[10]);
            }
            throw illegalArgumentException;
        }
        if (!(keyUsage == 3 || keyUsage == 4)) {
            IllegalArgumentException illegalArgumentException = new IllegalArgumentException(messages[0]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, messages[10], illegalArgumentException);
                debug.exit(Debug.TYPE_PUBLIC, className, messages[10]);
            }
            throw illegalArgumentException;
        }
        // The length limit applies only to key type 0: a 65-byte token is rejected with type 0 but
        // accepted with type 2.
        if (keyType == 0 && token.length > 64) {
            IllegalArgumentException illegalArgumentException = new IllegalArgumentException(messages[9]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, messages[10], illegalArgumentException);
                debug.exit(Debug.TYPE_PUBLIC, className, messages[10]);
            }
            throw illegalArgumentException;
        }
        // Copying the array means later changes to the caller's array cannot alter the stored
        // token.
        this.token = token.clone();
        this.params = params;
        this.attributes = new ECHWKeyAttributes(keyType, keyUsage);
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, messages[10]);
        }
    }

    public byte[] getToken() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, messages[3]);
            debug.exit(Debug.TYPE_PUBLIC, className, messages[3], this.token);
        }
        // Returns a copy each time, so callers cannot change the stored token through the result.
        return this.token != null ? this.token.clone() : null;
    }

    public ECHWKeyAttributes getAttributes() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, messages[5]);
            debug.exit(Debug.TYPE_PUBLIC, className, messages[5], this.attributes);
        }
        // Returns the stored object itself, not a copy.
        return this.attributes;
    }

    public ECParameterSpec getParams() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, messages[1]);
            debug.exit(Debug.TYPE_PUBLIC, className, messages[1], this.params);
        }
        return this.params;
    }

    static {
        // Decodes the length-prefixed, XOR-masked message table in two parts.
        String[] stringArray = new String[11];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The first chunk length is fixed here; every later length is read from the encoded
        // character just after the previous chunk.
        char chunkLength = '\u001e';
        int position = -1;
        int key = 123;
        boolean secondPart = false;
        while (true) {
            if (encoded.isEmpty()) break;
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask depends only on the character's position within its chunk and repeats
                // every seven characters.
                switch (index % 7) {
                    case 0: {
                        mask = 199;
                        break;
                    }
                    case 1: {
                        mask = 21;
                        break;
                    }
                    case 2: {
                        mask = 178;
                        break;
                    }
                    case 3: {
                        mask = 88;
                        break;
                    }
                    case 4: {
                        mask = 35;
                        break;
                    }
                    case 5: {
                        mask = 126;
                        break;
                    }
                    default: {
                        mask = 168;
                    }
                }
                // Each character is XORed with key ^ mask, so the same chunk yields different text
                // under the two keys.
                chars[index] = (char)(chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            stringArray[count++] = new String(chars).intern();
            // Moves position onto the length character of the next chunk, which the next pass
            // skips by incrementing position.
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // The second part restarts the scan with its own key and first chunk length, and keeps
            // filling stringArray from the current count.
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = 'G';
            position = -1;
            key = 249;
            secondPart = true;
        }
        messages = stringArray;
        // The table must be complete before this point, since the channel name and the class name
        // both come from it.
        debug = Debug.getInstance(messages[2]);
        className = messages[7];
    }
}
