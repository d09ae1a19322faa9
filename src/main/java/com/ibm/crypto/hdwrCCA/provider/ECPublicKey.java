/*
 * Builds the key from an X.509 encoding, from a point and parameters, or from a ready token with a
 * point and parameters. The first two compute the card token with buildToken once the point and
 * parameters are set. The third takes the token as given, which may be null. buildToken accepts
 * only curves found in CurveRegistry, so a key on any other curve fails with InvalidKeyException.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

/**
 * An EC public key: its X.509 form, and the card's public-key token that
 * signature verification and ECDH hand to the card.
 */
final class ECPublicKey extends X509Key implements java.security.interfaces.ECPublicKey
{
    private ECPoint w;
    private ECParameterSpec params;
    private byte[] token;

    ECPublicKey(byte[] encoded) throws InvalidKeyException
    {
        decode(encoded);
        // buildToken reads params and key, so it has to run after decode.
        this.token = buildToken();
    }

    ECPublicKey(ECPoint w, ECParameterSpec params) throws InvalidKeyException, InvalidParameterSpecException
    {
        this(null, w, params);
        this.token = buildToken();
    }

    ECPublicKey(byte[] token, ECPoint w, ECParameterSpec params) throws InvalidKeyException, InvalidParameterSpecException
    {
        this.w = w;
        this.params = params;
        this.token = token;
        try
        {
            // The parameters are run through SunEC, whose init rejects a spec it cannot handle
            // with InvalidParameterSpecException.
            this.algid = new AlgorithmId(AlgorithmId.EC_oid, CurveRegistry.sunEC(params));
            this.key = ECParameters.encodePoint(w, params.getCurve());
            encode();
        }
        catch (InvalidParameterSpecException e)
        {
            // Passed on unchanged, so callers can tell a parameter problem from a key problem.
            throw e;
        }
        catch (GeneralSecurityException | IOException e)
        {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void parseKeyBits() throws InvalidKeyException
    {
        AlgorithmParameters parameters = this.algid.getAlgParameters();
        // The point cannot be decoded without the curve, so the parameters are checked first.
        if (parameters == null)
        {
            throw new InvalidKeyException("no EC parameters in the key");
        }
        try
        {
            this.params = parameters.getParameterSpec(ECParameterSpec.class);
            this.w = ECParameters.decodePoint(this.key, this.params.getCurve());
        }
        catch (InvalidParameterSpecException | IOException e)
        {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    // The card builds the token from the key value of the point alone:
    // curve type, 0, field size in bits, private part length 0, point length, 04 || X || Y.
    private byte[] buildToken() throws InvalidKeyException
    {
        String name = CurveRegistry.getCurveName(this.params);
        if (name == null)
        {
            throw new InvalidKeyException("not a named curve of the card");
        }
        // Eight header bytes: type 1, reserved 1, field size 2, private length 2, point length 2.
        // For secp256r1 with a 65-byte point that makes 73 bytes, with field size 256.
        ByteBuffer value = ByteBuffer.allocate(8 + this.key.length);
        // ByteBuffer writes big-endian by default, so each short goes high byte first.
        value.put(CurveRegistry.getCurveType(name).getCode()).put((byte) 0)
            .putShort((short) this.params.getCurve().getField().getFieldSize())
            .putShort((short) 0).putShort((short) this.key.length).put(this.key);
        return KeyPairUtils.buildToken(value.array());
    }

    public byte[] getToken()
    {
        return this.token;
    }

    @Override
    public ECPoint getW()
    {
        return this.w;
    }

    @Override
    public ECParameterSpec getParams()
    {
        return this.params;
    }
}
