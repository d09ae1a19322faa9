package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

// The bytes of a DESede key as the card hands them out, with the kind of key they are.
final class DESedeKeySpec implements KeySpec
{
    final byte[] key;
    final String keyType;

    DESedeKeySpec(byte[] key, String keyType)
    {
        this.key = key.clone();
        this.keyType = keyType;
    }
}
