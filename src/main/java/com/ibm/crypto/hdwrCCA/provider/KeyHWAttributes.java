/*
 * A serializable view of a hardware key's type and usage bytes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

public interface KeyHWAttributes extends Serializable
{
    byte getKeyType();

    byte getKeyUsage();
}
