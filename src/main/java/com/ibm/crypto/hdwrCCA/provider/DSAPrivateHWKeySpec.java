/*
 * Holds a copy of a card token for a DSA private key, kept in label, together with its DSA
 * parameters. It builds DSAKeyHWAttributes from the given key type, with usage fixed at 3.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.DSAParameterSpec;
import java.security.spec.KeySpec;

public class DSAPrivateHWKeySpec implements KeySpec
{
    private final byte[] label;
    private final DSAParameterSpec params;
    private final DSAKeyHWAttributes attributes;

    public DSAPrivateHWKeySpec(byte[] token, DSAParameterSpec params, byte keyType)
    {
        this.label = token.clone();
        this.params = params;
        this.attributes = new DSAKeyHWAttributes(keyType, (byte) 3);
    }

    public byte[] getLabel()
    {
        // Returns a copy, so callers cannot change the stored bytes.
        return label.clone();
    }

    public DSAParameterSpec getDSAParamSpec()
    {
        return params;
    }

    public DSAKeyHWAttributes getAttributes()
    {
        return attributes;
    }
}
