package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

// The bytes of a DES key as the card hands them out, with the kind of key they are.
final class DESKeySpec implements KeySpec
{
    final byte[] key;
    final String keyType;

    DESKeySpec(byte[] key, String keyType)
    {
        this.key = key.clone();
        this.keyType = keyType;
    }
}
