/*
 * Implements a JCE cipher engine by handing every call to one DESCipher built in the constructor,
 * so mode, padding, init, update, final, wrap and unwrap all behave as that delegate does. The
 * delegate is built from the two entries of the class's own string table, which the static
 * initializer fills before any instance exists. Only the block size is answered locally. Callers
 * reach these methods through javax.crypto.Cipher, which calls init before update and doFinal.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class DCNP extends CipherSpi
{
    /**
     * Holds all cipher state: mode, padding, key and buffered input live in the delegate, not
     * here.
     */
    private DESCipher cipher;
    private static final String[] params;

    /**
     * If DESCipher's constructor throws, the stack trace is printed and cipher stays null, so
     * later engine calls throw NullPointerException.
     */
    public DCNP()
    {
    	try {
    		// The table entries are passed in reverse order: index 1 first, index 0 second.
    		cipher = new DESCipher(params[1], params[0]);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
	@Override
    protected void engineSetMode(String mode)
	throws NoSuchAlgorithmException
	{
    	// Mode validation is the delegate's; an unsupported mode comes back as its
    	// NoSuchAlgorithmException.
    	cipher.engineSetMode(mode);
	}

	@Override
    protected void engineSetPadding(String padding)
                throws NoSuchPaddingException
	{
    	cipher.engineSetPadding(padding);
	}

	@Override
	protected int engineGetBlockSize() {
		// Fixed at 8 bytes, the DES block size, and not asked of the delegate.
		return 8;
	}

	@Override
	protected int engineGetOutputSize(int inputLength) {
		// Output sizing depends on the delegate's buffered bytes and padding, so it must come from
		// the delegate.
		return cipher.engineGetOutputSize(inputLength);
	}

	@Override
    protected byte[] engineGetIV()
	{
    	return cipher.engineGetIV();
	}

	@Override
    protected AlgorithmParameters engineGetParameters()
	{
    	return cipher.engineGetParameters();
	}

	@Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
                throws InvalidKeyException
	{
    	// Each of the three init overloads forwards its arguments unchanged, so key and parameter
    	// checks happen in the delegate.
    	cipher.engineInit(opmode, key, random);
	}

	@Override
    protected void engineInit(int opmode, Key key,
                                AlgorithmParameterSpec params,
                                SecureRandom random)
                throws InvalidKeyException,
                InvalidAlgorithmParameterException
	{
    	cipher.engineInit(opmode, key, params, random);
	}

	@Override
    protected void engineInit(int opmode, Key key,
                                AlgorithmParameters params,
                                SecureRandom random)
                throws InvalidKeyException,
                InvalidAlgorithmParameterException
	{
    	cipher.engineInit(opmode, key, params, random);
	}

	@Override
    protected byte[] engineUpdate(byte[] input, int inputOffset,
                                int inputLen)
	{
    	return cipher.engineUpdate(input, inputOffset, inputLen);
	}

	@Override
    protected int engineUpdate(byte[] input, int inputOffset,
                                int inputLen,
                                byte[] output, int outputOffset)
                throws ShortBufferException
	{
    	// ShortBufferException is the delegate's when output lacks room from outputOffset on.
    	return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
	}

	@Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset,
                                int inputLen)
                throws IllegalBlockSizeException, BadPaddingException
	{
    	return cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	@Override
    protected int engineDoFinal(byte[] input, int inputOffset,
                                int inputLen,
                                byte[] output, int outputOffset)
                throws IllegalBlockSizeException,
                ShortBufferException,
                BadPaddingException
	{
    	// Padding errors and non-block-multiple input surface from the delegate as
    	// BadPaddingException or IllegalBlockSizeException.
    	return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	@Override
    protected int engineGetKeySize(Key key)
	{
    	return cipher.engineGetKeySize(key);
	}

	@Override
    protected byte[] engineWrap(Key key)
                throws IllegalBlockSizeException,
                InvalidKeyException
	{
    	// Wrapping relies on the delegate having been initialised in wrap mode.
    	return cipher.engineWrap(key);
	}

	@Override
    protected Key engineUnwrap(byte[] wrappedKey,
                                String wrappedKeyAlgorithm,
                                int wrappedKeyType)
                throws InvalidKeyException,
                NoSuchAlgorithmException
	{
    	return cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
	}
	
    /**
     * Uses the same length-prefixed layout as the two-block decoder, but with one block and a
     * fixed key of 177.
     */
    static
    {
	// Decode the string table: length-prefixed parts, XOR-masked
	String[] decoded = new String[2];
	int count = 0;
	String data = "";
	int dataLength = "".length();
	// The first part is 9 chars long ('\t'); later lengths are read from the data.
	int partLength = '\t';
	int pos = -1;
	while (true) {
	    if (data.isEmpty()) break;
	    pos++;
	    char[] chars = data.substring(pos, pos + partLength).toCharArray();
	    int index = 0;
	    do {
		int mask;
		switch (index % 7) {
		case 0: mask = 174;
		    break;
		case 1: mask = 68;
		    break;
		case 2: mask = 58;
		    break;
		case 3: mask = 151;
		    break;
		case 4: mask = 246;
		    break;
		case 5: mask = 244;
		    break;
		default: mask = 144;
		}
		// At index 3 the mask is 151, so each char there is XORed with 177 ^ 151 = 38.
		chars[index] = (char) (chars[index] ^ (177 ^ mask));
		index++;
	    } while (index < chars.length);
	    decoded[count++] = new String(chars).intern();
	    pos += partLength;
	    // The loop ends once pos reaches the end of the data, after the last part has been stored.
	    if (pos >= dataLength) {
		break;
	    }
	    partLength = data.charAt(pos);
	}
	params = decoded;
    }
}
