/*
 * Registers a security provider whose name, description and tracer name come from a decoded string
 * table, with version 1.0. Registration runs inside a privileged action. Static accessors share
 * the tracer and class label with other classes in the package. isClassVerified reports whether a
 * class's jar passes signature verification, folding any failure into false.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AccessController;
import java.security.CodeSource;
import java.security.Provider;
import java.security.cert.X509Certificate;

public final class IBMJCA4758 extends Provider
{
    private static Debug debug;
    private static String className;
    private static String info;
    private static final String[] strings;
    /**
     * Every jar verification is passed this same signer array.
     */
    private static final X509Certificate[] trustedSigners = new X509Certificate[0];



    public IBMJCA4758()
    {
        super(strings[1], 1.0D, info);
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[1]);
        // doPrivileged runs the registration with this code's own permissions, so callers further
        // up the stack need not hold them.
        AccessController.doPrivileged(new ProviderRegistration(this));
    }

    /**
     * Returns the shared tracer, which may be null when tracing is off.
     */
    static Debug getDebug()
    {
        return debug;
    }

    static String getClassName()
    {
        return className;
    }

    static boolean isClassVerified(Class c)
    {
        CodeSource source = c.getProtectionDomain().getCodeSource();
        // A class without a code source or location gets false without any jar check being
        // attempted.
        if(source == null || source.getLocation() == null)
            return false;
        try
        {
            new JarVerifier(source.getLocation()).verify(trustedSigners);
            return true;
        }
        catch(Exception e)
        {
            // Any exception, whether from building the verifier or from verify, yields false
            // instead of propagating.
            return false;
        }
    }

    
    final static long serialVersionUID = -4754479636964973228L;

    
    // Decodes the obfuscated string table: two encoded strings, each split into
    // length-prefixed chunks, the first decoded with key 206 and the second with key 123.
    static 
    {
        // Four slots: 0 names the tracer, 1 is the provider name, 2 is its description, and 3 is
        // the class label.
        String decoded[] = new String[4];
        int offset = 0;
        String message = "";
        int length = message.length();
        char chunkLength = '\n';
        int index = -1;
        int key = 206;
        boolean lastPart = false;
        while(true)
        {
            if (message.isEmpty()) break;
            index++;
            char chunk[] = message.substring(index, index + chunkLength).toCharArray();
            int i = 0;
            do
            {
                int mask;
                switch(i % 7)
                {
                case 0:
                    mask = 102;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 90;
                    break;
                case 3:
                    mask = 130;
                    break;
                case 4:
                    mask = 136;
                    break;
                case 5:
                    mask = 31;
                    break;
                default:
                    mask = 71;
                    break;
                }
                // Same scheme with other masks; at position 0, 206 ^ 102 gives 168.
                chunk[i] = (char)(chunk[i] ^ (key ^ mask));
                i++;
            } while(i < chunk.length);

            decoded[offset++] = new String(chunk).intern();
            index += chunkLength;
            if(index < length)
            {
                chunkLength = message.charAt(index);
            } else if(!lastPart)
            {
                message = "";
                length = message.length();
                // The second part starts with a 467-character chunk and key 123.
                chunkLength = '\u01d3';
                index = -1;
                key = 123;
                lastPart = true;
            } else
            {
                break;
            }
        }
        strings = decoded;
        debug = Debug.getInstance(strings[0]);
        className = strings[3];
        info = strings[2];
    }
}
