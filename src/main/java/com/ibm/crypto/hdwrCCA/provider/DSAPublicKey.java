/*
 * An X.509 DSA public key that also carries the card's public-key token for it. Built from y, p, q
 * and g, it writes y as a DER integer into the key bits and encodes. Built from an X.509 encoding,
 * parseKeyBits recovers y and the parameters. In both cases the token is made last through
 * KeyPairUtils.generateKey, which takes the DSA branch and reads p, q, g and y, so these must
 * already be set.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

final class DSAPublicKey extends X509Key implements java.security.interfaces.DSAPublicKey, Serializable
{
    static final long serialVersionUID = 1L;
    private BigInteger y;
    private DSAParams params;
    private byte[] token;

    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) throws InvalidKeyException
    {
        AlgIdDSA algIdDSA = new AlgIdDSA(p, q, g);
        // One AlgIdDSA object serves both as the algorithm ID and as the DSAParams that getParams
        // returns.
        this.algid = algIdDSA;
        this.params = algIdDSA;
        this.y = y;
        try {
            DerOutputStream out = new DerOutputStream();
            out.putInteger(y);
            this.key = out.toByteArray();
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        // This has to follow the field setup and encode, because generateKey reads getY and
        // getParams.
        this.token = publicKeyToken();
    }

    public DSAPublicKey(byte[] encoded) throws InvalidKeyException
    {
        decode(encoded);
        this.token = publicKeyToken();
    }

    private byte[] publicKeyToken()
    {
        return new KeyPairUtils().generateKey(this);
    }

    @Override
    public BigInteger getY()
    {
        return y;
    }

    @Override
    public DSAParams getParams()
    {
        return params;
    }

    public byte[] getToken()
    {
        return token;
    }

    @Override
    protected void parseKeyBits() throws InvalidKeyException
    {
        try {
            y = new DerValue(key).getInteger();
            // The parameters come from the algorithm ID, so an encoding without DSA parameters
            // fails here with InvalidKeyException.
            params = algid.getAlgParameters().getParameterSpec(DSAParameterSpec.class);
        } catch (Exception e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }
}
