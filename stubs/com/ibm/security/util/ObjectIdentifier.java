// Stand-in for the maker's library class of this name, written from its callers;
// BouncyCastle checks the arcs.
package com.ibm.security.util;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectIdentifier implements Serializable {

    private final String id;

    public ObjectIdentifier(int[] components) throws IOException {
        if (components.length < 2) {
            throw new IOException("an object identifier needs at least two arcs");
        }
        String dotted = Arrays.stream(components).mapToObj(Integer::toString).collect(Collectors.joining("."));
        try {
            id = new ASN1ObjectIdentifier(dotted).getId();
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Package-private and unchecked here, whereas the library class has a public constructor from
     * dotted text that checks the arcs.
     */
    ObjectIdentifier(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier && id.equals(((ObjectIdentifier) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
