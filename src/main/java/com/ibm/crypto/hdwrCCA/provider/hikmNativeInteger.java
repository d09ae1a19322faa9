/*
 * A mutable, serializable int box: the HIKM verbs take these as arguments and write return codes,
 * reason codes and output lengths into them with setValue.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

public final class hikmNativeInteger implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int value;

    public hikmNativeInteger(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    public String toString()
    {
        return Integer.toString(value);
    }
}
