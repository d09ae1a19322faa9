/*
 * Holds the inputs for a password-based key derivation: the password, salt, iteration count, key
 * length and the name of the encryption function. The constructor checks them together and throws
 * IllegalArgumentException on the first rule broken; the salt and key-length limits depend on
 * which function name is given. The password and salt are copied in on construction and copied out
 * again by their getters. All trace text comes from a shared message table filled once by the
 * static initializer. When the Debug instance is non-null, each public method reports its entry
 * and exit to it.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5DerivedKeySpec implements KeySpec {
    /**
     * Private copy of the caller's array, overwritten with spaces by finalize.
     */
    private char[] password;
    private byte[] salt;
    private int iterationCount;
    private int keyLength;
    private String encryptionFunction;

    /**
     * Null when tracing is off, so every trace call is guarded by a null check.
     */
    private final static Debug debug;
    private final static String debugClass;
    private final static String[] messages;
    static
    {
        // Both calls write into one 20-slot table, and the second starts at the index the first
        // returned, so messages are read by position everywhere; index 0 names the trace class and
        // index 1 selects the Debug instance.
        String[] m   = new String[20];
        int count    = decodeStrings("", '1', 47, m, 0);
        decodeStrings("", '\u0012', 70, m, count);
        messages     = m;
        debug        = Debug.getInstance(m[1]);
        debugClass   = m[0];
    }

    /**
     * Splits the data into length-prefixed chunks (the first chunk's length
     * is given), unmasks each chunk and stores it in out starting at index.
     * Returns the index after the last stored string.
     */
    private static int decodeStrings(String data, int length, int seed, String[] out, int index) {
        if (data.isEmpty()) return index;
        int pos = 0;
        while (true) {
            // Cuts out the current chunk; pos + length past the end of data would throw
            // StringIndexOutOfBoundsException.
            char[] chars = data.substring(pos, pos + length).toCharArray();
            int i = 0;
            do {
                int mask;
                // The mask cycles with period seven over the chunk's positions; for example,
                // position 8 gives 8 % 7 = 1, so that char is XORed with seed ^ 11.
                switch (i % 7) {
                    case 0:  mask = 37;  break;
                    case 1:  mask = 11;  break;
                    case 2:  mask = 150; break;
                    case 3:  mask = 60;  break;
                    case 4:  mask = 118; break;
                    case 5:  mask = 9;   break;
                    default: mask = 168; break;
                }
                chars[i] = (char) (chars[i] ^ (seed ^ mask));
            } while (++i < chars.length);
            out[index++] = new String(chars).intern();
            pos += length;
            if (pos >= data.length()) {
                return index;
            }
            // After a chunk, the single char that follows gives the length of the next chunk, and
            // pos then steps past it.
            length = data.charAt(pos);
            pos++;
        }
    }

    /**
     * Constructs a PKCS5DerivedKeySpec.
     *
     * @param password the password(or PIN) to derive the key from
     *
     * @param salt     applied to the function along with the password to derive the key
     *
     * @param iterationCount the number of times to apply the function
     *
     * @param keyLength the length of the derived key
     *
     * @param encryptionFunction the encryption function to apply to the password.
     */

    public PKCS5DerivedKeySpec (char[] password,
                                byte[] salt,
                                int iterationCount,
                                int keyLength,
                                String encryptionFunction) {
        if (debug != null) {
            // the password itself is kept out of the trace
            Object params[] = {null, salt, new Integer(iterationCount),
                              new Integer(keyLength), encryptionFunction };
            debug.entry(Debug.TYPE_PUBLIC, debugClass, messages[14], params);
        }
        // The password is checked before anything else, so a null or empty password is reported
        // even when the other arguments are also invalid.
        if ((password==null)||(password.length==0))
        {
            if (debug != null)
               debug.text(Debug.TYPE_PUBLIC, debugClass, messages[14],
                           messages[15]);
            throw new IllegalArgumentException(messages[15]);
       }
        // Cloning keeps later changes to the caller's array from reaching this spec.
        this.password = password.clone();

         // A null or empty function name skips every other check and falls through to the final
         // else, which throws.
         if ((encryptionFunction!=null)&&(encryptionFunction.length()!=0)) {
            this.encryptionFunction = new String(encryptionFunction);
            if (salt==null) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugClass, messages[14],
                                messages[8]);
               throw new IllegalArgumentException(messages[8]);
            }
            // These three function names require a salt of exactly eight bytes; any other name
            // accepts eight or more.
            if (this.encryptionFunction.equals(messages[16])
                ||this.encryptionFunction.equals(messages[6])
                ||this.encryptionFunction.equals(messages[12])) {
                if (!(salt.length==8)){
                    if (debug != null)
                        debug.text(Debug.TYPE_PUBLIC, debugClass, messages[14],
                                    messages[2]);
                  throw new IllegalArgumentException(messages[2]);
                }
                this.salt = salt.clone();
            } else {
                if (!(salt.length>=8)){
                    if (debug != null)
                        debug.text(Debug.TYPE_PUBLIC, debugClass, messages[14],
                                    messages[10]);
                      throw new IllegalArgumentException(messages[10]);
                }
                  this.salt = salt.clone();
            }

            // A count of zero or less is rejected; there is no upper bound.
            if (iterationCount<1) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugClass, messages[14],
                                messages[7]);
              throw new IllegalArgumentException(messages[7]);
            }
            this.iterationCount = iterationCount;
            // Key-length limits are checked from narrowest to widest. For example, 18 is rejected
            // for the first two names (over 16) but accepted for the third (at most 20). The final
            // check caps every name at 29.
            if ((keyLength>16)
                  &&((this.encryptionFunction.equals(messages[16]))
                      ||(this.encryptionFunction.equals(messages[6])))) {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugClass, messages[14],
                                messages[3]+keyLength+messages[18]+this.encryptionFunction+"");
                throw new IllegalArgumentException(messages[3]+keyLength+messages[18]+this.encryptionFunction+"");
            }

             if ((keyLength>20)
                 &&(this.encryptionFunction.equals(messages[12])))
             {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugClass, messages[14],
                                messages[3]+keyLength+messages[18]+this.encryptionFunction+"");
                 throw new IllegalArgumentException(messages[3]+keyLength+messages[18]+this.encryptionFunction+"");
             }
             if (keyLength>29)
             {
                if (debug != null)
                    debug.text(Debug.TYPE_PUBLIC, debugClass, messages[14],
                                messages[3]+keyLength+messages[18]+this.encryptionFunction+"");
                throw new IllegalArgumentException(messages[3]+keyLength+messages[18]+this.encryptionFunction+"");
             }

            // Only the upper bound is checked, so zero or negative lengths are stored as given.
            this.keyLength = keyLength;
        } else {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugClass, messages[14],
                            messages[11]);
           // Reached only when the function name is null or empty.
           throw new IllegalArgumentException(messages[11]);
        }
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, debugClass, messages[14]);
    }

    /**
     * Returns the password.
     * @return the password
     */

    public final char[] getPassword() {
       if (debug != null) {
        debug.entry(Debug.TYPE_PUBLIC, debugClass, messages[17]);
        // the password itself is kept out of the trace
        debug.exit(Debug.TYPE_PUBLIC, debugClass, messages[17], (char[])null);
       }
            // Returns a fresh copy each call, so callers may clear the result without affecting
            // the stored password.
            return password.clone(); //defensive copy
    }

    /**
     * Returns the salt.
     * @return the salt
     */

    public final byte[] getSalt() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClass, messages[4]);
            // The trace receives its own copy, separate from the one returned below.
            debug.exit(Debug.TYPE_PUBLIC, debugClass, messages[4], salt.clone());
        }
            return salt.clone(); //defensive copy
    }

    /**
     * Returns the number of times to apply the encryption function
     *         to the input.
     * @return the iterationCount
     */

    public final int getIterationCount() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClass, messages[4]);
            // The trace uses the same message slot as getSalt.
            debug.exit(Debug.TYPE_PUBLIC, debugClass, messages[4], iterationCount);
        }
            return iterationCount;
    }


    /**
     * Returns the length of the key which is derived.
     * @return the key length
     */

    public final int getKeyLength() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClass, messages[5]);
            debug.exit(Debug.TYPE_PUBLIC, debugClass, messages[5], keyLength);
        }
            return keyLength;
    }

    /**
     * Always returns null.
     * @return null
     */

    public final String getAlgorithm() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClass, messages[9]);
            debug.exit(Debug.TYPE_PUBLIC, debugClass, messages[9], null);
        }
        // The algorithm is never stored, so nothing is ever returned here.
        return null;
    }


    /**
     * Returns the encryption function used to derive a key.
     * @return the encryption function
     */

    public final String getEncryptionFunction() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClass, messages[19]);
            debug.exit(Debug.TYPE_PUBLIC, debugClass, messages[19], new String(encryptionFunction));
        }
        // The function name is always non-null once construction succeeds, because the constructor
        // throws on null or empty names.
        return new String(encryptionFunction);
    }

    @Override
    protected void finalize() {
       if (debug != null) {
           debug.entry(Debug.TYPE_PUBLIC, debugClass, messages[13]);
           debug.exit(Debug.TYPE_PUBLIC, debugClass, messages[13]);
       }
       // Clears the stored password characters before dropping the reference; the salt is left as
       // it is.
       if (password!=null) {
         Arrays.fill(password, ' ');
         password = null;
       }
    }
}
