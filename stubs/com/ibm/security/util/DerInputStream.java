// Stand-in for the maker's library class of this name, written from its callers:
// a cursor over DER elements; BouncyCastle finds where each element ends.
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;

public class DerInputStream {

    private final byte[] buffer;
    private int position;

    public DerInputStream(byte[] data) {
        buffer = data;
    }

    public DerValue getDerValue() throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(buffer, position, buffer.length - position);
        new ASN1InputStream(in).readObject();
        int end = buffer.length - in.available();
        DerValue value = new DerValue(Arrays.copyOfRange(buffer, position, end));
        position = end;
        return value;
    }

    public DerValue[] getSequence(int sizeHint) throws IOException {
        DerValue sequence = getDerValue();
        if (sequence.getTag() != DerValue.tag_SequenceOf) {
            throw new IOException("not a SEQUENCE");
        }
        List<DerValue> elements = new ArrayList<>();
        while (sequence.getData().available() > 0) {
            elements.add(sequence.getData().getDerValue());
        }
        return elements.toArray(new DerValue[0]);
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public BigInteger getBigInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    public byte[] getBitString() throws IOException {
        return getDerValue().getBitString();
    }

    public ObjectIdentifier getOID() throws IOException {
        return getDerValue().getOID();
    }

    public int available() {
        return buffer.length - position;
    }

    /**
     * Goes back to the start of the buffer; this stub has no mark(), unlike the library class,
     * whose reset returns to the last mark.
     */
    public void reset() {
        position = 0;
    }
}
