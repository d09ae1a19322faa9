/*
 * Fills a Provider's property table with this package's services: each register call maps a JCA
 * key of the form type.algorithm to the fully qualified class name the framework loads for that
 * service. The work sits in run, so the object can be handed to AccessController.doPrivileged as a
 * PrivilegedAction. run returns null because it has no result to give back.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.PrivilegedAction;
import java.security.Provider;

final class ProviderRegistration implements PrivilegedAction
{
    /**
     * Ends in a dot so register can append a simple class name; nested classes are given as
     * Outer$Inner, the binary name that class loading expects.
     */
    private static final String PACKAGE = "com.ibm.crypto.hdwrCCA.provider.";

    private final Provider provider;

    ProviderRegistration(Provider provider)
    {
        this.provider = provider;
    }

    public Object run()
    {
        register("KeyGenerator.AES", "AESKeyGenerator");
        register("KeyGenerator.DES", "DESKeyGenerator");
        register("KeyGenerator.DESede", "DESedeKeyGenerator");
        register("KeyGenerator.HmacMD2", "HmacMD2KeyGenerator");

        register("MessageDigest.SHA-1", "CCADigest$SHA1");
        register("MessageDigest.SHA-224", "CCADigest$SHA224");
        register("MessageDigest.SHA-256", "CCADigest$SHA256");
        register("MessageDigest.SHA-384", "CCADigest$SHA384");
        register("MessageDigest.SHA-512", "CCADigest$SHA512");

        // The only Cipher entry, so a transformation such as DES/CBC/PKCS5Padding falls back to
        // this class and the JCA sets the mode and padding on it.
        register("Cipher.DES", "DCNP");

        register("KeyFactory.RSA", "RSAKeyFactory");
        register("KeyFactory.DSA", "DSAKeyFactory");
        register("KeyFactory.EC", "ECKeyFactory");
        register("KeyPairGenerator.RSA", "RSAKeyPairGenerator");

        register("AlgorithmParameterGenerator.DSA", "DSAParameterGenerator");
        register("AlgorithmParameters.DSA", "DSAParameters");
        register("AlgorithmParameters.EC", "ECParameters");
        register("AlgorithmParameters.PBM", "PBMParameters");
        register("AlgorithmParameters.PBEWithHmacSHA1AndAES_128", "PBES2Parameters$HmacSHA1AndAES_128");

        register("Signature.MD2withRSA", "MD2withRSA");
        register("Signature.MD5withRSA", "MD5withRSA");
        register("Signature.SHA1withDSA", "SHA1withDSA");
        register("Signature.NONEwithRSA", "DatawithRSA");
        register("Signature.NONEwithECDSA", "DatawithECDSA");
        register("Signature.SHA1withRSA", "HardwareRSASignature$SHA1withRSA");
        register("Signature.SHA224withRSA", "HardwareRSASignature$SHA224withRSA");
        register("Signature.SHA256withRSA", "HardwareRSASignature$SHA256withRSA");
        register("Signature.SHA384withRSA", "HardwareRSASignature$SHA384withRSA");
        register("Signature.SHA512withRSA", "HardwareRSASignature$SHA512withRSA");
        register("Signature.SHA1withECDSA", "HardwareECDSASignature$SHA1withECDSA");
        register("Signature.SHA224withECDSA", "HardwareECDSASignature$SHA224withECDSA");
        register("Signature.SHA256withECDSA", "HardwareECDSASignature$SHA256withECDSA");
        register("Signature.SHA384withECDSA", "HardwareECDSASignature$SHA384withECDSA");
        register("Signature.SHA512withECDSA", "HardwareECDSASignature$SHA512withECDSA");

        register("KeyAgreement.ECDH", "ECDHKeyAgreement");
        // The JCA splits the key at its first dot, so the algorithm name here is X.509 with its
        // inner dot kept.
        register("CertificateFactory.X.509", "X509Factory");
        register("SecureRandom.CCARandom", "SecureRandom");
        register("SecureRandom.CCARandomWithCache", "SecureRandomWithCache");
        return null;
    }

    private void register(String service, String className)
    {
        // Example: register("KeyAgreement.ECDH", "ECDHKeyAgreement") stores KeyAgreement.ECDH
        // mapped to com.ibm.crypto.hdwrCCA.provider.ECDHKeyAgreement; a second call with the same
        // service replaces the earlier class name.
        provider.put(service, PACKAGE + className);
    }
}
