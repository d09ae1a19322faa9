/*
 * A serializable record of one stored key: alias, owner, date, key type, certificate chain, sealed
 * tokens and private key, and card attributes. Its fields are package-private and set directly.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

import javax.crypto.SealedObject;

final class HWKeyEntryRACF implements Serializable
{
    static final long serialVersionUID = 1L;

    Date date;
    String alias;
    String certOwner;
    int keyType;
    Certificate chain[];
    SealedObject encToken;
    SealedObject externalKeyToken;
    SealedObject encodedPrivateKey;
    KeyHWAttributes keyAttribs;
}
