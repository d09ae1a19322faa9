/*
 * A holder that cannot be instantiated, for the SecretKeyAlgorithm enum: DES, DESEDE and AES.
 */
package com.ibm.crypto.hdwrCCA.provider;

final class KeyAgreementUtils
{
    private KeyAgreementUtils()
    {
    }

    enum SecretKeyAlgorithm
    {
        DES,
        DESEDE,
        AES
    }
}
