package com.ibm.crypto.hdwrCCA.provider;

/**
 * Type and usage of an EC key on the card. Type 0: the token is a label or an
 * internal token; type 2: a clear external token is kept beside the internal one.
 */
public final class ECHWKeyAttributes implements KeyHWAttributes
{
    static final byte DEFAULT_USAGE = 3;

    private final byte keyType;
    private final byte keyUsage;

    public ECHWKeyAttributes(byte keyType, byte keyUsage)
    {
        this.keyType = keyType;
        this.keyUsage = keyUsage;
    }

    @Override
    public byte getKeyType()
    {
        return keyType;
    }

    @Override
    public byte getKeyUsage()
    {
        return keyUsage;
    }
}
