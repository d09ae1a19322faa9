/*
 * Checks the provider's EC parameters and key factory against SunEC. Named and explicit curve
 * parameters must encode and decode back to the same curve. Public keys built from a point or from
 * an X.509 encoding must carry a token and match SunEC's encoding.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

class EcTest
{
    private final Provider provider = new IBMJCA4758();

    /**
     * Makes a fresh secp256r1 public key with SunEC to serve as reference data for the tests.
     */
    private static java.security.interfaces.ECPublicKey sunPublicKey() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return (java.security.interfaces.ECPublicKey) generator.generateKeyPair().getPublic();
    }

    /**
     * Compares the curve, generator, order and cofactor one by one, because ECParameterSpec has no
     * equals of its own; any curve name is not compared.
     */
    private static void assertSameCurve(ECParameterSpec expected, ECParameterSpec actual)
    {
        assertEquals(expected.getCurve(), actual.getCurve());
        assertEquals(expected.getGenerator(), actual.getGenerator());
        assertEquals(expected.getOrder(), actual.getOrder());
        assertEquals(expected.getCofactor(), actual.getCofactor());
    }

    @Test
    void namedCurveParametersEncodeAsTheCurveOidAndDecodeBack() throws Exception
    {
        AlgorithmParameters sun = AlgorithmParameters.getInstance("EC", "SunEC");
        sun.init(new ECGenParameterSpec("secp384r1"));
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", provider);
        parameters.init(new ECGenParameterSpec("secp384r1"));
        byte[] encoded = parameters.getEncoded();
        // The provider's DER must equal SunEC's byte for byte, which for a named curve is the
        // curve's object identifier.
        assertArrayEquals(sun.getEncoded(), encoded);

        AlgorithmParameters decoded = AlgorithmParameters.getInstance("EC", provider);
        decoded.init(encoded);
        // Decoding that identifier must yield the same curve that SunEC gives for secp384r1.
        assertSameCurve(sun.getParameterSpec(ECParameterSpec.class), decoded.getParameterSpec(ECParameterSpec.class));
    }

    @Test
    void explicitParametersEncodeAndDecodeBack() throws Exception
    {
        ECParameterSpec named = sunPublicKey().getParams();
        // Adding one to b gives a curve that is no longer secp256r1, so it has no name and its
        // fields have to be written out explicitly.
        EllipticCurve curve = new EllipticCurve(named.getCurve().getField(), named.getCurve().getA(),
                named.getCurve().getB().add(BigInteger.ONE));
        ECParameterSpec explicit = new ECParameterSpec(curve, named.getGenerator(), named.getOrder(), 1);
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", provider);
        parameters.init(explicit);
        byte[] encoded = parameters.getEncoded();
        // 0x30 is the DER SEQUENCE tag used by explicit parameters; a named curve would instead
        // start with the OBJECT IDENTIFIER tag 0x06.
        assertEquals(0x30, encoded[0]);

        AlgorithmParameters decoded = AlgorithmParameters.getInstance("EC", provider);
        decoded.init(encoded);
        assertSameCurve(explicit, decoded.getParameterSpec(ECParameterSpec.class));
    }

    @Test
    void keyFactoryMakesPublicKeyFromPointAndCurve() throws Exception
    {
        java.security.interfaces.ECPublicKey sun = sunPublicKey();
        KeyFactory factory = KeyFactory.getInstance("EC", provider);
        PublicKey key = factory.generatePublic(new ECPublicKeySpec(sun.getW(), sun.getParams()));
        // ECPublicKey here is the package's own key class, not the java.security.interfaces type,
        // since only the latter is written out in full.
        assertNotNull(((ECPublicKey) key).getToken());
        assertArrayEquals(sun.getEncoded(), key.getEncoded());
    }

    @Test
    void keyFactoryMakesPublicKeyFromX509Encoding() throws Exception
    {
        java.security.interfaces.ECPublicKey sun = sunPublicKey();
        KeyFactory factory = KeyFactory.getInstance("EC", provider);
        PublicKey key = factory.generatePublic(new X509EncodedKeySpec(sun.getEncoded()));
        assertNotNull(((ECPublicKey) key).getToken());
        // Turning the key back into a point-and-curve spec must return SunEC's point and curve.
        ECPublicKeySpec spec = factory.getKeySpec(key, ECPublicKeySpec.class);
        assertEquals(sun.getW(), spec.getW());
        assertSameCurve(sun.getParams(), spec.getParams());
    }
}
