/*
 * Encrypts key bytes into a SealedObject: each protect call turns the stored passphrase into a
 * PBEWithHmacSHA1AndAES_128 key, initializes a fresh encrypting Cipher with it, and seals the key
 * through SealedObjectForKeyProtectorS2.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class KeyProtector
{
    private static final String PBE_ALGORITHM = "PBEWithHmacSHA1AndAES_128";

    /**
     * The caller's array itself, so changing it later changes what protect uses.
     */
    private final char passphrase[];

    KeyProtector(char passphrase[])
    {
        this.passphrase = passphrase;
    }

    SealedObject protect(byte key[])
        throws GeneralSecurityException, IOException
    {
        Cipher cipher = Cipher.getInstance(PBE_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(PBE_ALGORITHM).generateSecret(new PBEKeySpec(passphrase)));
        return new SealedObjectForKeyProtectorS2(key, cipher);
    }
}
