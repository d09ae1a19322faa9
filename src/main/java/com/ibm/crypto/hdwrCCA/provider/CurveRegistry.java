/*
 * Builds, once when the class loads, a list of the card's prime and Brainpool curves, each with
 * its name, family, ECParameterSpec and OID, all taken from SunEC's EC AlgorithmParameters. Every
 * lookup walks that list: find matches a spec by value to give the name or OID, lookupSpec goes
 * from a SunEC-known name or OID to the spec, and getParameterSpec picks a curve by family and
 * field size. The list is filled only in the static block and is only read afterwards.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.List;

// The named prime curves of the card, by family; their data come from the JDK's own EC parameters (provider SunEC).
final class CurveRegistry
{
    private static final class Curve
    {
        final String name;
        final ECNamedCurve.CurveType type;
        final ECParameterSpec spec;
        final ObjectIdentifier oid;

        Curve(String name, ECNamedCurve.CurveType type, AlgorithmParameters parameters) throws GeneralSecurityException
        {
            this.name = name;
            this.type = type;
            // The spec and the OID come from the same SunEC parameters, so they describe one
            // curve.
            this.spec = parameters.getParameterSpec(ECParameterSpec.class);
            this.oid = oidOf(parameters);
        }
    }

    /**
     * Entries keep the order of the names in the add calls; each lookup returns the first match it
     * meets.
     */
    private static final List<Curve> CURVES = new ArrayList<>();

    static
    {
        // Each name must be one SunEC knows; each becomes exactly one entry.
        add(ECNamedCurve.CurveType.PRIME, "secp192r1", "secp224r1", "secp256r1", "secp384r1", "secp521r1");
        add(ECNamedCurve.CurveType.BRAINPOOL, "brainpoolP160r1", "brainpoolP192r1", "brainpoolP224r1",
            "brainpoolP256r1", "brainpoolP320r1", "brainpoolP384r1", "brainpoolP512r1");
    }

    private CurveRegistry()
    {
    }

    private static void add(ECNamedCurve.CurveType type, String... names)
    {
        for (String name : names)
        {
            try
            {
                // A name SunEC rejects turns into IllegalStateException, which escapes the static
                // block, so loading the class fails.
                CURVES.add(new Curve(name, type, sunEC(new ECGenParameterSpec(name))));
            }
            catch (GeneralSecurityException e)
            {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    static AlgorithmParameters sunEC(AlgorithmParameterSpec spec) throws GeneralSecurityException
    {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", "SunEC");
        parameters.init(spec);
        return parameters;
    }

    private static ObjectIdentifier oidOf(AlgorithmParameters parameters)
    {
        try
        {
            // For a named curve SunEC encodes the parameters as the curve's DER OID, so the first
            // element read is that OID.
            return new DerInputStream(parameters.getEncoded()).getOID();
        }
        catch (IOException e)
        {
            // An unreadable encoding gives null rather than an exception.
            return null;
        }
    }

    private static Curve find(ECParameterSpec spec)
    {
        for (Curve curve : CURVES)
        {
            // Compared part by part because ECParameterSpec has no value equals; a spec built
            // elsewhere from the same numbers still matches.
            if (curve.spec.getCurve().equals(spec.getCurve()) && curve.spec.getGenerator().equals(spec.getGenerator())
                && curve.spec.getOrder().equals(spec.getOrder()) && curve.spec.getCofactor() == spec.getCofactor())
            {
                return curve;
            }
        }
        return null;
    }

    // The OID of the named curve equal by value to spec, or null.
    static ObjectIdentifier lookupOid(ECParameterSpec spec)
    {
        Curve curve = find(spec);
        return curve == null ? null : curve.oid;
    }

    /**
     * The DER encoding of the OID alone: tag, length and content bytes.
     */
    static byte[] encodeOid(ObjectIdentifier oid) throws IOException
    {
        DerOutputStream out = new DerOutputStream();
        out.putOID(oid);
        return out.toByteArray();
    }

    // A curve given by any name or dotted OID that SunEC knows, if it is one of these curves; else null.
    static ECParameterSpec lookupSpec(String name)
    {
        ObjectIdentifier oid;
        try
        {
            // Going through SunEC maps a curve's name and its dotted OID to the same OID, and so
            // to the same entry.
            oid = oidOf(sunEC(new ECGenParameterSpec(name)));
        }
        catch (GeneralSecurityException e)
        {
            // A name SunEC does not know gives null, not an exception.
            return null;
        }
        for (Curve curve : CURVES)
        {
            if (curve.oid.equals(oid))
            {
                return curve.spec;
            }
        }
        return null;
    }

    static String getCurveName(ECParameterSpec spec)
    {
        Curve curve = find(spec);
        return curve == null ? null : curve.name;
    }

    static ECNamedCurve.CurveType getCurveType(String name)
    {
        for (Curve curve : CURVES)
        {
            if (curve.name.equals(name))
            {
                return curve.type;
            }
        }
        // Unlike the other lookups, an unknown name throws instead of returning null.
        throw new IllegalArgumentException("not a named curve of the card: " + name);
    }

    static ECParameterSpec getParameterSpec(ECNamedCurve.CurveType type, int fieldSize)
    {
        for (Curve curve : CURVES)
        {
            // For example, PRIME with 256 gives secp256r1, PRIME with 521 gives secp521r1,
            // BRAINPOOL with 256 gives brainpoolP256r1, and PRIME with 160 gives null.
            if (curve.type == type && curve.spec.getCurve().getField().getFieldSize() == fieldSize)
            {
                return curve.spec;
            }
        }
        return null;
    }
}
