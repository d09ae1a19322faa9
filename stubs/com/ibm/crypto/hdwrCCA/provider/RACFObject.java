// Stand-in for a key-ring record as the host's security server (RACF) hands it back: the certificate (DER),
// its usage (2 trusted certificate, 8 key entry), the key type, length and bytes, and the certificate's owner.
package com.ibm.crypto.hdwrCCA.provider;

public class RACFObject
{
    private byte[] cert;
    private int usage;
    private int keyType;
    private int keyLength;
    private byte[] key;
    private String certOwner;

    public byte[] getCert()
    {
        return cert;
    }

    public int getUsage()
    {
        return usage;
    }

    public int getKeyType()
    {
        return keyType;
    }

    public int getKeyLength()
    {
        return keyLength;
    }

    public byte[] getKey()
    {
        return key;
    }

    public String getCertOwner()
    {
        return certOwner;
    }
}
