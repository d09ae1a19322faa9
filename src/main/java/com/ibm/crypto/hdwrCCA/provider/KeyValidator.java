package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

// Checks a key for a cipher and keeps its bytes.
abstract class KeyValidator {

    byte[] keyBytes;

    abstract void checkKey(Key key) throws InvalidKeyException;

    abstract void checkKey(Key key, AlgorithmParameterSpec params) throws InvalidKeyException;
}
