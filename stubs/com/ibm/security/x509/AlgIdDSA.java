// Stand-in for the maker's library class com.ibm.security.x509.AlgIdDSA, written from its callers:
// the AlgorithmIdentifier id-dsa (1.2.840.10040.4.1) with Dss-Parms SEQUENCE {p, q, g}.
package com.ibm.security.x509;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

public class AlgIdDSA extends AlgorithmId implements DSAParams
{
    private static final long serialVersionUID = 1L;

    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger g;

    /**
     * The library class takes p, q and g all null as an id with no parameters; here any null
     * throws NullPointerException from BouncyCastle's ASN1Integer.
     */
    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g)
    {
        super("1.2.840.10040.4.1", dssParms(p, q, g));
        this.p = p;
        this.q = q;
        this.g = g;
    }

    public BigInteger getP()
    {
        return p;
    }

    public BigInteger getQ()
    {
        return q;
    }

    public BigInteger getG()
    {
        return g;
    }

    private static byte[] dssParms(BigInteger p, BigInteger q, BigInteger g)
    {
        try {
            DerOutputStream bytes = new DerOutputStream();
            bytes.putInteger(p);
            bytes.putInteger(q);
            bytes.putInteger(g);
            DerOutputStream out = new DerOutputStream();
            out.write((byte) 0x30, bytes);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
