// Stand-in for the maker's library class com.ibm.security.x509.X509CRLImpl, written from its callers:
// one DER CRL, parsed by the JDK's own X.509 factory (provider SUN), to which every method hands on.
package com.ibm.security.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

/**
 * Unlike the library class, which parses the CRL itself and has further members, this stub offers
 * only the X509CRL methods, each handed to a CRL that the JDK's factory builds with provider SUN.
 */
public class X509CRLImpl extends X509CRL
{
    private final X509CRL crl;

    public X509CRLImpl(byte[] der) throws CRLException
    {
        this(new ByteArrayInputStream(der));
    }

    // Reads one CRL; a stream with mark support is left just after it.
    public X509CRLImpl(InputStream in) throws CRLException
    {
        try {
            crl = (X509CRL) CertificateFactory.getInstance("X.509", "SUN").generateCRL(in);
        } catch (CertificateException | NoSuchProviderException e) {
            throw new CRLException(e.getMessage(), e);
        }
    }

    public byte[] getEncoded() throws CRLException
    {
        return crl.getEncoded();
    }

    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException
    {
        crl.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException
    {
        crl.verify(key, sigProvider);
    }

    public String toString()
    {
        return crl.toString();
    }

    public boolean isRevoked(Certificate cert)
    {
        return crl.isRevoked(cert);
    }

    public int getVersion()
    {
        return crl.getVersion();
    }

    public Principal getIssuerDN()
    {
        return crl.getIssuerDN();
    }

    public Date getThisUpdate()
    {
        return crl.getThisUpdate();
    }

    public Date getNextUpdate()
    {
        return crl.getNextUpdate();
    }

    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber)
    {
        return crl.getRevokedCertificate(serialNumber);
    }

    public Set<? extends X509CRLEntry> getRevokedCertificates()
    {
        return crl.getRevokedCertificates();
    }

    public byte[] getTBSCertList() throws CRLException
    {
        return crl.getTBSCertList();
    }

    public byte[] getSignature()
    {
        return crl.getSignature();
    }

    public String getSigAlgName()
    {
        return crl.getSigAlgName();
    }

    public String getSigAlgOID()
    {
        return crl.getSigAlgOID();
    }

    public byte[] getSigAlgParams()
    {
        return crl.getSigAlgParams();
    }

    public boolean hasUnsupportedCriticalExtension()
    {
        return crl.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs()
    {
        return crl.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs()
    {
        return crl.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid)
    {
        return crl.getExtensionValue(oid);
    }
}
