/*
 * A CipherSpi that forwards each operation to a SunJCE Cipher built from its current mode and
 * padding. Setting mode or padding replaces that delegate, so any state from an earlier init is
 * lost and both have to be set before init. Key size is the one answer not taken from the
 * delegate.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

// DES in the given mode and padding. The work is handed to the JDK's own DES
// cipher; a null mode or padding is the JDK's default.
final class DESCipher extends CipherSpi {

    /**
     * Both settings are kept so that changing one rebuilds the delegate with the other still
     * applied.
     */
    private String mode;
    private String padding;
    private Cipher cipher;

    DESCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.mode = mode;
        this.padding = padding;
        cipher = jdkCipher();
    }

    private Cipher jdkCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        // With neither set, plain "DES" lets SunJCE choose; once one is set the other is filled
        // in, e.g. mode CBC with no padding gives "DES/CBC/PKCS5Padding".
        String transformation = (mode == null && padding == null) ? "DES"
            : "DES/" + (mode == null ? "ECB" : mode) + "/" + (padding == null ? "PKCS5Padding" : padding);
        // If SunJCE is not installed, getProvider gives null and Cipher.getInstance then throws
        // IllegalArgumentException.
        return Cipher.getInstance(transformation, Security.getProvider("SunJCE"));
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        this.mode = mode;
        try {
            cipher = jdkCipher();
        } catch (NoSuchPaddingException e) {
            // engineSetMode may only throw NoSuchAlgorithmException, so a padding failure from the
            // rebuild is reported as that, with its message but not its cause.
            throw new NoSuchAlgorithmException(e.getMessage());
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        this.padding = padding;
        try {
            cipher = jdkCipher();
        } catch (NoSuchAlgorithmException e) {
            // Same conversion in the other direction: an algorithm failure is reported as
            // NoSuchPaddingException, keeping only the message.
            throw new NoSuchPaddingException(e.getMessage());
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return cipher.getBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return cipher.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return cipher.getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return cipher.getParameters();
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // The delegate's init checks the key; a key it does not accept raises InvalidKeyException
        // from there.
        cipher.init(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(opmode, key, params, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(opmode, key, params, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // The result is exactly the delegate's, including null when the input is too short to
        // complete a new block.
        return cipher.update(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException {
        return cipher.update(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        return cipher.doFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    // A DES key always holds 56 key bits.
    @Override
    protected int engineGetKeySize(Key key) {
        return 56;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        // Wrapping goes through the delegate, which must have been initialised in wrap mode.
        return cipher.wrap(key);
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {
        // Unwrapping likewise needs the delegate initialised in unwrap mode.
        return cipher.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }
}
