/*
 * Renders an EC point as text: "(x, y)" in decimal, or "(infinity)" for the point at infinity.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.ECPoint;

final class ECPointFormatter
{
    private ECPointFormatter()
    {
    }

    static String format(ECPoint point)
    {
        if (ECPoint.POINT_INFINITY.equals(point))
        {
            return "(infinity)";
        }
        return "(" + point.getAffineX() + ", " + point.getAffineY() + ")";
    }
}
