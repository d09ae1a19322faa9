/*
 * Defines a block transform contract in which both init overloads reach the key only through
 * initKey or initKeyWithSpec, and encrypt and decrypt work on caller-supplied offsets and lengths.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

// A raw block transform: a block cipher keeps its key through initKey, a mode
// over it overrides init and chains the blocks.
abstract class SymmetricCipher {

    abstract int getBlockSize();

    public abstract byte[] getIV();

    /**
     * Empty by default, so a subclass that overrides neither this nor init keeps no key.
     */
    void initKey(Key key) throws InvalidKeyException {
    }

    /**
     * Drops params by default, so a subclass that needs them must override this method or init.
     */
    void initKeyWithSpec(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
        initKey(key);
    }

    void init(Key key) throws InvalidKeyException {
        initKey(key);
    }

    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        initKeyWithSpec(key, params);
    }

    public void reset() {
    }

    abstract void encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
        throws IllegalBlockSizeException;

    abstract void decrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset)
        throws IllegalBlockSizeException;
}
