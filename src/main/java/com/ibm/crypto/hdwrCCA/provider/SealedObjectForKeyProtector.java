package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SealedObject;

final class SealedObjectForKeyProtector extends SealedObject {
    static final long serialVersionUID = -2260082526561564432L;

    private static Debug debug;
    private static String className;
    
    private static final String[] strings;
    static {
        // Decodes the encrypted string table: two blocks of length-prefixed segments.
        String[] table = new String[7];
        int count = 0;
        String data = "";
        int length = data.length();
        int segmentLength = '\n';
        int index = -1;
        int key = 141;
        boolean secondBlock = false;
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
            segmentLength = '\u0003';
            index = -1;
            key = 246;
            secondBlock = true;
        }
        strings = table;
        debug = Debug.getInstance(SealedObjectForKeyProtector.strings[6]);
        SealedObjectForKeyProtector.className = SealedObjectForKeyProtector.strings[3];
    }

    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 60;
                    break;
                case 2:
                    mask = 3;
                    break;
                case 3:
                    mask = 26;
                    break;
                case 4:
                    mask = 226;
                    break;
                case 5:
                    mask = 250;
                    break;
                default:
                    mask = 228;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        } while (++i < chars.length);
        return new String(chars).intern();
    }
    
    SealedObjectForKeyProtector(Serializable obj, Cipher c) throws IOException, IllegalBlockSizeException {
        super(obj, c);
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, SealedObjectForKeyProtector.className, SealedObjectForKeyProtector.strings[2], obj, c);
            debug.exit(Debug.TYPE_PUBLIC, SealedObjectForKeyProtector.className, SealedObjectForKeyProtector.strings[2]);
        }
    }
    
    SealedObjectForKeyProtector(SealedObject object) {
        super(object);
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, SealedObjectForKeyProtector.className, SealedObjectForKeyProtector.strings[2], object);
            debug.exit(Debug.TYPE_PUBLIC, SealedObjectForKeyProtector.className, SealedObjectForKeyProtector.strings[2]);
        }
    }
    
    AlgorithmParameters getParameters() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, SealedObjectForKeyProtector.className, SealedObjectForKeyProtector.strings[1]);
        }
        AlgorithmParameters algorithmParameters = null;
        if (encodedParams != null) {
            try {
                try {
                    algorithmParameters = AlgorithmParameters.getInstance(SealedObjectForKeyProtector.strings[5], SealedObjectForKeyProtector.strings[4]);
                }
                catch (NoSuchProviderException e) {
                    algorithmParameters = AlgorithmParameters.getInstance(SealedObjectForKeyProtector.strings[5], SealedObjectForKeyProtector.strings[0]);
                }
                algorithmParameters.init(encodedParams);
            }
            catch (NoSuchProviderException e) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, SealedObjectForKeyProtector.className, SealedObjectForKeyProtector.strings[1], e);
                }
            }
            catch (NoSuchAlgorithmException e) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, SealedObjectForKeyProtector.className, SealedObjectForKeyProtector.strings[1], e);
                }
            }
            catch (IOException e) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, SealedObjectForKeyProtector.className, SealedObjectForKeyProtector.strings[1], e);
                }
            }
        }
        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, SealedObjectForKeyProtector.className, SealedObjectForKeyProtector.strings[1], algorithmParameters);
        }
        return algorithmParameters;
    }

}
