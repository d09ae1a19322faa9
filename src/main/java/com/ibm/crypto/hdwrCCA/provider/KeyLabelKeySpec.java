/*
 * Holds a key label as ISO-8859-1 bytes, one byte per character; characters outside that set
 * become '?'.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.StandardCharsets;
import java.security.spec.KeySpec;

public class KeyLabelKeySpec implements KeySpec
{
    private final byte[] labelBytes;

    public KeyLabelKeySpec(String label)
    {
        labelBytes = label.getBytes(StandardCharsets.ISO_8859_1);
    }

    public byte[] getLabelBytes()
    {
        // Returns a copy, so callers cannot change the stored label.
        return labelBytes.clone();
    }
}
