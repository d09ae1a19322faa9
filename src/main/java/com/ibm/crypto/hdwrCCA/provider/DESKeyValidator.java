/*
 * Checks that a key is usable and keeps its raw bytes. The single-argument checkKey requires a
 * non-null key whose algorithm matches either of two names from the message table and whose format
 * matches a third. It then requires an encoded form of exactly 24 bytes and stores it in the
 * inherited keyBytes field. The two-argument form only delegates to it. A static initializer fills
 * the message table that supplies these names, error texts and trace labels, and looks up an
 * optional tracer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

class DESKeyValidator
    extends KeyValidator
    implements DESConstants
{

    /**
     * Tracer shared by all instances; every trace call is guarded, so a null value turns tracing
     * off.
     */
    private static Debug debug;


    private static String className;


    /**
     * Filled by the static initializer: entry 8 labels both checkKey traces, 4 is the class label,
     * 9 names the tracer, 10 and 11 are the accepted algorithm names, 6 is the required format,
     * and 0 to 3 and 7 are exception texts.
     */
    private static final String[] messages;



    DESKeyValidator()
    {
        if ( debug != null )
        {
            // Entry and exit are logged back to back because the constructor does no other work.
            debug.entry(Debug.TYPE_PUBLIC, className, messages[5]);
            debug.exit(Debug.TYPE_PUBLIC, className, messages[5]);
        }
    }


    @Override
    void checkKey(Key key)
        throws InvalidKeyException
    {
        if ( debug != null )
            debug.entry(Debug.TYPE_PUBLIC, className, messages[8], key);
        if ( key == null )
            throw new InvalidKeyException(messages[2]);
        // The comparison ignores case, and a key matching either entry 10 or entry 11 passes.
        if ( !key.getAlgorithm().equalsIgnoreCase(messages[11]) && !key.getAlgorithm().equalsIgnoreCase(messages[10]) )
        {
            if ( debug != null )
                debug.text(Debug.TYPE_PUBLIC, className, messages[8], messages[1]);
            throw new InvalidKeyException(messages[1]);
        }
        if ( !key.getFormat().equalsIgnoreCase(messages[6]) )
        {
            if ( debug != null )
                debug.text(Debug.TYPE_PUBLIC, className, messages[8], messages[7]);
            throw new InvalidKeyException(messages[7]);
        }
        // A key may have no encoding, in which case getEncoded returns null, which is checked
        // next.
        byte inputKey[] = key.getEncoded();
        if ( null == inputKey )
        {
            if ( debug != null )
                debug.text(Debug.TYPE_PUBLIC, className, messages[8], messages[0]);
            throw new InvalidKeyException(messages[0]);
        }
        // 24 bytes is three 8-byte DES key lengths, so a 16-byte or 8-byte key is rejected here.
        if ( inputKey.length != 24 )
        {
            if ( debug != null )
                debug.text(Debug.TYPE_PUBLIC, className, messages[8], messages[3]);
            throw new InvalidKeyException(messages[3]);
        }
        else
        {
            // Only a key that passes every check reaches keyBytes, so a failed call leaves any
            // earlier value in place.
            keyBytes = inputKey;
            if ( debug != null )
                debug.exit(Debug.TYPE_PUBLIC, className, messages[8]);
            return;
        }
    }

    @Override
    void checkKey(Key key, AlgorithmParameterSpec paramSpec)
        throws InvalidKeyException
    {
        if ( debug != null )
            debug.entry(Debug.TYPE_PUBLIC, className, messages[8], key, paramSpec);
        // The parameter spec is never examined, so validation rests entirely on the key.
        checkKey(key);
        if ( debug != null )
            debug.exit(Debug.TYPE_PUBLIC, className, messages[8]);
    }

    // Decodes the obfuscated string table: two encoded strings, each split into
    // length-prefixed chunks, the first decoded with key 171 and the second with key 10.
    static 
    {
        String decoded[] = new String[12];
        int offset = 0;
        String message = "";
        int length = message.length();
        char chunkLength = 17;
        int index = -1;
        int key = 171;
        boolean lastPart = false;
        while ( true )
        {
            if (message.isEmpty()) break;
            index++;
            // Because index is incremented first, the first chunk starts at 0 and each later chunk
            // starts just past its length character.
            char chunk[] = message.substring(index, index + chunkLength).toCharArray();
            int i = 0;
            do
            {
                int mask;
                switch ( i % 7 )
                {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 35;
                    break;
                case 2:
                    mask = 119;
                    break;
                case 3:
                    mask = 68;
                    break;
                case 4:
                    mask = 47;
                    break;
                case 5:
                    mask = 158;
                    break;
                default:
                    mask = 162;
                    break;
                }
                // Each character is XORed with the key combined with a mask that cycles every 7
                // positions; at position 0, 171 ^ 121 gives 210.
                chunk[i] = (char)(chunk[i] ^ (key ^ mask));
                i++;
            }
            while ( i < chunk.length );

            decoded[offset++] = new String(chunk).intern();
            index += chunkLength;
            if ( index < length )
            {
                // The character after a chunk gives the length of the next chunk.
                chunkLength = message.charAt(index);
            }
            else if ( !lastPart )
            {
                message = "";
                length = message.length();
                // The second part starts with a 9-character chunk and key 10.
                chunkLength = '\t';
                index = -1;
                key = 10;
                lastPart = true;
            }
            else
            {
                break;
            }
        }
        messages = decoded;
        // Only entries 9 and 4 are needed at class load; the rest are read later by checkKey.
        debug = Debug.getInstance(messages[9]);
        className = messages[4];
    }
}
