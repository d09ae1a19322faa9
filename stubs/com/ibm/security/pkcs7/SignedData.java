// Stand-in for the maker's library class com.ibm.security.pkcs7.SignedData, written from its callers:
// the certificates and CRLs of a DER PKCS#7 SignedData, read by the JDK's own X.509 factory (provider SUN).
package com.ibm.security.pkcs7;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * Unlike the library class, this stub reads only the certificates and CRLs, through the JDK's
 * X.509 factory; signer infos and the signed content are not parsed.
 */
public class SignedData
{
    private final X509Certificate[] certificates;
    private final X509CRL[] crls;

    public SignedData(byte[] pkcs7) throws IOException
    {
        DerValue contentInfo = new DerValue(pkcs7);
        if (contentInfo.getTag() != 0x30
                || !contentInfo.getData().getOID().equals(new ObjectIdentifier(new int[] { 1, 2, 840, 113549, 1, 7, 2 })))
            throw new IOException("Not a PKCS#7 SignedData");
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", "SUN");
            certificates = factory.generateCertificates(new ByteArrayInputStream(pkcs7)).toArray(new X509Certificate[0]);
            crls = factory.generateCRLs(new ByteArrayInputStream(pkcs7)).toArray(new X509CRL[0]);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public X509Certificate[] getCertificates()
    {
        return certificates;
    }

    public X509CRL[] getCRLs()
    {
        return crls;
    }
}
