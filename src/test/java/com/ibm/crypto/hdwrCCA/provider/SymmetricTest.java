/*
 * Checks that the provider's DES cipher matches SunJCE in ECB and in CBC with PKCS5 padding, and
 * that DES key parity is set correctly. It also checks that every registered key generator fails
 * to load, with a SecurityException as the cause.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class SymmetricTest
{
    private static final Provider PROVIDER = new IBMJCA4758();
    /**
     * An 8-byte DES key given in hex, used unchanged with both providers.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(HexFormat.of().parseHex("133457799bbcdff1"), "DES");
    /**
     * 37 bytes is not a multiple of the 8-byte block, so padding adds 3 bytes and the ciphertext
     * is 40 bytes long.
     */
    private static final byte[] DATA = "data made by the test, 37 bytes long.".getBytes();

    @Test
    void desCipherFromProviderMatchesJdkDes() throws Exception
    {
        for (String transformation : new String[] {"DES", "DES/CBC/PKCS5Padding"}) {
            Cipher cipher = Cipher.getInstance(transformation, PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, KEY);
            byte[] encrypted = cipher.doFinal(DATA);
            Cipher jdk = Cipher.getInstance(transformation, "SunJCE");
            // Passes on the provider's own parameters so that SunJCE uses the same IV in CBC.
            jdk.init(Cipher.ENCRYPT_MODE, KEY, cipher.getParameters());
            assertArrayEquals(jdk.doFinal(DATA), encrypted, transformation);
            cipher.init(Cipher.DECRYPT_MODE, KEY, cipher.getParameters());
            assertArrayEquals(DATA, cipher.doFinal(encrypted), transformation);
        }
        // An unknown mode must raise NoSuchAlgorithmException and an unknown padding must raise
        // NoSuchPaddingException, the two failures that Cipher.getInstance tells apart.
        assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("DES/XYZ/PKCS5Padding", PROVIDER));
        assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance("DES/CBC/XYZ", PROVIDER));
    }

    @Test
    void desParityIsOddWithKeyBitsKept()
    {
        for (int b = 0; b < 256; b++) {
            byte[] key = new byte[8];
            Arrays.fill(key, (byte) b);
            // b = 0 must become 0x01 and b = 3 must become 0x02: the top seven bits stay, and the
            // low bit makes the count of set bits odd.
            DESKeyGenerator.setOddParity(key, 0);
            assertEquals(1, Integer.bitCount(key[0] & 0xFF) % 2, "byte " + b);
            assertEquals(b & 0xFE, key[0] & 0xFE, "byte " + b);
        }
    }

    @Test
    void keyGeneratorsStayBehindTheIntegrityCheck()
    {
        // All four algorithms are mapped in ProviderRegistration, yet getInstance must fail for
        // each of them with a SecurityException as the cause.
        for (String algorithm : new String[] {"AES", "DES", "DESede", "HmacMD2"}) {
            NoSuchAlgorithmException e = assertThrows(NoSuchAlgorithmException.class,
                    () -> KeyGenerator.getInstance(algorithm, PROVIDER));
            assertInstanceOf(SecurityException.class, e.getCause(), algorithm);
        }
    }
}
