/*
 * Exercises the provider's RSA and DSA key factories, its DSA parameters and its RSA key pair
 * generator. Public keys and encodings are compared with those of the default JDK providers.
 * Hardware private keys must keep their token bytes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.interfaces.DSAParams;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RsaDsaTest
{
    private static final Provider PROVIDER = new IBMJCA4758();
    /**
     * A toy DSA group: q = 11 divides p - 1 = 22, and g = 4 = 2^2 mod 23 has order 11, since 4^11
     * = 2^22 = 1 mod 23.
     */
    private static final DSAParameterSpec DSA_PARAMS =
            new DSAParameterSpec(BigInteger.valueOf(23), BigInteger.valueOf(11), BigInteger.valueOf(4));

    @Test
    void rsaKeyFactoryMakesPublicKeyFromSpecAndItsX509Encoding() throws Exception
    {
        RSAPublicKey soft = (RSAPublicKey) KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
        KeyFactory factory = KeyFactory.getInstance("RSA", PROVIDER);

        RSAPublicKey key = (RSAPublicKey) factory.generatePublic(
                new RSAPublicKeySpec(soft.getModulus(), soft.getPublicExponent()));
        assertEquals(soft.getModulus(), key.getModulus());
        assertEquals(soft.getPublicExponent(), key.getPublicExponent());
        assertArrayEquals(soft.getEncoded(), key.getEncoded());
        // Fully qualified because the imported RSAPublicKey is the java.security.interfaces type;
        // the provider's own key class is the one that has getToken.
        assertTrue(((com.ibm.crypto.hdwrCCA.provider.RSAPublicKey) key).getToken().length > 0);

        RSAPublicKey decoded = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(soft.getEncoded()));
        assertEquals(soft.getModulus(), decoded.getModulus());
    }

    @Test
    void dsaKeyFactoryMakesPublicKeyFromSpec() throws Exception
    {
        // y = 9 is a square mod 23, so it lies in the order-11 subgroup that g = 4 generates.
        java.security.interfaces.DSAPublicKey key = (java.security.interfaces.DSAPublicKey)
                KeyFactory.getInstance("DSA", PROVIDER).generatePublic(new DSAPublicKeySpec(BigInteger.valueOf(9),
                        DSA_PARAMS.getP(), DSA_PARAMS.getQ(), DSA_PARAMS.getG()));
        DSAParams params = key.getParams();
        assertEquals(BigInteger.valueOf(9), key.getY());
        assertEquals(DSA_PARAMS.getP(), params.getP());
        assertEquals(DSA_PARAMS.getQ(), params.getQ());
        assertEquals(DSA_PARAMS.getG(), params.getG());
        // Re-reads the provider's X.509 encoding with the default DSA factory; equal bytes show
        // that this factory can read the encoding unchanged.
        assertArrayEquals(key.getEncoded(), KeyFactory.getInstance("DSA").generatePublic(
                new X509EncodedKeySpec(key.getEncoded())).getEncoded());
    }

    @Test
    void dsaParametersEncodeAndDecode() throws Exception
    {
        AlgorithmParameters params = AlgorithmParameters.getInstance("DSA", PROVIDER);
        params.init(DSA_PARAMS);
        AlgorithmParameters reference = AlgorithmParameters.getInstance("DSA");
        reference.init(DSA_PARAMS);
        // The provider must give the same DER as the default provider for the same p, q and g.
        assertArrayEquals(reference.getEncoded(), params.getEncoded());

        AlgorithmParameters decoded = AlgorithmParameters.getInstance("DSA", PROVIDER);
        decoded.init(params.getEncoded());
        assertArrayEquals(params.getEncoded(), decoded.getEncoded());
    }

    @Test
    void keyFactoriesMakeHardwarePrivateKeysFromTheirSpecs() throws Exception
    {
        // Arbitrary token bytes that each factory must hand back unchanged through getToken.
        byte[] token = { 1, 2, 3 };
        RSAPrivateHWKey rsaKey = (RSAPrivateHWKey) KeyFactory.getInstance("RSA", PROVIDER)
                .generatePrivate(new RSAPrivateHWKeySpec(token, (byte) 9));
        assertArrayEquals(token, rsaKey.getToken());
        // The key must report type 2, not the 9 that was given to the spec.
        assertEquals(2, rsaKey.getType());

        DSAPrivateHWKey dsaKey = (DSAPrivateHWKey) KeyFactory.getInstance("DSA", PROVIDER)
                .generatePrivate(new DSAPrivateHWKeySpec(token, DSA_PARAMS, (byte) 0));
        assertArrayEquals(token, dsaKey.getToken());
        assertEquals(DSA_PARAMS.getP(), dsaKey.getParams().getP());
        // Rebuilding the key from getEncoded must keep both the token and the type 0 that was
        // passed in.
        DSAPrivateHWKey decoded = new DSAPrivateHWKey(dsaKey.getEncoded());
        assertArrayEquals(token, decoded.getToken());
        assertEquals(0, decoded.getType());
    }

    @Test
    void rsaKeyPairGeneratorGivesTokenOrStoredLabelAndOnlyStoredKeysAreDeleted() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPrivateHWKey tokenKey = (RSAPrivateHWKey) pair.getPrivate();
        // For a 1024-bit key, the public modulus must equal the first 128 bytes of the token read
        // as an unsigned big-endian number (1024 / 8 = 128).
        assertEquals(new BigInteger(1, Arrays.copyOf(tokenKey.getToken(), 128)),
                ((RSAPublicKey) pair.getPublic()).getModulus());
        assertEquals(2, tokenKey.getType());
        // A token-only key must refuse deletePKDSEntry with InvalidKeyException; only the labelled
        // key below may be deleted.
        assertThrows(InvalidKeyException.class, tokenKey::deletePKDSEntry);

        // ISO-8859-1 gives one byte per character, so this label is 12 bytes long.
        byte[] label = "RSA.TEST.KEY".getBytes(StandardCharsets.ISO_8859_1);
        generator.initialize(new RSAKeyParameterSpec(1024, (byte) 0, (byte) 4, label));
        RSAPrivateHWKey storedKey = (RSAPrivateHWKey) generator.generateKeyPair().getPrivate();
        // A stored key's token is its label rather than key material, and deleting that key must
        // succeed without an exception.
        assertArrayEquals(label, storedKey.getToken());
        storedKey.deletePKDSEntry();
    }

    @Test
    void rsaKeyPairGeneratorRefusesBadSizes() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
        // Each of these sizes must be refused, while the 1024 used in the test above is accepted.
        assertThrows(InvalidParameterException.class, () -> generator.initialize(256));
        assertThrows(InvalidParameterException.class, () -> generator.initialize(1028));
        assertThrows(InvalidParameterException.class, () -> generator.initialize(4096));
    }
}
