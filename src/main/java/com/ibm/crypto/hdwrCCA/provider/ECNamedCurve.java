package com.ibm.crypto.hdwrCCA.provider;

final class ECNamedCurve
{
    private ECNamedCurve()
    {
    }

    // Curve families: a family and a field size name one curve; the card's codes for them are not known, these are plain ones.
    enum CurveType
    {
        PRIME((byte) 0),
        BRAINPOOL((byte) 1);

        private final byte code;

        CurveType(byte code)
        {
            this.code = code;
        }

        byte getCode()
        {
            return code;
        }

        static CurveType fromCode(byte code)
        {
            for (CurveType type : values())
            {
                if (type.code == code)
                {
                    return type;
                }
            }
            return null;
        }
    }
}
