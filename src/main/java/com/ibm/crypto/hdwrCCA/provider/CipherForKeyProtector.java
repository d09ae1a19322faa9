/*
 * Subclasses Cipher to reach its protected constructor, so the provider can wrap a given CipherSpi
 * and Provider directly instead of going through a Cipher.getInstance lookup. The static
 * initializer builds a three-entry string table and uses it to set debug and className. The
 * constructor then traces its arguments when debug is set.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

final class CipherForKeyProtector extends Cipher {
    private static Debug debug;
    private static String className;

    private final static String[] strings;

    // Decodes the packed string table: each segment is preceded by its
    // length and XOR-masked with a key and a 7-byte rolling mask.
    static {
        String enc[] = new String[3];
        int n = 0;
        int[] mask = {237, 130, 158, 234, 120, 102, 160};
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = 53;
        int pos = -1;

        while (true) {
            if (packed.isEmpty()) break;
            pos++;
            char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
            int j = 0;
            do {
                // Unlike the tables with two packed inputs, this one uses a single fixed XOR
                // constant together with the rolling mask.
                chars[j] ^= 55 ^ mask[j % 7];
                j++;
            } while (j < chars.length);
            enc[n++] = new String(chars).intern();

            pos += segmentLength;
            if (pos < packedLength) {
                // The char read here is the length of the next segment, and the pos++ at the top
                // of the loop skips it.
                segmentLength = packed.charAt(pos);
                continue;
            }
            break;
        }

        strings = enc;
        debug = Debug.getInstance(strings[1]);
        className = strings[0];
    }


    protected CipherForKeyProtector(CipherSpi cipherSpi, Provider provider,
    		            String transformation) {
        // super must run first, so tracing only happens once the Cipher is fully built.
        super(cipherSpi, provider, transformation);
	if (debug != null) {
	    // The three arguments go into one array so the entry trace gets them as a single argument.
	    Object[] objs = { cipherSpi, provider, transformation };
	    debug.entry(Debug.TYPE_PUBLIC, className, strings[2], objs);
	    debug.exit(Debug.TYPE_PUBLIC, className, strings[2]);
	}
    }
}
