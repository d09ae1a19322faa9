/*
 * Lets package code pair its own AlgorithmParametersSpi with a provider object and algorithm name
 * directly, instead of going through AlgorithmParameters.getInstance.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.Provider;

// Gives access to the protected AlgorithmParameters constructor.
final class ProviderParameters extends AlgorithmParameters {

    ProviderParameters(AlgorithmParametersSpi spi, Provider provider, String algorithm) {
        super(spi, provider, algorithm);
    }
}
