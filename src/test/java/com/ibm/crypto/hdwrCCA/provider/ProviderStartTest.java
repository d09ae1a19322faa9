/*
 * Builds a self-signed certificate and a CRL with Bouncy Castle's ASN.1 classes. It then checks
 * that the provider's X.509 CertificateFactory reports two cert path encodings on repeated calls.
 * The factory must parse both DER blobs back to the same bytes, and their signatures must verify
 * with the issuing key.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.jupiter.api.Test;

class ProviderStartTest
{
    /**
     * Shared by the TBS structures and the outer signed wrappers, so the algorithm named inside
     * and outside each signed object is the same.
     */
    private static final AlgorithmIdentifier SHA256_RSA =
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);

    @Test
    void providerHandsOutX509FactoryThatReadsDerCertificateAndCrl() throws Exception
    {
        // Generated by the default RSA provider; the provider under test only parses what this key
        // signs.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=Provider Start");
        Time now = new Time(new Date());

        V3TBSCertificateGenerator tbsCert = new V3TBSCertificateGenerator();
        tbsCert.setSerialNumber(new ASN1Integer(1));
        tbsCert.setSignature(SHA256_RSA);
        tbsCert.setIssuer(name);
        tbsCert.setSubject(name);
        tbsCert.setStartDate(now);
        // 86400000 ms is one day, so the certificate is valid from now until 24 hours later.
        tbsCert.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        tbsCert.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        byte[] certDer = signed(tbsCert.generateTBSCertificate(), pair);

        V2TBSCertListGenerator tbsCrl = new V2TBSCertListGenerator();
        tbsCrl.setSignature(SHA256_RSA);
        tbsCrl.setIssuer(name);
        tbsCrl.setThisUpdate(now);
        // Revokes serial 7, which the test looks up again after parsing.
        tbsCrl.addCRLEntry(new ASN1Integer(7), now, 0);
        byte[] crlDer = signed(tbsCrl.generateTBSCertList(), pair);

        IBMJCA4758 provider = new IBMJCA4758();
        CertificateFactory factory = CertificateFactory.getInstance("X.509", provider);
        // The factory must report the very provider object that was passed in.
        assertSame(provider, factory.getProvider());
        // Runs twice, so a second getCertPathEncodings call must again yield both encodings; the
        // loop advances with next in its update clause and counts in the body.
        for (int call = 0; call < 2; call++) {
            int count = 0;
            for (Iterator<String> encodings = factory.getCertPathEncodings(); encodings.hasNext(); encodings.next())
                count++;
            assertEquals(2, count);
        }

        X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certDer));
        assertArrayEquals(certDer, cert.getEncoded());
        // verify throws if the signature does not match, so getting past this line is the check.
        cert.verify(pair.getPublic());

        X509CRL crl = (X509CRL) factory.generateCRL(new ByteArrayInputStream(crlDer));
        assertArrayEquals(crlDer, crl.getEncoded());
        // getRevokedCertificate gives null for a serial that is not listed, so a non-null result
        // means entry 7 survived parsing.
        assertNotNull(crl.getRevokedCertificate(BigInteger.valueOf(7)));
        crl.verify(pair.getPublic());
    }

    /**
     * Wraps a TBS structure as SEQUENCE { tbs, algorithm, BIT STRING signature }, the shape shared
     * by X.509 certificates and CRLs, signing the DER of tbs with SHA256withRSA from the default
     * provider.
     */
    private static byte[] signed(ASN1Object tbs, KeyPair pair) throws Exception
    {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(tbs.getEncoded());
        return new DERSequence(new ASN1Encodable[] { tbs, SHA256_RSA, new DERBitString(signature.sign()) }).getEncoded();
    }
}
