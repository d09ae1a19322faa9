// Stand-in for the maker's library class com.ibm.security.x509.AlgorithmId, written from its callers:
// an X.509 AlgorithmIdentifier (OID plus DER parameters); parameters are handed to the JDK's own providers.
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class AlgorithmId implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final ObjectIdentifier EC_oid = oid("1.2.840.10045.2.1");

    static final byte[] NULL_PARAMS = { 5, 0 };

    // Digest names that get(String) accepts: OID, then the names, the first being the one getName() gives.
    private static final String[][] DIGESTS = {
        { "1.2.840.113549.2.2", "MD2" },
        { "1.2.840.113549.2.5", "MD5" },
        { "1.3.14.3.2.26", "SHA-1", "SHA1", "SHA" },
        { "2.16.840.1.101.3.4.2.4", "SHA-224" },
        { "2.16.840.1.101.3.4.2.1", "SHA-256" },
        { "2.16.840.1.101.3.4.2.2", "SHA-384" },
        { "2.16.840.1.101.3.4.2.3", "SHA-512" },
    };

    private static final String[][] KEYS = {
        { "1.2.840.113549.1.1.1", "RSA" },
        { "1.2.840.10040.4.1", "DSA" },
        { "1.2.840.10045.2.1", "EC" },
    };

    private final String oid;
    private final byte[] params;

    public AlgorithmId(ObjectIdentifier oid, AlgorithmParameters params)
    {
        this.oid = oid.toString();
        try {
            this.params = params == null ? null : params.getEncoded();
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    AlgorithmId(String oid, byte[] params)
    {
        this.oid = oid;
        this.params = params;
    }

    /**
     * Unlike the library class, which also maps signature and key algorithm names, this stub knows
     * only the digest names in DIGESTS and throws NoSuchAlgorithmException for any other name,
     * such as RSA or SHA256withRSA.
     */
    public static AlgorithmId get(String name) throws NoSuchAlgorithmException
    {
        for (String[] row : DIGESTS)
            for (int i = 1; i < row.length; i++)
                if (row[i].equalsIgnoreCase(name))
                    return new AlgorithmId(row[0], NULL_PARAMS);
        throw new NoSuchAlgorithmException("No OID known for " + name);
    }

    public static AlgorithmId parse(DerValue val) throws IOException
    {
        if (val.getTag() != 0x30)
            throw new IOException("AlgorithmIdentifier is not a SEQUENCE");
        DerInputStream in = val.getData();
        String oid = in.getOID().toString();
        byte[] params = in.available() > 0 ? in.getDerValue().toByteArray() : null;
        if (in.available() != 0)
            throw new IOException("Extra data in AlgorithmIdentifier");
        return new AlgorithmId(oid, params);
    }

    public String getName()
    {
        for (String[] row : DIGESTS)
            if (row[0].equals(oid))
                return row[1];
        for (String[] row : KEYS)
            if (row[0].equals(oid))
                return row[1];
        return oid;
    }

    public void encode(DerOutputStream out) throws IOException
    {
        DerOutputStream bytes = new DerOutputStream();
        bytes.putOID(oid(oid));
        if (params != null)
            bytes.putDerValue(new DerValue(params));
        out.write((byte) 0x30, bytes);
    }

    // DSA and EC parameters, from the JDK's own providers; null when there are none or they can't be read.
    public AlgorithmParameters getAlgParameters()
    {
        String name = getName();
        String provider = name.equals("DSA") ? "SUN" : name.equals("EC") ? "SunEC" : null;
        if (provider == null || params == null || Arrays.equals(params, NULL_PARAMS))
            return null;
        try {
            AlgorithmParameters parameters = AlgorithmParameters.getInstance(name, provider);
            parameters.init(params);
            return parameters;
        } catch (GeneralSecurityException | IOException e) {
            return null;
        }
    }

    public String toString()
    {
        return getName();
    }

    private static ObjectIdentifier oid(String dotted)
    {
        try {
            return new ObjectIdentifier(Arrays.stream(dotted.split("\\.")).mapToInt(Integer::parseInt).toArray());
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
