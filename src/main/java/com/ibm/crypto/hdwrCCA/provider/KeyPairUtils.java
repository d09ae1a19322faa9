/*
 * An instance is first given a key size, attributes, an optional label and, for DSA, parameters,
 * through initialize or generateKeyPair. generateKey, buildKeys, toKeyPair, generatePrivateHWKey
 * and store then read those fields, so those fields must be set before these are called. Each card
 * call follows one pattern: a TOKEN_SIZE output buffer, a length read back after the call to trim
 * that buffer, and a check of the return code. Keys move from numbers to a key-value structure
 * (keyValues), to a token (buildToken), to a public token (extractPublicToken), and back to
 * numbers (values).
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

// Key-pair work on the card: public-key tokens, key-pair generation, import of external tokens, key records by label.
// Key-value structure given to CSNDPKBJ: the key's numbers (RSA n, e[, d]; DSA p, q, g, y), unsigned, in equal fields.
final class KeyPairUtils
{
    /**
     * Capacity of every output buffer, and the length first passed with it.
     */
    private static final int TOKEN_SIZE = 3500;

    private int keySize;
    /**
     * toKeyPair decides between DSA and RSA by the class of this object.
     */
    private KeyHWAttributes attributes;
    /**
     * A null label makes store generate one.
     */
    private byte[] label;
    /**
     * Null unless generateKeyPair set it; with no key given, generateKey builds an RSA skeleton
     * when this is null.
     */
    private DSAParameterSpec params;

    void initialize(int keySize, java.security.SecureRandom random, RSAKeyHWAttributes attributes, byte[] label)
    {
        this.keySize = keySize;
        this.attributes = attributes;
        this.label = label;
    }

    void generateKeyPair(int keySize, java.security.SecureRandom random, DSAKeyHWAttributes attributes, byte[] label,
            DSAParameterSpec params)
    {
        this.keySize = keySize;
        this.attributes = attributes;
        this.label = label;
        this.params = params;
        // Passing no key sends generateKey down its skeleton path.
        buildKeys(generateKey(null));
    }

    // The public-key token of the given key, or with no key the private-key token of a newly generated pair.
    byte[] generateKey(Key key)
    {
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey rsaKey = (java.security.interfaces.RSAPublicKey) key;
            // Two equal fields, n then e; a 2048-bit n with e = 65537 gives fields of 256 bytes,
            // 512 bytes in all.
            return buildToken(keyValues(0, rsaKey.getModulus(), rsaKey.getPublicExponent()));
        }
        if (key instanceof java.security.interfaces.DSAPublicKey) {
            DSAParams dsaParams = ((java.security.interfaces.DSAPublicKey) key).getParams();
            // Field order p, q, g, y; toKeyPair reads the public token back in this same order.
            return buildToken(keyValues(0, dsaParams.getP(), dsaParams.getQ(), dsaParams.getG(),
                    ((java.security.interfaces.DSAPublicKey) key).getY()));
        }
        // The field length is at least keySize rounded up to bytes, e.g. 1024 bits gives 128. The
        // RSA skeleton passes n as zero and e as 65537; the DSA skeleton passes y as zero.
        byte[] skeleton = buildToken(params == null
                ? keyValues((keySize + 7) / 8, BigInteger.ZERO, BigInteger.valueOf(65537L))
                : keyValues((keySize + 7) / 8, params.getP(), params.getQ(), params.getG(), BigInteger.ZERO));
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger tokenLength = new hikmNativeInteger(TOKEN_SIZE);
        byte[] token = new byte[TOKEN_SIZE];
        // Only the skeleton and the output buffer carry data; every other input is a zero-length
        // array with length 0.
        new HIKM().CSNDPKGJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0),
                new byte[0], new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(skeleton.length), skeleton,
                new byte[0], tokenLength, token);
        check("CSNDPKGJ", returnCode, reasonCode);
        // tokenLength is read after the call, so the copy holds just the returned bytes.
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    // The public-key token and the private-key token, or the label it is stored under for key type 0.
    byte[][] buildKeys(byte[] token)
    {
        // Key type 0 stores the private token in the key records and keeps only its label; any
        // other type keeps the token itself.
        return new byte[][] { extractPublicToken(token), attributes.getKeyType() == 0 ? store(token) : token };
    }

    KeyPair toKeyPair(byte[][] tokens)
    {
        try {
            if (attributes instanceof DSAKeyHWAttributes) {
                // Splits the public token into four equal fields p, q, g, y; a 1024-byte token
                // gives 256-byte fields, and v[3] is y.
                BigInteger[] v = values(tokens[0], 4);
                return new KeyPair(new DSAPublicKey(v[3], v[0], v[1], v[2]),
                        new DSAPrivateHWKey(tokens[1], v[0], v[1], v[2], (DSAKeyHWAttributes) attributes));
            }
            // Any other attributes class is treated as RSA, with two fields n and e.
            BigInteger[] v = values(tokens[0], 2);
            return new KeyPair(new RSAPublicKey(v[0], v[1]),
                    new RSAPrivateHWKey(tokens[1], (RSAKeyHWAttributes) attributes));
        } catch (InvalidKeyException e) {
            // Key-construction failures become an unchecked ProviderException, since this method
            // declares no checked exceptions.
            throw new ProviderException(e);
        }
    }

    KeyPair getKeyPair(byte[] label)
    {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger tokenLength = new hikmNativeInteger(TOKEN_SIZE);
        byte[] token = new byte[TOKEN_SIZE];
        // Reads the record stored under the label, padded to 64 bytes by labelField.
        new HIKM().CSNDKRRJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0),
                new byte[0], labelField(label), tokenLength, token);
        check("CSNDKRRJ", returnCode, reasonCode);
        // The private part is the label itself, as buildKeys gives for key type 0.
        return toKeyPair(new byte[][] { extractPublicToken(Arrays.copyOf(token, tokenLength.getValue())), label });
    }

    PrivateKey generatePrivateHWKey(PublicKey publicKey, PrivateKey privateKey) throws InvalidKeySpecException
    {
        // Only RSA keys are accepted; any other key type fails these casts with
        // ClassCastException.
        RSAPrivateKey rsaKey = (RSAPrivateKey) privateKey;
        // Builds an external token from n, e and d in three equal fields; both this token and the
        // one the card returns for it end up in the key.
        byte[] externalToken = buildToken(keyValues(0, rsaKey.getModulus(),
                ((java.security.interfaces.RSAPublicKey) publicKey).getPublicExponent(), rsaKey.getPrivateExponent()));
        byte[] token = importExternalToken(externalToken);
        try {
            // Same rule as buildKeys: key type 0 keeps the stored label, any other type keeps the
            // token.
            return new RSAPrivateHWKey(attributes.getKeyType() == 0 ? store(token) : token, externalToken,
                    (RSAKeyHWAttributes) attributes);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e);
        }
    }

    byte[] importExternalToken(byte[] externalToken)
    {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger tokenLength = new hikmNativeInteger(TOKEN_SIZE);
        byte[] token = new byte[TOKEN_SIZE];
        // Passes the external token in and reads back the token the card returns.
        new HIKM().CSNDPKIJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0),
                new byte[0], new hikmNativeInteger(externalToken.length), externalToken, new byte[0], tokenLength, token);
        check("CSNDPKIJ", returnCode, reasonCode);
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    static void deletePKDSEntry(byte[] label)
    {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNDKRDJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0),
                new byte[0], labelField(label));
        // A failure, such as a label with no record, surfaces as a JCECCARuntimeException carrying
        // the card's codes.
        check("CSNDKRDJ", returnCode, reasonCode);
    }

    private byte[] store(byte[] token)
    {
        // When no label was set, LabelUtils makes a new one; either way the label used is
        // returned.
        byte[] keyLabel = label != null ? label : LabelUtils.generateLabel();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        new HIKM().CSNDKRCJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0),
                new byte[0], labelField(keyLabel), new hikmNativeInteger(token.length), token);
        check("CSNDKRCJ", returnCode, reasonCode);
        return keyLabel;
    }

    static byte[] buildToken(byte[] keyValues)
    {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger tokenLength = new hikmNativeInteger(TOKEN_SIZE);
        byte[] token = new byte[TOKEN_SIZE];
        // Only the key-value structure is filled; the other inputs go in as zero-length arrays.
        new HIKM().CSNDPKBJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0),
                new byte[0], new hikmNativeInteger(keyValues.length), keyValues, new hikmNativeInteger(0), new byte[0],
                new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0),
                new byte[0], new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0], tokenLength,
                token);
        check("CSNDPKBJ", returnCode, reasonCode);
        return Arrays.copyOf(token, tokenLength.getValue());
    }

    private static byte[] extractPublicToken(byte[] token)
    {
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        hikmNativeInteger tokenLength = new hikmNativeInteger(TOKEN_SIZE);
        byte[] publicToken = new byte[TOKEN_SIZE];
        new HIKM().CSNDPKXJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0),
                new byte[0], new hikmNativeInteger(token.length), token, tokenLength, publicToken);
        check("CSNDPKXJ", returnCode, reasonCode);
        return Arrays.copyOf(publicToken, tokenLength.getValue());
    }

    private static void check(String verb, hikmNativeInteger returnCode, hikmNativeInteger reasonCode)
    {
        // Any non-zero return code throws, with the verb, both codes and the message built from
        // them, e.g. "CSNDPKGJ: return code ...".
        if (returnCode.getValue() != 0)
            throw new JCECCARuntimeException(1, verb, "return code " + returnCode.getValue() + ", reason code "
                    + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
    }

    private static byte[] labelField(byte[] label)
    {
        // A 64-byte field of spaces with the label copied to the front, e.g. "KEY1" followed by 60
        // spaces. A label longer than 64 bytes throws ArrayIndexOutOfBoundsException.
        byte[] field = new byte[64];
        Arrays.fill(field, (byte) 0x20);
        System.arraycopy(label, 0, field, 0, label.length);
        return field;
    }

    private static byte[] keyValues(int fieldLength, BigInteger... values)
    {
        // The field length is the largest of the given minimum and each value's byte length, so
        // every value fits.
        for (BigInteger value : values)
            fieldLength = Math.max(fieldLength, (value.bitLength() + 7) / 8);
        byte[] structure = new byte[values.length * fieldLength];
        for (int i = 0; i < values.length; i++) {
            // toByteArray may add a leading zero sign byte, and taking the last n bytes drops it;
            // 255 gives {0x00, 0xFF}, and with field length 1 only 0xFF is kept.
            byte[] bytes = values[i].toByteArray();
            int n = Math.min(bytes.length, fieldLength);
            // Each value is right-aligned in field i with zeros in front, e.g. e = 65537 sits in
            // the last 3 bytes of a 256-byte field.
            System.arraycopy(bytes, bytes.length - n, structure, (i + 1) * fieldLength - n, n);
        }
        return structure;
    }

    private static BigInteger[] values(byte[] token, int count)
    {
        // Treats the token as count equal fields; bytes left over from an uneven length, e.g. the
        // last 2 of 10 with count 4, are not read.
        int fieldLength = token.length / count;
        BigInteger[] values = new BigInteger[count];
        for (int i = 0; i < count; i++)
            values[i] = new BigInteger(1, Arrays.copyOfRange(token, i * fieldLength, (i + 1) * fieldLength));
        return values;
    }
}
