/*
 * Wraps a value sealed with a cipher so it can be stored, and recovers the cipher parameters that
 * were saved when it was sealed. The static initializer fills the string table first, then takes
 * the algorithm name, trace handle, class name and provider from it. Both constructors defer to
 * SealedObject and only add entry/exit tracing. getParameters turns the stored encoded parameters
 * back into an AlgorithmParameters object built on a PBES2 (HmacSHA1, AES-128) implementation.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SealedObject;


final  class SealedObjectForKeyProtectorS2 extends SealedObject {
    private static Debug debug = null;
    private static String className = null;
    /**
     * Looked up by name once at class load; Security.getProvider gives null if no provider with
     * that name is installed.
     */
    private static Provider prod = null;
    private final static String pbeAlgo;

    /**
     * Filled once by the static initializer; slots are used as method names for tracing (0, 6),
     * the trace component (1), the algorithm (2), the class name (3), a trace message (4) and the
     * provider name (5).
     */
    private static final String[] strings;
    static {
        // Decodes the encrypted string table: two blocks of length-prefixed segments.
        String[] table = new String[7];
        int count = 0;
        String data = "";
        int length = data.length();
        int segmentLength = '\r';
        int index = -1;
        int key = 215;
        boolean secondBlock = false;
        // Each segment's length is the character just before it: with a first length of 13, the
        // substring is 0..12, index moves to 13, and the character at 13 gives the next length.
        // After the first block ends, the second block is read with its own first length and key.
        while (true) {
            if (data.isEmpty()) break;
            index++;
            table[count++] = decode(data.substring(index, index + segmentLength), key);
            index += segmentLength;
            if (index < length) {
                segmentLength = data.charAt(index);
                continue;
            }
            if (secondBlock) {
                break;
            }
            data = "";
            length = data.length();
            segmentLength = '\t';
            index = -1;
            key = 159;
            secondBlock = true;
        }
        // Must come before the lines below, which all read from the table.
        strings = table;
        pbeAlgo = SealedObjectForKeyProtectorS2.strings[2];
        debug = Debug.getInstance(SealedObjectForKeyProtectorS2.strings[1]);
        SealedObjectForKeyProtectorS2.className = SealedObjectForKeyProtectorS2.strings[3];
        SealedObjectForKeyProtectorS2.prod = Security.getProvider(SealedObjectForKeyProtectorS2.strings[5]);
    }

    /**
     * XORs each character with key ^ mask, where the mask cycles over seven values by position:
     * with key 215, position 8 gives 8 % 7 = 1, mask 239, so the XOR value is 56. Interning lets
     * equal results share one instance.
     */
    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 53;
                    break;
                case 1:
                    mask = 239;
                    break;
                case 2:
                    mask = 151;
                    break;
                case 3:
                    mask = 104;
                    break;
                case 4:
                    mask = 225;
                    break;
                case 5:
                    mask = 151;
                    break;
                default:
                    mask = 204;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        } while (++i < chars.length);
        return new String(chars).intern();
    }
    
    /**
     * SealedObject serializes obj and encrypts it with c and keeps c's encoded parameters, so c
     * must already be set up for encryption.
     */
    protected SealedObjectForKeyProtectorS2(Serializable obj, Cipher c) throws IOException, IllegalBlockSizeException {
        super(obj, c);
        if (debug != null) {
            debug.entry(16384L, SealedObjectForKeyProtectorS2.className, SealedObjectForKeyProtectorS2.strings[6], obj, c);
            debug.exit(16384L, SealedObjectForKeyProtectorS2.className, SealedObjectForKeyProtectorS2.strings[6]);
        }
    }
    
    /**
     * Copies the sealed content and parameters of an existing SealedObject, so getParameters from
     * this class can be used on it.
     */
    protected SealedObjectForKeyProtectorS2(SealedObject object) {
        super(object);
        if (debug != null) {
            debug.entry(16384L, SealedObjectForKeyProtectorS2.className, SealedObjectForKeyProtectorS2.strings[6], object);
            debug.exit(16384L, SealedObjectForKeyProtectorS2.className, SealedObjectForKeyProtectorS2.strings[6]);
        }
    }
    
    /**
     * Gives null when nothing was stored; any algorithm or parsing exception is only traced, not
     * thrown.
     */
    protected AlgorithmParameters getParameters() {
        if (debug != null) {
            debug.entry(16384L, SealedObjectForKeyProtectorS2.className, SealedObjectForKeyProtectorS2.strings[0]);
            if (encodedParams == null) {
                debug.text(16384L, SealedObjectForKeyProtectorS2.className, SealedObjectForKeyProtectorS2.strings[0], SealedObjectForKeyProtectorS2.strings[4]);
            }
        }
        AlgorithmParameters algorithmParameters = null;
        if (encodedParams != null) {
            try {
                // The parameter object is bound to the provider and algorithm name looked up at
                // class load; init then parses the bytes saved at sealing time.
                algorithmParameters = new ProviderParameters(new PBES2Parameters.HmacSHA1AndAES_128(), SealedObjectForKeyProtectorS2.prod, SealedObjectForKeyProtectorS2.pbeAlgo);
                algorithmParameters.init(encodedParams);
            }
            catch (NoSuchAlgorithmException e) {
                if (debug != null) {
                    debug.exception(16384L, SealedObjectForKeyProtectorS2.className, SealedObjectForKeyProtectorS2.strings[0], e);
                }
            }
            catch (IOException e) {
                if (debug != null) {
                    debug.exception(16384L, SealedObjectForKeyProtectorS2.className, SealedObjectForKeyProtectorS2.strings[0], e);
                }
            }
        }
        if (debug != null) {
            debug.exit(16384L, SealedObjectForKeyProtectorS2.className, SealedObjectForKeyProtectorS2.strings[0], algorithmParameters);
        }
        return algorithmParameters;
    }
    
}
