// Stand-in for the maker's library class of this name, written from its callers:
// one DER value (identifier octet and raw contents); BouncyCastle does the encoding work.
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.function.Function;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/**
 * Keeps only the identifier octet and the contents; an indefinite length, which the library class
 * converts, is refused here, and so are multi-octet tags.
 */
public class DerValue {

    public static final byte tag_OctetString = 0x04;
    public static final byte tag_SequenceOf = 0x30;

    private final byte tag;
    private final byte[] contents;
    private final DerInputStream data;

    public DerValue(byte[] encoding) throws IOException {
        if (ASN1Primitive.fromByteArray(encoding) == null) {
            throw new IOException("no DER value");
        }
        if ((encoding[0] & 0x1f) == 0x1f || encoding[1] == (byte) 0x80) {
            throw new IOException("multi-octet tag or indefinite length");
        }
        int header = (encoding[1] & 0x80) == 0 ? 2 : 2 + (encoding[1] & 0x7f);
        tag = encoding[0];
        contents = Arrays.copyOfRange(encoding, header, encoding.length);
        data = new DerInputStream(contents);
    }

    public DerValue(byte tag, byte[] contents) {
        this.tag = tag;
        this.contents = contents.clone();
        data = new DerInputStream(this.contents);
    }

    public byte getTag() {
        return tag;
    }

    public DerInputStream getData() {
        return data;
    }

    public BigInteger getInteger() throws IOException {
        return read(ASN1Integer::getInstance).getValue();
    }

    public BigInteger getPositiveBigInteger() throws IOException {
        return read(ASN1Integer::getInstance).getPositiveValue();
    }

    public byte[] getOctetString() throws IOException {
        return read(ASN1OctetString::getInstance).getOctets();
    }

    public ObjectIdentifier getOID() throws IOException {
        return new ObjectIdentifier(read(ASN1ObjectIdentifier::getInstance).getId());
    }

    byte[] getBitString() throws IOException {
        return read(ASN1BitString::getInstance).getBytes();
    }

    public byte[] toByteArray() throws IOException {
        // BouncyCastle writes the length; the identifier octet is then set to this tag
        byte[] encoding = new DEROctetString(contents).getEncoded(ASN1Encoding.DER);
        encoding[0] = tag;
        return encoding;
    }

    private <T> T read(Function<Object, T> getInstance) throws IOException {
        try {
            return getInstance.apply(ASN1Primitive.fromByteArray(toByteArray()));
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
