/*
 * Converts between RSA key specifications and key objects for a provider, sending each spec type
 * down its own path. Public keys are built directly from modulus and exponent or from an X.509
 * encoding, or are looked up by label. Clear private key material (plain, CRT or PKCS#8) is first
 * parsed by a separate KeyFactory, paired with a matching public key, and passed to
 * KeyPairUtils.generatePrivateHWKey. Hardware key specs rebuild an RSAPrivateHWKey from its token,
 * and engineGetKeySpec performs the reverse mapping. Every message, trace method name and class
 * name comes from a string table that the static initializer fills before it sets debug and
 * className from it.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Has no instance state: each method works only from its arguments and the static fields, and
 * creates a fresh KeyPairUtils for each call that needs one.
 */
public final class RSAKeyFactory extends KeyFactorySpi {
    /**
     * Trace sink, set once in the static initializer; when it is null, each method skips every
     * trace call.
     */
    private static Debug debug;
    /**
     * Class name given to every trace call, taken from the string table.
     */
    private static String className;
    /**
     * Table of texts indexed by their position in decode order, so each index used below depends
     * on the order of entries in the packed data.
     */
    private static final String[] strings;

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        PublicKey publicKey;
        // Read once, so the entry and exit traces of one call are both made or both skipped.
        final boolean logging = RSAKeyFactory.debug != null;
        if (logging) {
            debug.entry(Debug.TYPE_FINE, className, strings[16], keySpec);
        }
        try {
            // A modulus and exponent spec is wrapped directly in the provider's RSAPublicKey, with
            // no other factory involved.
            if (keySpec instanceof RSAPublicKeySpec) {
                RSAPublicKeySpec rsaPublicKeySpec = (RSAPublicKeySpec)keySpec;
                publicKey = new RSAPublicKey(rsaPublicKeySpec.getModulus(), rsaPublicKeySpec.getPublicExponent());
                if (logging) {
                    debug.exit(Debug.TYPE_FINE, className, strings[16], publicKey);
                }
                return publicKey;
            }
            // A label spec does not carry key values; its label bytes are re-encoded from one
            // table charset to another, and the same bytes both initialize KeyPairUtils and fetch
            // the pair, whose public half is returned.
            if (keySpec instanceof KeyLabelKeySpec) {
                final KeyPairUtils keyPairUtils = new KeyPairUtils();
                final RSAKeyHWAttributes rsaKeyHWAttributes = new RSAKeyHWAttributes((byte)0, (byte)4);
                byte[] bytes = null;
                try {
                    bytes = new String(((KeyLabelKeySpec)keySpec).getLabelBytes(), strings[20]).getBytes(strings[27]);
                }
                catch (UnsupportedEncodingException ignored) {}
                // A size of 0 is passed because no modulus is known on this path; the attribute
                // pair (0, 4) differs from the (2, 4) used when importing clear private keys.
                keyPairUtils.initialize(0, null, rsaKeyHWAttributes, bytes);
                if (logging) {
                    try {
                        debug.text(Debug.TYPE_PUBLIC, className, strings[16], strings[23] + new String(bytes, strings[27]));
                    }
                    catch (UnsupportedEncodingException ignored) {}
                }
                final KeyPair keyPair = keyPairUtils.getKeyPair(bytes);
                if (logging) {
                    debug.exit(Debug.TYPE_FINE, className, strings[16], keyPair.getPublic());
                }
                return keyPair.getPublic();
            }
            // The X.509 bytes are parsed by the RSAPublicKey byte-array constructor; a malformed
            // encoding raises InvalidKeyException, which the handler below converts.
            if (keySpec instanceof X509EncodedKeySpec) {
                final X509EncodedKeySpec x509EncodedKeySpec = (X509EncodedKeySpec)keySpec;
                publicKey = new RSAPublicKey(x509EncodedKeySpec.getEncoded());
                if (logging) {
                    debug.exit(Debug.TYPE_FINE, className, strings[16], publicKey);
                }
                return publicKey;
            }
            if (logging) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[16], strings[24]);
                debug.exit(Debug.TYPE_FINE, className, strings[16]);
            }
            // Any other spec type, including every private key spec, is rejected here.
            throw new InvalidKeySpecException(strings[7]);
        }
        catch (InvalidKeyException e) {
            if (logging) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[16], e);
                debug.exit(Debug.TYPE_FINE, className, strings[16]);
            }
            // Rewrapped because engineGeneratePublic may only throw InvalidKeySpecException; the
            // cause's message follows a fixed prefix.
            throw new InvalidKeySpecException(strings[29] + e.getMessage());
        }
    }
    
    @Override
    protected PrivateKey engineGeneratePrivate(final KeySpec keySpec) throws InvalidKeySpecException {
        final boolean logging = RSAKeyFactory.debug != null;
        if (logging) {
            RSAKeyFactory.debug.entry(Debug.TYPE_FINE, RSAKeyFactory.className, RSAKeyFactory.strings[6], keySpec);
        }
        // Plain and CRT specs share one import path and differ only in where the public exponent
        // comes from.
        if (keySpec instanceof RSAPrivateCrtKeySpec || keySpec instanceof RSAPrivateKeySpec) {
            try {
                BigInteger modulus;
                PublicKey publicKey;
                PrivateKey privateKey;
                // RSAPrivateCrtKeySpec extends RSAPrivateKeySpec, so it must be tested first;
                // otherwise a CRT spec would take the plain branch and its real public exponent
                // would be replaced.
                if (keySpec instanceof RSAPrivateCrtKeySpec) {
                    if (logging) {
                        RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[6], RSAKeyFactory.strings[28]);
                    }
                    modulus = ((RSAPrivateCrtKeySpec)keySpec).getModulus();
                    // A software KeyFactory, chosen by algorithm and provider names from the
                    // table, parses the clear values; an InvalidKeySpecException it throws
                    // propagates unchanged.
                    final KeyFactory keyFactory = KeyFactory.getInstance(RSAKeyFactory.strings[1], RSAKeyFactory.strings[10]);
                    publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(((RSAPrivateCrtKeySpec)keySpec).getModulus(), ((RSAPrivateCrtKeySpec)keySpec).getPublicExponent()));
                    privateKey = keyFactory.generatePrivate(keySpec);
                }
                else {
                    if (logging) {
                        RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[6], RSAKeyFactory.strings[12]);
                    }
                    modulus = ((RSAPrivateKeySpec)keySpec).getModulus();
                    final KeyFactory keyFactory = KeyFactory.getInstance(RSAKeyFactory.strings[1], RSAKeyFactory.strings[10]);
                    // A plain private spec has no public exponent, so 65537 is assumed for the
                    // paired public key.
                    publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(((RSAPrivateKeySpec)keySpec).getModulus(), BigInteger.valueOf(65537L)));
                    privateKey = keyFactory.generatePrivate(keySpec);
                }
                final KeyPairUtils keyPairUtils = new KeyPairUtils();
                final byte[] modulusBytes = modulus.toByteArray();
                // The size given to initialize comes from the modulus; for a 2048-bit modulus,
                // bitLength yields 2048.
                int keySize;
                if (modulusBytes[0] > 127) {
                    keySize = modulusBytes.length * 8;
                }
                else {
                    keySize = modulus.bitLength();
                }
                // Both halves must exist before generatePrivateHWKey, which takes the public and
                // private key together.
                keyPairUtils.initialize(keySize, null, new RSAKeyHWAttributes((byte)2, (byte)4), null);
                return keyPairUtils.generatePrivateHWKey(publicKey, privateKey);
            }
            catch (NoSuchAlgorithmException e) {
                if (logging) {
                    RSAKeyFactory.debug.exception(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[6], e);
                }
                // A missing algorithm or provider becomes InvalidKeySpecException, with the
                // cause's message after a fixed prefix.
                throw new InvalidKeySpecException(RSAKeyFactory.strings[2] + e.getMessage());
            }
            catch (NoSuchProviderException e) {
                if (logging) {
                    RSAKeyFactory.debug.exception(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[6], e);
                }
                throw new InvalidKeySpecException(RSAKeyFactory.strings[2] + e.getMessage());
            }
        }
        // Rebuilds a hardware key from its token and attributes; this reverses the RSAPrivateHWKey
        // case in engineGetKeySpec.
        if (keySpec instanceof RSAPrivateHWKeySpec) {
            if (logging) {
                RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[6], RSAKeyFactory.strings[4]);
            }
            try {
                return new RSAPrivateHWKey(((RSAPrivateHWKeySpec)keySpec).getToken(), ((RSAPrivateHWKeySpec)keySpec).getAttributes());
            }
            catch (InvalidKeyException e) {
                if (logging) {
                    RSAKeyFactory.debug.exception(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[6], e);
                }
                throw new InvalidKeySpecException(RSAKeyFactory.strings[2] + e.getMessage());
            }
        }
        // Same label lookup as in engineGeneratePublic, but the private half of the pair is
        // returned.
        if (keySpec instanceof KeyLabelKeySpec) {
            if (logging) {
                RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[6], RSAKeyFactory.strings[8]);
            }
            final KeyPairUtils keyPairUtils = new KeyPairUtils();
            final RSAKeyHWAttributes rsaKeyHWAttributes = new RSAKeyHWAttributes((byte)0, (byte)4);
            byte[] bytes = null;
            try {
                bytes = new String(((KeyLabelKeySpec)keySpec).getLabelBytes(), RSAKeyFactory.strings[20]).getBytes(RSAKeyFactory.strings[27]);
            }
            catch (UnsupportedEncodingException ignored) {}
            keyPairUtils.initialize(0, null, rsaKeyHWAttributes, bytes);
            if (logging) {
                try {
                    RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[16], RSAKeyFactory.strings[23] + new String(bytes, RSAKeyFactory.strings[27]));
                }
                catch (UnsupportedEncodingException ignored) {}
            }
            final KeyPair keyPair = keyPairUtils.getKeyPair(bytes);
            if (logging) {
                RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.className, RSAKeyFactory.strings[6], keyPair.getPrivate());
            }
            return keyPair.getPrivate();
        }
        // The software factory decodes the PKCS#8 bytes; the cast expects an RSAPrivateKey, whose
        // modulus then sizes the key, and the public exponent is again taken as 65537.
        if (keySpec instanceof PKCS8EncodedKeySpec) {
            try {
                final KeyFactory keyFactory = KeyFactory.getInstance(RSAKeyFactory.strings[1], RSAKeyFactory.strings[10]);
                final PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
                final BigInteger modulus = ((RSAPrivateKey)privateKey).getModulus();
                final PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537L)));
                final KeyPairUtils keyPairUtils = new KeyPairUtils();
                final RSAKeyHWAttributes rsaKeyHWAttributes = new RSAKeyHWAttributes((byte)2, (byte)4);
                // On this path the size is always the modulus bit length.
                keyPairUtils.initialize(modulus.bitLength(), null, rsaKeyHWAttributes, null);
                return keyPairUtils.generatePrivateHWKey(publicKey, privateKey);
            }
            catch (NoSuchAlgorithmException e) {
                // Unlike the handlers in the spec branch, these two drop the cause's message and
                // throw a fixed text.
                if (logging) {
                    RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[6], RSAKeyFactory.strings[14]);
                    RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.className, RSAKeyFactory.strings[6]);
                }
                throw new InvalidKeySpecException(RSAKeyFactory.strings[0]);
            }
            catch (NoSuchProviderException e) {
                if (logging) {
                    RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[6], RSAKeyFactory.strings[15]);
                    RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.className, RSAKeyFactory.strings[6]);
                }
                throw new InvalidKeySpecException(RSAKeyFactory.strings[22]);
            }
        }
        if (logging) {
            RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[6], RSAKeyFactory.strings[30]);
            RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.className, RSAKeyFactory.strings[6]);
        }
        // Reached only when the spec matches none of the types above, after the trace exit.
        throw new InvalidKeySpecException(RSAKeyFactory.strings[25]);
    }
    
    @Override
    protected KeySpec engineGetKeySpec(final Key key, final Class clazz) throws InvalidKeySpecException {
        // The allowed spec classes are resolved by name from the table on each call, so a failed
        // lookup raises ClassNotFoundException, which is converted at the end.
        try {
            if (RSAKeyFactory.debug != null) {
                final Object[] array = { key, clazz };
                RSAKeyFactory.debug.entry(Debug.TYPE_FINE, RSAKeyFactory.className, RSAKeyFactory.strings[18], array);
            }
            // Any RSA public key can be exported, not just this provider's; isAssignableFrom
            // accepts the named spec class or any subclass of it as the requested type.
            if (key instanceof java.security.interfaces.RSAPublicKey) {
                final Class rsaPublicKeySpecClass = Class.forName(RSAKeyFactory.strings[5]);
                final Class x509EncodedKeySpecClass = Class.forName(RSAKeyFactory.strings[13]);
                KeySpec keySpec;
                if (rsaPublicKeySpecClass.isAssignableFrom(clazz)) {
                    final java.security.interfaces.RSAPublicKey rsaKey = (java.security.interfaces.RSAPublicKey)key;
                    // Modulus and exponent are copied from the key, while the X.509 branch uses
                    // the key's own encoding instead.
                    keySpec = new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent());
                }
                else if (x509EncodedKeySpecClass.isAssignableFrom(clazz)) {
                    keySpec = new X509EncodedKeySpec(key.getEncoded());
                }
                else {
                    if (RSAKeyFactory.debug != null) {
                        RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[18], RSAKeyFactory.strings[7]);
                    }
                    throw new InvalidKeySpecException(RSAKeyFactory.strings[7]);
                }
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.className, RSAKeyFactory.strings[18], keySpec);
                }
                return keySpec;
            }
            // A hardware private key exports only its token, type and usage; engineGeneratePrivate
            // can rebuild the key from such a spec.
            if (key instanceof RSAPrivateHWKey) {
                if (Class.forName(RSAKeyFactory.strings[26]).isAssignableFrom(clazz)) {
                    final RSAPrivateHWKey rsaPrivateHWKey = (RSAPrivateHWKey)key;
                    final RSAPrivateHWKeySpec rsaPrivateHWKeySpec = new RSAPrivateHWKeySpec(rsaPrivateHWKey.getToken(), rsaPrivateHWKey.getType(), rsaPrivateHWKey.getUsage());
                    if (RSAKeyFactory.debug != null) {
                        RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.className, RSAKeyFactory.strings[18], rsaPrivateHWKeySpec);
                    }
                    return rsaPrivateHWKeySpec;
                }
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[18], RSAKeyFactory.strings[7]);
                }
                throw new InvalidKeySpecException(RSAKeyFactory.strings[7]);
            }
            else {
                // Any other key, including a software private key, cannot be exported.
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[18], RSAKeyFactory.strings[30]);
                }
                throw new InvalidKeySpecException(RSAKeyFactory.strings[25]);
            }
        }
        catch (ClassNotFoundException ex) {
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.exception(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[18], ex);
            }
            throw new InvalidKeySpecException(RSAKeyFactory.strings[19] + ex.getMessage());
        }
    }
    
    @Override
    protected Key engineTranslateKey(final Key key) throws InvalidKeyException {
        try {
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.entry(Debug.TYPE_FINE, RSAKeyFactory.className, RSAKeyFactory.strings[9], key);
            }
            // Only RSA public keys are translated; other keys throw InvalidKeySpecException here,
            // which the handler at the end converts to InvalidKeyException.
            if (!(key instanceof java.security.interfaces.RSAPublicKey)) {
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.text(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[9], RSAKeyFactory.strings[17]);
                }
                throw new InvalidKeySpecException(RSAKeyFactory.strings[25]);
            }
            // A key that is already the provider's RSAPublicKey is returned unchanged.
            if (key instanceof RSAPublicKey) {
                if (RSAKeyFactory.debug != null) {
                    RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.className, RSAKeyFactory.strings[9], key);
                }
                return key;
            }
            // Any other RSA public key is exported as an RSAPublicKeySpec and rebuilt through the
            // first branch of engineGeneratePublic as the provider's RSAPublicKey.
            final PublicKey publicKey = this.engineGeneratePublic(this.engineGetKeySpec(key, RSAPublicKeySpec.class));
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.exit(Debug.TYPE_FINE, RSAKeyFactory.className, RSAKeyFactory.strings[9], publicKey);
            }
            return publicKey;
        }
        catch (InvalidKeySpecException ex) {
            if (RSAKeyFactory.debug != null) {
                RSAKeyFactory.debug.exception(Debug.TYPE_PUBLIC, RSAKeyFactory.className, RSAKeyFactory.strings[9], ex);
            }
            // Adds a fixed prefix to the spec error's message, since this method may only throw
            // InvalidKeyException.
            throw new InvalidKeyException(RSAKeyFactory.strings[21] + ex.getMessage());
        }
    }
    
    // Decodes the packed string table: each part holds length-prefixed chunks, XORed with a per-part key and a 7-byte mask
    static {
        // Holds the entries of both parts; count advances once per decoded chunk.
        final String[] decoded = new String[31];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Length of the first chunk; each later length is read from the character just before its
        // chunk.
        int chunkLength = '2';
        // Starts at -1 because each pass increments first, which on later passes also steps over
        // that length character.
        int position = -1;
        int key = 249;
        // Set once the second part starts, so the loop ends after that part instead of switching
        // again.
        boolean lastPart = false;
        while (true) {
            if (packed.isEmpty()) break;
            ++position;
            final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0: {
                        mask = 0xCF;
                        break;
                    }
                    case 1: {
                        mask = 0xDE;
                        break;
                    }
                    case 2: {
                        mask = 0x8D;
                        break;
                    }
                    case 3: {
                        mask = 0xBB;
                        break;
                    }
                    case 4: {
                        mask = 0x4C;
                        break;
                    }
                    case 5: {
                        mask = 0xF1;
                        break;
                    }
                    default: {
                        mask = 0x70;
                        break;
                    }
                }
                // The mask repeats every 7 characters, so characters 0 and 7 of a chunk both use
                // 0xCF, and i restarts at 0 for each chunk.
                chars[i] = (char)(chars[i] ^ (key ^ mask));
                ++i;
            } while (i < chars.length);
            // Interned, so equal texts share one instance.
            decoded[count++] = new String(chars).intern();
            // Moves past the chunk; if data remain in this part, the character there gives the
            // next chunk's length.
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            // Switches to the second part, with new data, a new first chunk length, a new key and
            // position reset.
            lastPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = '!';
            position = -1;
            key = 159;
        }
        // The table is published before debug and className read from it.
        strings = decoded;
        // A null result turns tracing off in every method.
        RSAKeyFactory.debug = Debug.getInstance(RSAKeyFactory.strings[11]);
        RSAKeyFactory.className = RSAKeyFactory.strings[3];
    }
}
