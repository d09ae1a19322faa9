/*
 * Registers parameters for PBEWithHmacSHA1AndAES_128 through a nested class whose only work is
 * passing that algorithm name to CipherAlgorithmParameters.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.NoSuchAlgorithmException;

final class PBES2Parameters {

    private PBES2Parameters() {
    }

    public static final class HmacSHA1AndAES_128 extends CipherAlgorithmParameters {

        public HmacSHA1AndAES_128() throws NoSuchAlgorithmException {
            super("PBEWithHmacSHA1AndAES_128");
        }
    }
}
