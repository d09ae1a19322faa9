/*
 * Computes public points from private values on curves over prime fields, using BigInteger
 * arithmetic modulo p. multiplyPoint drives a ladder over add and twice, and both finish through
 * point, which applies the shared chord-and-tangent formula. The point at infinity is
 * ECPoint.POINT_INFINITY throughout and is handled before any coordinate is read.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

// Point arithmetic on curves over prime fields, in affine coordinates.
final class ECPointMath
{
    private static final BigInteger TWO = BigInteger.valueOf(2);
    private static final BigInteger THREE = BigInteger.valueOf(3);

    private ECPointMath()
    {
    }

    // W = d * G, by a Montgomery ladder: the same two operations for every bit of d.
    static ECPoint multiplyPoint(BigInteger d, ECPoint g, EllipticCurve curve) throws InvalidKeyException
    {
        if (!(curve.getField() instanceof ECFieldFp) || d.signum() <= 0)
        {
            throw new InvalidKeyException("private value must be positive, on a curve over a prime field");
        }
        BigInteger p = ((ECFieldFp) curve.getField()).getP();
        ECPoint r0 = ECPoint.POINT_INFINITY;
        ECPoint r1 = g;
        // After each step r1 = r0 + G. For d = 5 (binary 101), (O, G) goes to (G, 2G), then (2G,
        // 3G), then (5G, 6G), so r0 = 5G.
        for (int i = d.bitLength() - 1; i >= 0; i--)
        {
            if (d.testBit(i))
            {
                r0 = add(r0, r1, curve, p);
                r1 = twice(r1, curve, p);
            }
            else
            {
                r1 = add(r0, r1, curve, p);
                r0 = twice(r0, curve, p);
            }
        }
        // Infinity here means d is a multiple of the order of g.
        if (ECPoint.POINT_INFINITY.equals(r0))
        {
            throw new InvalidKeyException("private value is a multiple of the order");
        }
        return r0;
    }

    private static ECPoint add(ECPoint a, ECPoint b, EllipticCurve curve, BigInteger p)
    {
        if (ECPoint.POINT_INFINITY.equals(a))
        {
            return b;
        }
        if (ECPoint.POINT_INFINITY.equals(b))
        {
            return a;
        }
        BigInteger x1 = a.getAffineX(), y1 = a.getAffineY(), x2 = b.getAffineX(), y2 = b.getAffineY();
        // Equal x means the same point, which is doubled, or its negative, whose sum is infinity;
        // this also keeps modInverse from being given zero.
        if (x1.equals(x2))
        {
            return y1.equals(y2) ? twice(a, curve, p) : ECPoint.POINT_INFINITY;
        }
        BigInteger lambda = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p)).mod(p);
        return point(lambda, x1, y1, x2, p);
    }

    private static ECPoint twice(ECPoint a, EllipticCurve curve, BigInteger p)
    {
        // A point with y = 0 is its own negative, so its double is infinity; this also avoids
        // inverting 2y = 0.
        if (ECPoint.POINT_INFINITY.equals(a) || a.getAffineY().signum() == 0)
        {
            return ECPoint.POINT_INFINITY;
        }
        BigInteger x = a.getAffineX(), y = a.getAffineY();
        // Tangent slope (3x² + a) / 2y mod p.
        BigInteger lambda = x.multiply(x).multiply(THREE).add(curve.getA())
            .multiply(y.multiply(TWO).modInverse(p)).mod(p);
        return point(lambda, x, y, x, p);
    }

    private static ECPoint point(BigInteger lambda, BigInteger x1, BigInteger y1, BigInteger x2, BigInteger p)
    {
        // x3 = λ² − x1 − x2 and y3 = λ(x1 − x3) − y1; BigInteger.mod keeps both in the range 0 to
        // p − 1.
        BigInteger x3 = lambda.multiply(lambda).subtract(x1).subtract(x2).mod(p);
        return new ECPoint(x3, lambda.multiply(x1.subtract(x3)).subtract(y1).mod(p));
    }
}
