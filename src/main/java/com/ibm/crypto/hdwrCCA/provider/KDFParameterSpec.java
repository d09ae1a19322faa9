package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Size of the secret key that an ECDH key agreement derives, and the shared
 * information that goes into the derivation (may be null).
 */
public class KDFParameterSpec implements AlgorithmParameterSpec
{
    private final int keySize;
    private final byte[] sharedInfo;

    public KDFParameterSpec(int keySize, byte[] sharedInfo)
    {
        this.keySize = keySize;
        this.sharedInfo = sharedInfo == null ? null : sharedInfo.clone();
    }

    public int getKeySize()
    {
        return keySize;
    }

    // A copy: the derivation overwrites the array it is given.
    public byte[] getSharedInfo()
    {
        return sharedInfo == null ? null : sharedInfo.clone();
    }
}
