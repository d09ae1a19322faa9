// Stand-in for the maker's library class com.ibm.security.x509.AlgIdRSA, written from its callers:
// the AlgorithmIdentifier rsaEncryption (1.2.840.113549.1.1.1) with NULL parameters.
package com.ibm.security.x509;

public class AlgIdRSA extends AlgorithmId
{
    private static final long serialVersionUID = 1L;

    public AlgIdRSA()
    {
        super("1.2.840.113549.1.1.1", NULL_PARAMS);
    }
}
