/*
 * Validates an AES key and holds its raw bytes for a SymmetricCipher subclass with a fixed 16-byte
 * block. initKeyWithSpec hands the key to initKey, which checks in turn the algorithm, the format,
 * the encoded bytes and their length, then stores the bytes in keyBytes. Methods take their
 * exception messages and trace labels from the strings table built in the static initializer. That
 * initializer also sets debug and className, which every trace call needs.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class AESCipher extends SymmetricCipher {

    /**
     * AES uses a 16-byte block for every key size, so getBlockSize returns this whether a 16, 24
     * or 32 byte key was set.
     */
    private final static int blockSize = 16;  /* block size in bytes */
    /**
     * Stays null until a key passes every check in initKey, and is replaced on each later
     * successful call.
     */
    byte[] keyBytes = null;

    /**
     * A null value turns tracing off; each trace call checks it first, so the methods run the same
     * way without it.
     */
    private static Debug debug;

    private static String className;

    AESCipher() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[4]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
        }
    }

    @Override
    void initKey(Key key) throws InvalidKeyException {
          if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[7],key);

          // Checked first so that a null key gets an InvalidKeyException rather than a
          // NullPointerException from getAlgorithm below.
          if (key == null) 
             throw new InvalidKeyException(strings[13]);

            // The checks run as algorithm, then format, then encoded bytes, so the first one that
            // fails decides the message. Both string comparisons ignore case.
            if (!key.getAlgorithm().equalsIgnoreCase(strings[14])) {
                if (debug != null)
		    debug.text(Debug.TYPE_PUBLIC, className, strings[7], strings[3]);
                throw new InvalidKeyException(strings[3]);
            }

            if (!key.getFormat().equalsIgnoreCase(strings[10])) {
                if (debug != null)
		    debug.text(Debug.TYPE_PUBLIC, className, strings[7], strings[5]);
                throw new InvalidKeyException(strings[5]);
            }

        byte encoded[] = key.getEncoded();

        // getEncoded can return null for keys that do not expose raw bytes, and the length check
        // below needs a non-null array.
        if (encoded == null) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, strings[7], strings[1]);
            throw new InvalidKeyException(strings[1]);
        }
               
        // Only 128, 192 and 256-bit keys pass. For example, a 20-byte key puts its length 20 in
        // the trace text, but the thrown message leaves the length out.
        if ( (encoded.length != 16) && (encoded.length != 24) && (encoded.length != 32) ) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, strings[7], strings[9] + encoded.length);
            throw new InvalidKeyException(strings[12]);
        }
            
        // Keeps the array that getEncoded returned by reference; this class makes no copy of its
        // own.
        keyBytes = encoded;

        if (debug != null)
	    debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);	
    }

    @Override
    void initKeyWithSpec(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException {
	if (debug != null)
	    debug.entry(Debug.TYPE_PUBLIC, className, strings[7],key, params);
   
          // The parameter spec is only traced. The key is checked and stored through initKey
          // alone, so params never change the key state.
          initKey(key);

        if (debug != null)
	    debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
    }

    @Override
    int getBlockSize() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[0]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[0],blockSize);
        }
        return blockSize;
    }

    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[11]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[11],null);
        }
        // No IV is kept by this class, so callers always get null here.
        return null;
    }

    @Override 
    void encrypt(byte[] in, int inOffset, int inLen, byte[] 
                 out, int outOffset) throws IllegalBlockSizeException {
          throw new IllegalBlockSizeException(strings[8] + inLen);
    }

    @Override
    void decrypt(byte[] in, int inOffset, int inLen, byte[] 
                 out, int outOffset) throws IllegalBlockSizeException {
          throw new IllegalBlockSizeException(strings[8] + inLen);
    }


    private final static String[] strings;

    // Decodes the packed string table: each segment is preceded by its
    // length and XOR-masked with a key and a 7-byte rolling mask.
    static {
        String enc[] = new String[15];
        int n = 0;
        int[] mask = {46, 84, 186, 6, 75, 41, 100};
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = 12;
        int pos = -1;
        int xorKey = 28;
        // Limits decoding to two packed inputs. When the first runs out, the loop starts again
        // with a new packed string, a new first length and a new XOR key, and it stops after the
        // second.
        boolean secondPart = false;

        while (true) {
            if (packed.isEmpty()) break;
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            int j = 0;
            do {
                chars[j] ^= xorKey ^ mask[j % 7];
                j++;
            } while (j < chars.length);
            enc[n++] = new String(chars).intern();

            pos += segmentLength;
            // The char after each segment gives the next segment's length, and the pos++ at the
            // top of the loop skips past that char.
            if (pos < packedLength) {
                segmentLength = packed.charAt(pos);
                continue;
            }
            if (!secondPart) {
                packed = "";
                packedLength = packed.length();
                segmentLength = 11;
                pos = -1;
                xorKey = 83;
                secondPart = true;
                continue;
            }
            break;
        }

        strings = enc;

        // Runs only after strings is assigned, because both the debug name and className are read
        // from the table.
        debug = Debug.getInstance(strings[2]);
        className = strings[6];
    }
}
