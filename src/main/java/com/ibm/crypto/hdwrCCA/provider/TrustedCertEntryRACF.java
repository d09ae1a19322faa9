/*
 * A serializable record of one trusted certificate together with its alias, owner and date, held
 * in package-visible fields.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

final class TrustedCertEntryRACF implements Serializable
{
    static final long serialVersionUID = 1L;

    Date date;
    String alias;
    String certOwner;
    Certificate cert;
}
