// Stand-in for the maker's library class com.ibm.security.x509.X509Key, written from its callers:
// a public key held as SubjectPublicKeyInfo; subclasses read the key bits in parseKeyBits().
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

public class X509Key implements PublicKey
{
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    private byte[] encodedKey;

    public X509Key()
    {
    }

    public void encode() throws IOException
    {
        DerOutputStream bytes = new DerOutputStream();
        algid.encode(bytes);
        bytes.putBitString(key);
        DerOutputStream out = new DerOutputStream();
        out.write((byte) 0x30, bytes);
        encodedKey = out.toByteArray();
    }

    public void decode(byte[] encoded) throws InvalidKeyException
    {
        try {
            DerValue val = new DerValue(encoded);
            if (val.getTag() != 0x30)
                throw new InvalidKeyException("SubjectPublicKeyInfo is not a SEQUENCE");
            DerInputStream in = val.getData();
            algid = AlgorithmId.parse(in.getDerValue());
            key = in.getBitString();
            if (in.available() != 0)
                throw new InvalidKeyException("Extra data in SubjectPublicKeyInfo");
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    protected void parseKeyBits() throws InvalidKeyException
    {
    }

    public String getAlgorithm()
    {
        return algid == null ? null : algid.getName();
    }

    public String getFormat()
    {
        return "X.509";
    }

    public byte[] getEncoded()
    {
        try {
            if (encodedKey == null && algid != null && key != null)
                encode();
        } catch (IOException e) {
            return null;
        }
        return encodedKey == null ? null : encodedKey.clone();
    }
}
