/*
 * Carries the four password-based MAC settings unchanged from constructor to getters, with no
 * checks on any of them.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.AlgorithmParameterSpec;

import com.ibm.security.x509.AlgorithmId;

// The password-based MAC parameters: salt, one-way function, iteration count and MAC.
public final class PBMParameterSpec implements AlgorithmParameterSpec {

    private final byte[] salt;
    private final AlgorithmId owf;
    private final int iterationCount;
    private final AlgorithmId mac;

    /**
     * Keeps the salt array itself, so getSalt hands back that same array and later changes made to
     * it by any holder show through.
     */
    public PBMParameterSpec(byte[] salt, AlgorithmId owf, int iterationCount, AlgorithmId mac) {
        this.salt = salt;
        this.owf = owf;
        this.iterationCount = iterationCount;
        this.mac = mac;
    }

    public byte[] getSalt() {
        return salt;
    }

    public AlgorithmId getOwf() {
        return owf;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public AlgorithmId getMac() {
        return mac;
    }
}
