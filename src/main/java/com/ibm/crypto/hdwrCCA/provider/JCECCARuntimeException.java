/*
 * An unchecked exception that carries a card service's return and reason codes. The message is
 * prefixed with the service name when one is given, e.g. "CSNDPKBJ: return code ...".
 */
package com.ibm.crypto.hdwrCCA.provider;

public class JCECCARuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final int returnCode;
    private final int reasonCode;

    public JCECCARuntimeException(int severity, String service, String message, int returnCode, int reasonCode)
    {
        super(service == null ? message : service + ": " + message);
        this.returnCode = returnCode;
        this.reasonCode = reasonCode;
    }

    public int getReturnCode()
    {
        return returnCode;
    }

    public int getReasonCode()
    {
        return reasonCode;
    }
}
