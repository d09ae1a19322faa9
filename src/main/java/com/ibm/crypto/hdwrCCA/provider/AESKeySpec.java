package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

// The bytes of a AES key as the card hands them out, with the kind of key they are.
final class AESKeySpec implements KeySpec
{
    final byte[] key;
    final String keyType;

    AESKeySpec(byte[] key, String keyType)
    {
        this.key = key.clone();
        this.keyType = keyType;
    }
}
