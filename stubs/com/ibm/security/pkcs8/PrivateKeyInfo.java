// Stand-in for the maker's library class com.ibm.security.pkcs8.PrivateKeyInfo, written from its callers:
// a private key held as PKCS#8 PrivateKeyInfo; subclasses read the key bits in parseKeyBits().
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.PrivateKey;

public class PrivateKeyInfo implements PrivateKey
{
    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    private byte[] encodedKey;

    public PrivateKeyInfo()
    {
    }

    public void encode() throws IOException
    {
        DerOutputStream bytes = new DerOutputStream();
        bytes.putInteger(0);
        algid.encode(bytes);
        bytes.putOctetString(key);
        DerOutputStream out = new DerOutputStream();
        out.write((byte) 0x30, bytes);
        encodedKey = out.toByteArray();
    }

    // Reads version, privateKeyAlgorithm and privateKey; optional fields after them are ignored.
    public void decode(byte[] encoded) throws IOException
    {
        DerValue val = new DerValue(encoded);
        if (val.getTag() != 0x30)
            throw new IOException("PrivateKeyInfo is not a SEQUENCE");
        DerInputStream in = val.getData();
        int version = in.getInteger().intValue();
        if (version != 0 && version != 1)
            throw new IOException("Unknown PrivateKeyInfo version " + version);
        algid = AlgorithmId.parse(in.getDerValue());
        key = in.getOctetString();
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    protected void parseKeyBits() throws IOException
    {
    }

    public byte[] getKeyBytes()
    {
        return key == null ? null : key.clone();
    }

    public String getAlgorithm()
    {
        return algid == null ? null : algid.getName();
    }

    public String getFormat()
    {
        return "PKCS#8";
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
