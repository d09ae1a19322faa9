/*
 * Holds the three values passed to the constructor and hands them back unchanged through its
 * getters.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.AlgorithmParameterSpec;

// The PBES2 parameters: salt (key bytes), iteration count (version) and the cipher's parameters.
public final class CipherParameterSpec implements AlgorithmParameterSpec {

    private final byte[] keyBytes;
    private final int version;
    private final AlgorithmParameterSpec parameterSpec;

    public CipherParameterSpec(byte[] keyBytes, int version, AlgorithmParameterSpec parameterSpec) {
        this.keyBytes = keyBytes;
        this.version = version;
        this.parameterSpec = parameterSpec;
    }

    /**
     * Returns the caller's own array rather than a copy, so changes to it show in this spec.
     */
    public byte[] getKeyBytes() {
        return keyBytes;
    }

    public int getVersion() {
        return version;
    }

    public AlgorithmParameterSpec getParameterSpec() {
        return parameterSpec;
    }
}
