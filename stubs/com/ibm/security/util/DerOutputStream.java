// Stand-in for the maker's library class of this name, written from its callers:
// collects DER elements; BouncyCastle encodes them.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;

/**
 * Unlike the library class, this stub does not extend ByteArrayOutputStream, so raw writes and
 * size() are absent; bytes go in only through the put methods and write(tag, contents).
 */
public class DerOutputStream {

    private final ByteArrayOutputStream out;

    public DerOutputStream() {
        out = new ByteArrayOutputStream();
    }

    public DerOutputStream(int initialSize) {
        out = new ByteArrayOutputStream(initialSize);
    }

    public void putInteger(BigInteger value) throws IOException {
        put(new ASN1Integer(value));
    }

    public void putInteger(int value) throws IOException {
        put(new ASN1Integer(value));
    }

    public void putOctetString(byte[] octets) throws IOException {
        put(new DEROctetString(octets));
    }

    public void putBitString(byte[] bits) throws IOException {
        put(new DERBitString(bits));
    }

    public void putNull() throws IOException {
        put(DERNull.INSTANCE);
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        put(new ASN1ObjectIdentifier(oid.toString()));
    }

    public void putPrintableString(String text) throws IOException {
        try {
            put(new DERPrintableString(text, true));
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public void putDerValue(DerValue value) throws IOException {
        out.writeBytes(value.toByteArray());
    }

    public void putSequence(DerValue[] elements) throws IOException {
        DerOutputStream body = new DerOutputStream();
        for (DerValue element : elements) {
            body.putDerValue(element);
        }
        write(DerValue.tag_SequenceOf, body);
    }

    public void write(byte tag, DerOutputStream contents) throws IOException {
        putDerValue(new DerValue(tag, contents.toByteArray()));
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    private void put(ASN1Primitive value) throws IOException {
        out.writeBytes(value.getEncoded(ASN1Encoding.DER));
    }
}
