/*
 * Declares four padding operations over a region of a byte array; pad and padWithLen declare
 * ShortBufferException, while unpad and padLength declare none.
 */
package com.ibm.crypto.hdwrCCA.provider;

import javax.crypto.ShortBufferException;

interface Padding {

    int pad(byte[] data, int offset, int len) throws ShortBufferException;

    void padWithLen(byte[] data, int offset, int len) throws ShortBufferException;

    int unpad(byte[] data, int offset, int len);

    int padLength(int len);
}
