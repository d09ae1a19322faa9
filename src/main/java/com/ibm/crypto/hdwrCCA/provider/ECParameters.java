/*
 * Holds elliptic-curve domain parameters over a prime field as an AlgorithmParametersSpi,
 * converting between ECParameterSpec, ECGenParameterSpec names and DER encodings. The four
 * instance fields are filled by either engineInit overload and read by engineGetEncoded,
 * engineGetParameterSpec and engineToString, so an init has to come first. Encoding prefers a
 * named-curve OID from CurveRegistry and falls back to explicit parameters built by encodeField,
 * encodeCurve and encodePoint. Decoding reverses this with decodeField, decodeCurve and
 * decodePoint, or with an OID lookup. Each method traces through the shared static Debug when it
 * is non-null and passes any throwable out through rethrow.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

public final class ECParameters extends AlgorithmParametersSpi
{
  /**
   * The curve, generator, order and cofactor are set together by an engineInit overload only after
   * its source spec is fully resolved, and are read back by the encoding, spec and text methods.
   */
  private EllipticCurve curve;
  private ECPoint generator;
  private BigInteger order;
  /**
   * Held as an int, so a decoded cofactor is narrowed with intValue.
   */
  private int cofactor;
  /**
   * Looked up in the static initializer from the string table; when it is null, every trace call
   * in the class is skipped.
   */
  private static Debug debug;
  /**
   * Passed as the class label in every Debug call.
   */
  private static String className;
  /**
   * Filled once by the static initializer and indexed throughout for method labels, trace text and
   * exception messages.
   */
  private static final String[] strings;

  // Decodes the string table from two packed segments of length-prefixed chunks
  static
  {
    String[] decoded = new String[55];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '3';
    int position = -1;
    int key = 83;
    int stage = -1;
    while (true)
    {
      if (packed.isEmpty()) break;
      // The first chunk's length is preset above, and each later chunk's length is read from the
      // char just before it; this increment steps past that char.
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      int index = 0;
      do
      {
        int mask;
        switch (index % 7)
        {
        case 0:
          mask = 34;
          break;
        case 1:
          mask = 200;
          break;
        case 2:
          mask = 32;
          break;
        case 3:
          mask = 194;
          break;
        case 4:
          mask = 150;
          break;
        case 5:
          mask = 173;
          break;
        default:
          mask = 138;
          break;
        }
        // Each char is XORed with the segment key combined with one of seven masks, chosen by the
        // char's position within its chunk.
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      }
      while (index < chars.length);
      // Interned so equal entries share one instance.
      decoded[count++] = new String(chars).intern();
      // When more input remains, the char at the new position is the next chunk's length.
      if ((position += chunkLength) < packedLength)
      {
        chunkLength = packed.charAt(position);
        continue;
      }
      // stage is set to 0 only by the switch below, so reaching here with stage 0 means the second
      // segment is done.
      if (stage == 0)
      {
        break;
      }
      // Switch to the second segment, which uses another key
      packed = "";
      packedLength = "".length();
      chunkLength = 'F';
      position = -1;
      key = 154;
      stage = 0;
    }
    strings = decoded;
    // Depends on the table, so it has to run after the loop.
    debug = Debug.getInstance(strings[10]);
    className = strings[26];
  }

  /**
   * Produces the DER form: a named-curve OID when CurveRegistry matches the parameters, otherwise
   * an explicit SEQUENCE of version 1, field, curve, uncompressed generator, order and cofactor.
   */
  @Override
  protected byte[] engineGetEncoded()
    throws IOException
  {
    try
    {
      try
      {
        if (false)
        {
          throw (IOException) null;
        }
        if (debug != null)
        {
          debug.entry(Debug.TYPE_FINE, className, strings[50]);
        }
      } catch (IOException e) {
        throw passThrough(e);
      }
      // A fresh spec is built from the fields so the registry can match it against the curves it
      // knows.
      ObjectIdentifier oid = CurveRegistry.lookupOid(new ECParameterSpec(this.curve, this.generator, this.order, this.cofactor));
      if (oid != null)
      {
        byte[] encodedOid = CurveRegistry.encodeOid(oid);

        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, className, strings[50], strings[44]);
          debug.exit(Debug.TYPE_FINE, className, strings[50], encodedOid);
        }

        return encodedOid;
      }

      if (debug != null)
      {
        debug.text(Debug.TYPE_PUBLIC, className, strings[50], strings[0]);
      }

      ECField field = this.curve.getField();
      DerOutputStream stream = new DerOutputStream();
      // Any IOException in this block, including the unsupported-field one thrown below, is caught
      // and rethrown wrapped, with strings[34] put before its message.
      try
      {
        // Version number goes first; engineInit(byte[]) reads it and discards it.
        stream.putInteger(1);
        // Only prime fields can be written, because encodeField takes an ECFieldFp.
        if (!(field instanceof ECFieldFp))
        {
          IOException unsupported = new IOException(strings[51]);

          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[50], unsupported);
            debug.exit(Debug.TYPE_FINE, className, strings[50]);
          }

          throw unsupported;
        }
        stream.putDerValue(encodeField((ECFieldFp) field));
        stream.putDerValue(encodeCurve(this.curve));

        // The generator is stored as an octet string in uncompressed form, sized to the curve's
        // field.
        stream.putOctetString(encodePoint(this.generator, this.curve));
        stream.putInteger(this.order);
        stream.putInteger(this.cofactor);

        // The collected elements are wrapped in an outer SEQUENCE tag.
        byte[] encoded = new DerValue(DerValue.tag_SequenceOf, stream.toByteArray()).toByteArray();

        if (debug != null)
        {
          debug.exit(Debug.TYPE_FINE, className, strings[50], encoded);
        }

        return encoded;
      }
      catch (IOException e)
      {
        IOException wrapped = new IOException(strings[34] + e.getMessage(), e);

        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[50], e);
          debug.exception(Debug.TYPE_PUBLIC, className, strings[50], wrapped);

          debug.exit(Debug.TYPE_FINE, className, strings[50]);
        }

        throw wrapped;
      }
    }
    catch (Throwable t)
    {
      // Any throwable, including those already traced above, leaves through rethrow with its type
      // kept.
      throw rethrow(t);
    }
  }

  /**
   * The format argument is only traced; every format returns the same bytes as engineGetEncoded().
   */
  @Override
  protected byte[] engineGetEncoded(String format) throws IOException {
    try {
      try {
        if (false) {
          throw (IOException) null;
        }
        if (debug != null) {
          debug.entry(Debug.TYPE_FINE, className, strings[50], format);
          debug.text(Debug.TYPE_PUBLIC, className, strings[50], strings[5] + format + strings[41]);
        }
      }
      catch (IOException e) {
        throw passThrough(e);
      }
      byte[] encoded = engineGetEncoded();

      if (debug != null) {
        debug.exit(Debug.TYPE_FINE, className, strings[50], encoded);
      }

      return encoded;
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Each call builds a new ECParameterSpec from the current fields rather than handing out a
   * stored one.
   */
  @Override
  protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> specClass)
    throws InvalidParameterSpecException
  {
    try
    {
      try
      {
        if (false)
        {
          throw (InvalidParameterSpecException) null;
        }
        if (debug != null)
        {
          debug.entry(Debug.TYPE_FINE, className, strings[54], specClass);
        }
      } catch (InvalidParameterSpecException e) {
        throw passThrough(e);
      }
      // A null class is rejected with a NullPointerException before any type test.
      if (specClass == null)
      {
        NullPointerException missing = new NullPointerException(strings[47]);

        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[54], missing);
          debug.exit(Debug.TYPE_FINE, className, strings[54]);
        }

        throw missing;
      }

      // isAssignableFrom passes ECParameterSpec itself or a supertype such as
      // AlgorithmParameterSpec; any other requested class fails.
      if (!specClass.isAssignableFrom(ECParameterSpec.class))
      {
        InvalidParameterSpecException unsupported = new InvalidParameterSpecException(strings[3]);

        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[54], unsupported);
          debug.exit(Debug.TYPE_FINE, className, strings[54]);
        }

        throw unsupported;
      }

      ECParameterSpec spec = new ECParameterSpec(this.curve, this.generator, this.order, this.cofactor);
      if (debug != null)
      {
        debug.exit(Debug.TYPE_FINE, className, strings[54], spec);
      }

      // The cast is checked against specClass, which the test above has already matched.
      return specClass.cast(spec);
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * Accepts an ECParameterSpec as it is, or an ECGenParameterSpec whose name CurveRegistry
   * resolves to a spec; every other spec type fails.
   */
  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException
  {
    try
    {
      try
      {
        if (false)
        {
          throw (InvalidParameterSpecException) null;
        }
        if (debug != null)
        {
          debug.entry(Debug.TYPE_FINE, className, strings[25], paramSpec);
        }
      } catch (InvalidParameterSpecException e) {
        throw passThrough(e);
      }
      ECParameterSpec spec;
      if (paramSpec instanceof ECParameterSpec)
      {
        spec = (ECParameterSpec) paramSpec;
      }
      else if (paramSpec instanceof ECGenParameterSpec)
      {
        String name = ((ECGenParameterSpec) paramSpec).getName();
        spec = CurveRegistry.lookupSpec(name);
        // A null lookup means the name is unknown; the name is appended to the message so the
        // caller can see which one failed.
        if (spec == null)
        {
          InvalidParameterSpecException unknown = new InvalidParameterSpecException(strings[30] + name);

          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[25], unknown);
            debug.exit(Debug.TYPE_FINE, className, strings[25]);
          }

          throw unknown;
        }
      }
      else
      {
        InvalidParameterSpecException unsupported = new InvalidParameterSpecException(strings[3]);

        if (debug != null)
        {
          debug.text(Debug.TYPE_PUBLIC, className, strings[25], strings[48]);
          debug.exception(Debug.TYPE_PUBLIC, className, strings[25], unsupported);
          debug.exit(Debug.TYPE_FINE, className, strings[25]);
        }

        throw unsupported;
      }

      // The fields are assigned only after all checks pass, so a failed call leaves the earlier
      // values in place.
      this.curve = spec.getCurve();
      this.generator = spec.getGenerator();
      this.order = spec.getOrder();
      this.cofactor = spec.getCofactor();

      if (debug != null)
        debug.exit(Debug.TYPE_FINE, className, strings[25]);
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * Accepts either an explicit SEQUENCE of domain parameters or a bare OBJECT IDENTIFIER naming a
   * curve; any other outer tag fails.
   */
  @Override
  protected void engineInit(byte[] encoded)
    throws IOException
  {
    try
    {
      try
      {
        if (false)
        {
          throw (IOException) null;
        }
        if (debug != null)
        {
          debug.entry(Debug.TYPE_FINE, className, strings[25], encoded);
        }
      } catch (IOException e) {
        throw passThrough(e);
      }
      // Null input is rejected before parsing with a NullPointerException, which is not wrapped.
      if (encoded == null)
      {
        NullPointerException missing = new NullPointerException(strings[42]);

        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[25], missing);
          debug.exit(Debug.TYPE_FINE, className, strings[25]);
        }

        throw missing;
      }

      ECParameterSpec spec;
      // Every IOException thrown inside, including the unknown-OID and bad-tag ones below, is
      // caught and rethrown wrapped with strings[12].
      try
      {
        DerValue derValue = new DerInputStream(encoded).getDerValue();

        if (derValue.getTag() == DerValue.tag_SequenceOf)
        {
          // Explicit (specified) domain parameters
          DerInputStream data = derValue.getData();
          // The version integer is read only to move past it; its value is not checked.
          data.getInteger();
          // Field, curve and generator are read in that order because decodeCurve needs the field
          // and decodePoint needs the curve.
          ECFieldFp field = decodeField(data.getDerValue());

          EllipticCurve decodedCurve = decodeCurve(data.getDerValue(), field);
          ECPoint point = decodePoint(data.getOctetString(), decodedCurve);
          BigInteger decodedOrder = data.getBigInteger();
          int decodedCofactor = 0;
          int hasCofactor = 0;
          // The cofactor is optional, so it is read only when bytes remain after the order.
          if (data.available() != 0)
          {
            hasCofactor = 1;
            decodedCofactor = data.getInteger().intValue();
          }

          if (hasCofactor == 1)
            spec = new ECParameterSpec(decodedCurve, point, decodedOrder, decodedCofactor);
          else {
            // Without a cofactor it is estimated as (p + 1 + n/2) / n, the point count near p + 1
            // divided by the order and rounded to nearest. For p = 23 and n = 7 this gives (23 + 1
            // + 3) / 7 = 27 / 7 = 3.
            spec = new ECParameterSpec(decodedCurve, point, decodedOrder,
                field.getP().add(BigInteger.ONE).add(decodedOrder.shiftRight(1)).divide(decodedOrder).intValue());
          }
        }
        else if (derValue.getTag() == 6)
        {
          // Named curve given by its OID
          spec = CurveRegistry.lookupSpec(derValue.getOID().toString());
          // An OID that the registry does not know counts as unsupported.
          if (spec == null)
          {
            IOException unknown = new IOException(strings[3]);
            if (debug != null)
            {
              debug.exception(Debug.TYPE_PUBLIC, className, strings[25], unknown);
              debug.exit(Debug.TYPE_FINE, className, strings[25]);
            }
            throw unknown;
          }
        }
        else
        {
          IOException invalid = new IOException(strings[7]);

          if (debug != null)
          {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[25], invalid);
            debug.exit(Debug.TYPE_FINE, className, strings[25]);
          }

          throw invalid;
        }
      }
      catch (IOException e)
      {
        IOException wrapped = new IOException(strings[12], e);

        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[25], e);
          debug.exception(Debug.TYPE_PUBLIC, className, strings[25], wrapped);
          debug.exit(Debug.TYPE_FINE, className, strings[25]);
        }

        throw wrapped;
      }
      // Reached only after decoding succeeded, so a bad encoding never changes the fields.
      this.curve = spec.getCurve();
      this.generator = spec.getGenerator();
      this.order = spec.getOrder();
      this.cofactor = spec.getCofactor();

      if (debug != null)
        debug.exit(Debug.TYPE_FINE, className, strings[25]);
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * The format is only traced; decoding is always delegated to engineInit(byte[]).
   */
  @Override
  protected void engineInit(byte[] encoded, String format)
    throws IOException
  {
    try
    {
      try
      {
        if (false)
        {
          throw (IOException) null;
        }
        if (debug != null)
        {
          debug.entry(Debug.TYPE_FINE, className, strings[25], encoded, format);
          debug.text(Debug.TYPE_PUBLIC, className, strings[25], strings[43] + format + strings[41]);
        }
      }
      catch (IOException e) {
        throw passThrough(e);
      }
      engineInit(encoded);

      if (debug != null)
        debug.exit(Debug.TYPE_FINE, className, strings[25]);
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  @Override
  protected String engineToString()
  {
    try
    {
      try
      {
        if (debug != null)
        {
          debug.entry(Debug.TYPE_FINE, className, strings[33]);
        }
      } catch (NullPointerException e) {
        throw passThrough(e);
      }

      // Joins a, b, the field size in bits, the formatted generator, the order and the cofactor,
      // each after its label from the string table, ending with a newline.
      String description = new StringBuilder().append(strings[16]).append(this.curve.getA())
        .append(strings[38]).append(this.curve.getB())
        .append(strings[35]).append(this.curve.getField().getFieldSize())
        .append(strings[6]).append(ECPointFormatter.format(this.generator))
        .append(strings[29]).append(this.order.toString())
        .append(strings[52]).append(this.cofactor).append("\n").toString();

      if (debug != null)
      {
        debug.exit(Debug.TYPE_FINE, className, strings[33], description);
      }

      return description;
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  // Uncompressed point encoding: 0x04 || X || Y, each padded to the field length
  static byte[] encodePoint(ECPoint point, EllipticCurve pointCurve)
    throws IOException
  {
    try
    {
      try
      {
        if (false)
        {
          throw (IOException) null;
        }
        if (debug != null)
        {
          debug.entry(Debug.TYPE_FINE, className, strings[13], point, pointCurve);
        }
      } catch (IOException e) {
        throw passThrough(e);
      }
      // A null point or curve is rejected before any size is worked out.
      if ((point == null) || (pointCurve == null))
      {
        NullPointerException missing = new NullPointerException(strings[1]);

        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[13], missing);
          debug.exit(Debug.TYPE_FINE, className, strings[13]);
        }

        throw missing;
      }

      // Bytes per coordinate, rounding bits up. A 521-bit field gives (521 + 7) >> 3 = 66, so the
      // output is 1 + 2 * 66 = 133 bytes.
      int fieldLength = pointCurve.getField().getFieldSize() + 7 >> 3;
      // toByteArray may add a leading sign byte; stripping it lets a coordinate that fills the
      // whole field width still fit.
      byte[] xBytes = stripLeadingZeros(point.getAffineX().toByteArray());

      byte[] yBytes = stripLeadingZeros(point.getAffineY().toByteArray());
      // A coordinate longer than the field length cannot be placed, so it is rejected.
      if ((xBytes.length > fieldLength) || (yBytes.length > fieldLength))
      {
        IOException tooLong = new IOException(strings[24]);

        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[13], tooLong);
          debug.exit(Debug.TYPE_FINE, className, strings[13]);
        }

        throw tooLong;
      }

      byte[] encoded = new byte[1 + (fieldLength << 1)];
      encoded[0] = 4;

      // X is right-aligned in bytes 1 to fieldLength, with zeros on the left. With fieldLength 32
      // and a 31-byte X, copying starts at index 32 - 31 + 1 = 2.
      System.arraycopy(xBytes, 0, encoded, fieldLength - xBytes.length + 1, xBytes.length);

      // Y is right-aligned against the end of the array, filling the second half.
      System.arraycopy(yBytes, 0, encoded, encoded.length - yBytes.length, yBytes.length);

      if (debug != null)
        debug.exit(Debug.TYPE_FINE, className, strings[13], encoded);
      return encoded;
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * Reverses encodePoint: it checks the marker and the total length, then splits the rest into two
   * equal coordinates.
   */
  static ECPoint decodePoint(byte[] encoded, EllipticCurve pointCurve) throws IOException
  {
    try
    {
      try
      {
        if (false)
        {
          throw (IOException) null;
        }
        if (debug != null)
          debug.entry(Debug.TYPE_FINE, className, strings[39], encoded, pointCurve);
      }
      catch (IOException e) {
        throw passThrough(e);
      }
      if ((encoded == null) || (pointCurve == null))
      {
        NullPointerException missing = new NullPointerException(strings[22]);

        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[39], missing);
          debug.exit(Debug.TYPE_FINE, className, strings[39]);
        }

        throw missing;
      }

      // Only the uncompressed marker byte 4 is accepted; the empty-array test runs first so that
      // index 0 is never read from an empty array.
      if ((encoded.length == 0) || (encoded[0] != 4))
      {
        IOException notUncompressed = new IOException(strings[40]);

        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[39], notUncompressed);
          debug.exit(Debug.TYPE_FINE, className, strings[39]);
        }

        throw notUncompressed;
      }

      int fieldLength = pointCurve.getField().getFieldSize() + 7 >> 3;

      // The length has to be exactly the marker plus two coordinates, for example 1 + 2 * 32 = 65
      // bytes for a 256-bit field.
      if (encoded.length != fieldLength * 2 + 1)
      {
        IOException wrongLength = new IOException(strings[2]);

        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[39], wrongLength);
          debug.exit(Debug.TYPE_FINE, className, strings[39]);
        }

        throw wrongLength;
      }

      byte[] xBytes = new byte[fieldLength];
      byte[] yBytes = new byte[fieldLength];

      System.arraycopy(encoded, 1, xBytes, 0, fieldLength);

      System.arraycopy(encoded, fieldLength + 1, yBytes, 0, fieldLength);

      // Signum 1 reads each half as unsigned, so a first byte with its high bit set does not yield
      // a negative coordinate.
      ECPoint point = new ECPoint(new BigInteger(1, xBytes), new BigInteger(1, yBytes));

      if (debug != null)
        debug.exit(Debug.TYPE_FINE, className, strings[39], point);
      return point;
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  // Drops leading zero bytes, keeping at least one byte
  private static byte[] stripLeadingZeros(byte[] bytes)
  {
    try
    {
      int index = 0;
      try
      {
        if (debug != null)
        {
          debug.entry(Debug.TYPE_FINE, className, strings[32], bytes);
        }
      } catch (NullPointerException e) {
        throw passThrough(e);
      }
      // Null input gives null back rather than an exception.
      if (bytes == null)
      {
        if (debug != null)
        {
          debug.text(8192L, className, strings[32], strings[14]);
          debug.exit(Debug.TYPE_FINE, className, strings[32], null);
        }
        return null;
      }

      // The scan stops one byte before the end, so an all-zero array keeps its last byte. {0, 0}
      // becomes {0}, while {0, 0x80} becomes {0x80}.
      while ((index < bytes.length - 1) && (bytes[index] == 0))
      {
        index++;
      }

      // With nothing to drop, the caller's own array is returned, not a copy.
      if (index == 0)
      {
        if (debug != null)
        {
          debug.text(8192L, className, strings[32], strings[27]);
          debug.exit(Debug.TYPE_FINE, className, strings[32], bytes);
        }
        return bytes;
      }

      byte[] stripped = new byte[bytes.length - index];
      System.arraycopy(bytes, index, stripped, 0, stripped.length);

      if (debug != null)
        debug.exit(Debug.TYPE_FINE, className, strings[32], stripped);
      return stripped;
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * Writes a SEQUENCE of a and b as octet strings, then the seed as a bit string only when the
   * curve has one.
   */
  private static DerValue encodeCurve(EllipticCurve ellipticCurve) throws IOException
  {
    try
    {
      try
      {
        if (false)
        {
          throw (IOException) null;
        }
        if (debug != null)
        {
          debug.entry(Debug.TYPE_FINE, className, strings[45], ellipticCurve);
        }
      } catch (IOException e) {
        throw passThrough(e);
      }
      if (ellipticCurve == null)
      {
        NullPointerException missing = new NullPointerException(strings[28]);

        if (debug != null)
        {
          debug.exception(8192L, className, strings[45], missing);
          debug.exit(Debug.TYPE_FINE, className, strings[45]);
        }

        throw missing;
      }

      try
      {
        // a and b are written at their minimal unsigned length, not padded to the field length.
        byte[] aBytes = stripLeadingZeros(ellipticCurve.getA().toByteArray());

        byte[] bBytes = stripLeadingZeros(ellipticCurve.getB().toByteArray());
        byte[] seed = ellipticCurve.getSeed();
        DerOutputStream stream = new DerOutputStream();
        stream.putOctetString(aBytes);
        stream.putOctetString(bBytes);
        if (seed != null) {
          stream.putBitString(seed);
        }

        DerValue value = new DerValue(DerValue.tag_SequenceOf, stream.toByteArray());
        if (debug != null)
        {
          debug.exit(Debug.TYPE_FINE, className, strings[45], value);
        }
        return value;
      } catch (IOException e) {
        // The cause's message is appended to strings[20], and the cause is kept for the stack
        // trace.
        IOException wrapped = new IOException(strings[20] + e.getMessage(), e);

        if (debug != null)
        {
          debug.exception(8192L, className, strings[45], e);
          debug.exception(8192L, className, strings[45], wrapped);
          debug.exit(Debug.TYPE_FINE, className, strings[45]);
        }

        throw wrapped;
      }
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * Reads the SEQUENCE written by encodeCurve and pairs a and b with the field decoded just
   * before.
   */
  private static EllipticCurve decodeCurve(DerValue value, ECField field)
    throws IOException
  {
    try
    {
      try
      {
        if (false)
        {
          throw (IOException) null;
        }
        if (debug != null)
        {
          debug.entry(Debug.TYPE_FINE, className, strings[49], value, field);
        }
      } catch (IOException e) {
        throw passThrough(e);
      }
      if ((value == null) || (field == null))
      {
        NullPointerException missing = new NullPointerException(strings[31]);

        if (debug != null)
        {
          debug.exception(8192L, className, strings[49], missing);
          debug.exit(Debug.TYPE_FINE, className, strings[49]);
        }

        throw missing;
      }

      try
      {
        // Both this tag failure and any read failure end in the catch below, which wraps them with
        // strings[46] put before the message.
        if (value.getTag() != DerValue.tag_SequenceOf)
        {
          IOException notSequence = new IOException(strings[8]);

          if (debug != null)
          {
            debug.exception(8192L, className, strings[49], notSequence);
            debug.exit(Debug.TYPE_FINE, className, strings[49]);
          }

          throw notSequence;
        }

        DerInputStream data = value.getData();

        // Octet strings are read as unsigned magnitudes, matching the stripped bytes that
        // encodeCurve writes.
        BigInteger a = new BigInteger(1, data.getOctetString());

        BigInteger b = new BigInteger(1, data.getOctetString());
        byte[] seed = null;
        // A seed is present only when bytes remain after b.
        if (data.available() != 0)
        {
          seed = data.getBitString();
        }

        EllipticCurve decoded;
        // Picks the EllipticCurve constructor that matches whether a seed was read.
        if (seed == null)
          decoded = new EllipticCurve(field, a, b);
        else {
          decoded = new EllipticCurve(field, a, b, seed);
        }
        if (debug != null)
          debug.exit(Debug.TYPE_FINE, className, strings[49], decoded);
        return decoded;
      }
      catch (IOException e)
      {
        IOException wrapped = new IOException(strings[46] + e.getMessage(), e);

        if (debug != null)
        {
          debug.exception(8192L, className, strings[49], e);
          debug.exception(8192L, className, strings[49], wrapped);
          debug.exit(Debug.TYPE_FINE, className, strings[49]);
        }

        throw wrapped;
      }
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * Writes a SEQUENCE of the prime-field type OID followed by the prime p.
   */
  private static DerValue encodeField(ECFieldFp field)
    throws IOException
  {
    try
    {
      try
      {
        if (false)
        {
          throw (IOException) null;
        }
        if (debug != null)
        {
          debug.entry(Debug.TYPE_FINE, className, strings[17], field);
        }
      } catch (IOException e) {
        throw passThrough(e);
      }
      if (field == null)
      {
        NullPointerException missing = new NullPointerException(strings[53]);

        if (debug != null)
        {
          debug.exception(8192L, className, strings[17], missing);
          debug.exit(Debug.TYPE_FINE, className, strings[17]);
        }

        throw missing;
      }
      try
      {
        // This is the same OID that decodeField compares against, so the two have to stay in step.
        ObjectIdentifier fieldType = new ObjectIdentifier(new int[] {1, 2, 840, 10045, 1, 1});
        BigInteger prime = field.getP();
        DerOutputStream stream = new DerOutputStream();
        stream.putOID(fieldType);
        stream.putInteger(prime);
        DerValue value = new DerValue(DerValue.tag_SequenceOf, stream.toByteArray());
        if (debug != null)
        {
          debug.exit(Debug.TYPE_FINE, className, strings[17], value);
        }
        return value;
      } catch (IOException e) {
        IOException wrapped = new IOException(strings[23] + e.getMessage(), e);

        if (debug != null)
        {
          debug.exception(8192L, className, strings[17], e);
          debug.exception(8192L, className, strings[17], wrapped);
          debug.exit(Debug.TYPE_FINE, className, strings[17]);
        }

        throw wrapped;
      }
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * Checks the SEQUENCE tag and the field-type OID, then builds the field from the prime that
   * follows.
   */
  private static ECFieldFp decodeField(DerValue value)
    throws IOException
  {
    try
    {
      try
      {
        if (false)
        {
          throw (IOException) null;
        }
        if (debug != null)
        {
          debug.entry(Debug.TYPE_FINE, className, strings[9], value);
        }
      } catch (IOException e) {
        throw passThrough(e);
      }
      if (value == null)
      {
        NullPointerException missing = new NullPointerException(strings[11]);

        if (debug != null)
        {
          debug.exception(8192L, className, strings[9], missing);
          debug.exit(Debug.TYPE_FINE, className, strings[9]);
        }

        throw missing;
      }

      ObjectIdentifier fieldType = new ObjectIdentifier(new int[] {1, 2, 840, 10045, 1, 1});
      try
      {
        if (value.getTag() != DerValue.tag_SequenceOf)
        {
          IOException notSequence = new IOException(strings[8]);

          if (debug != null)
          {
            debug.exception(8192L, className, strings[9], notSequence);
            debug.exit(Debug.TYPE_FINE, className, strings[9]);
          }

          throw notSequence;
        }

        DerInputStream data = value.getData();
        // Any other field type is rejected, and the failure is wrapped by the catch below with
        // strings[37].
        if (!data.getOID().equals(fieldType))
        {
          IOException wrongType = new IOException(strings[18]);

          if (debug != null)
          {
            debug.exception(8192L, className, strings[9], wrongType);
            debug.exit(Debug.TYPE_FINE, className, strings[9]);
          }

          throw wrongType;
        }

        // ECFieldFp rejects a prime that is not positive with an IllegalArgumentException, which
        // this catch does not handle, so it leaves unwrapped through rethrow.
        ECFieldFp field = new ECFieldFp(data.getInteger());
        if (debug != null)
          debug.exit(Debug.TYPE_FINE, className, strings[9], field);
        return field;
      }
      catch (IOException e)
      {
        IOException wrapped = new IOException(strings[37] + e.getMessage(), e);

        if (debug != null)
        {
          debug.exception(8192L, className, strings[9], e);
          debug.exception(8192L, className, strings[9], wrapped);
          debug.exit(Debug.TYPE_FINE, className, strings[9]);
        }

        throw wrapped;
      }
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * Builds a full AlgorithmParameters object for a spec by getting an instance through the
   * algorithm and provider names in the string table, then initializing it with the spec.
   */
  static AlgorithmParameters toAlgorithmParameters(ECParameterSpec spec) throws InvalidParameterSpecException {
    try {
      try {
        if (false) {
          throw (NoSuchAlgorithmException) null;
        }
        if (debug != null)
          debug.entry(Debug.TYPE_FINE, className, strings[36], spec);
      }
      catch (NoSuchAlgorithmException e) {
        throw passThrough(e);
      }
      AlgorithmParameters parameters;
      try
      {
        parameters = AlgorithmParameters.getInstance(strings[4], strings[19]);

        // An InvalidParameterSpecException from init is not caught here and reaches the caller as
        // declared.
        parameters.init(spec);
      }
      catch (NoSuchAlgorithmException e)
      {
        // A missing algorithm or provider becomes an unchecked RuntimeException, so callers only
        // have to handle InvalidParameterSpecException.
        RuntimeException wrapped = new RuntimeException(strings[21], e);

        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[36], e);
          debug.exception(Debug.TYPE_PUBLIC, className, strings[36], wrapped);
          debug.exit(Debug.TYPE_FINE, className, strings[36]);
        }

        throw wrapped;
      }
      catch (NoSuchProviderException e)
      {
        RuntimeException wrapped = new RuntimeException(strings[15], e);

        if (debug != null)
        {
          debug.exception(Debug.TYPE_PUBLIC, className, strings[36], e);
          debug.exception(Debug.TYPE_PUBLIC, className, strings[36], wrapped);
          debug.exit(Debug.TYPE_FINE, className, strings[36]);
        }

        throw wrapped;
      }
      if (debug != null)
        debug.exit(Debug.TYPE_FINE, className, strings[36], parameters);
      return parameters;
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Returns its argument unchanged so that a catch block can write throw passThrough(e) and
   * rethrow the same exception.
   */
  private static Exception passThrough(Exception exception)
  {
    return exception;
  }

  // Rethrows any throwable without it having to be declared
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked and erased, so the original throwable is thrown as it is; the
    // RuntimeException return type lets callers write throw rethrow(t) and still satisfy the
    // compiler's return checks.
    throw (T) thrown;
  }
}
