/*
 * Represents an RSA public key as an X.509 key that also carries a token. The first constructor
 * DER-encodes the modulus and exponent into the key bits and calls encode(). The second
 * constructor decodes an encoded key instead, and parseKeyBits reads both values back out of the
 * key bits. Both constructors then size KeyPairUtils by the modulus bit length and ask it for a
 * token derived from this key. Static debug tracing runs only when the debug instance is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Security;

final class RSAPublicKey extends X509Key
  implements java.security.interfaces.RSAPublicKey, Serializable
{
	private static Debug debug;
  private static String className;
  private static final String[] strings;
  /**
   * Changing this value stops existing serialized instances from deserializing into this class.
   */
  static final long serialVersionUID = 5424059953276639461L;
  private BigInteger modulus;
  private BigInteger publicExponent;
  /**
   * Set once in each constructor by KeyPairUtils.generateKey and never recomputed, even if
   * parseKeyBits runs again.
   */
  private byte[] token;

  public RSAPublicKey(BigInteger modulus, BigInteger publicExponent)
  throws InvalidKeyException, InternalError
{
  if (debug != null)
    debug.entry(Debug.TYPE_PUBLIC, className, strings[16], modulus, publicExponent);
  KeyPairUtils keyPairUtils = new KeyPairUtils();
  this.algid = new AlgIdRSA();
  this.modulus = modulus;
  this.publicExponent = publicExponent;
  try
  {
    // Tag 2 is DER INTEGER; toByteArray gives signed big-endian bytes, so a modulus of 255 becomes
    // {0x00, 0xFF} and stays positive.
    DerValue modulusValue = new DerValue((byte) 2, modulus.toByteArray());

    DerValue exponentValue = new DerValue((byte) 2, publicExponent.toByteArray());

    DerValue[] values = { modulusValue, exponentValue };

    DerOutputStream out = new DerOutputStream();
    // The key bits are SEQUENCE { modulus, exponent }, and algid and key are both set before
    // encode() runs.
    out.putSequence(values);
    this.key = out.toByteArray();
    encode();
  } catch (IOException e) {
    if (debug != null)
      debug.exception(Debug.TYPE_PUBLIC, className, strings[16], e);
    // Any DER writing failure is reported as InvalidKeyException, with the cause's message
    // appended to a fixed prefix.
    throw new InvalidKeyException(strings[11] + e.getMessage());
  }

  try
  {
    // The bit length sizes the helper, so a 2048-bit modulus passes 2048; a rejected size is
    // turned into InternalError.
    keyPairUtils.initialize(modulus.bitLength(), null, null, null);
  }
  catch (InvalidParameterException e)
  {
    if (debug != null)
      debug.exception(Debug.TYPE_PUBLIC, className, strings[16], e);
    throw new InternalError(strings[9]);
  }
  // This runs last because generateKey receives this object, whose modulus and exponent must
  // already be set.
  this.token = keyPairUtils.generateKey(this);

  if (debug != null)
    debug.exit(Debug.TYPE_PUBLIC, className, strings[16]);
}

  public RSAPublicKey(byte[] encoded)
  throws InvalidKeyException, InternalError
{
  if (debug != null)
    debug.entry(Debug.TYPE_PUBLIC, className, strings[16], encoded);
  KeyPairUtils keyPairUtils = new KeyPairUtils();
  decode(encoded);
  try
  {
    // getModulus reads the field that parseKeyBits fills from the decoded key bits.
    keyPairUtils.initialize(getModulus().bitLength(), null, null, null);
  }
  catch (InvalidParameterException e) {
    if (debug != null)
      debug.exception(Debug.TYPE_PUBLIC, className, strings[16], e);
    throw new InternalError(strings[8]);
  }
  this.token = keyPairUtils.generateKey(this);

  if (debug != null)
    debug.exit(Debug.TYPE_PUBLIC, className, strings[16]);
}

  @Override
  public BigInteger getModulus()
{
  if (debug != null)
    debug.entry(Debug.TYPE_PUBLIC, className, strings[4]);
  if (debug != null) {
    debug.exit(Debug.TYPE_PUBLIC, className, strings[4], this.modulus);
  }
  return this.modulus;
}

  @Override
  public BigInteger getPublicExponent()
{
  if (debug != null)
    debug.entry(Debug.TYPE_PUBLIC, className, strings[3]);
  if (debug != null) {
    debug.exit(Debug.TYPE_PUBLIC, className, strings[3], this.publicExponent);
  }
  return this.publicExponent;
}

  public byte[] getToken() {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, strings[1]);
    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[1], this.token);
    }
    // The stored array is returned directly, so callers share it with this key.
    return this.token;
  }

  @Override
  public String toString()
  {
    if (debug != null) {
      debug.entry(Debug.TYPE_PUBLIC, className, strings[7]);
    }
    String str = null;
    // If either of the two named providers is installed, the first label is used; otherwise a
    // different fixed label is used.
    if ((Security.getProvider(strings[15]) != null) || (Security.getProvider(strings[13]) != null))
    {
      str = new String(strings[15]);
    }
    else
    {
      str = new String(strings[10]);
    }

    if (debug != null) {
      debug.exit(Debug.TYPE_PUBLIC, className, strings[7]);
    }
    // The label is followed by the modulus and exponent in decimal, each ending with a newline.
    return str + strings[12] + strings[14] + this.modulus.toString() + "\n" + strings[5] + this.publicExponent.toString() + "\n";
  }

  protected void parseKeyBits()
    throws InvalidKeyException
  {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, strings[6]);
    try
    {
      // The first value must be the modulus and the second the exponent; a sequence with fewer
      // than two values throws an index error, which the catch below also wraps.
      DerValue[] sequence = new DerInputStream(this.key).getSequence(2);
      this.modulus = sequence[0].getInteger();
      this.publicExponent = sequence[1].getInteger();
    } catch (Exception e) {
      if (debug != null)
        debug.exception(Debug.TYPE_PUBLIC, className, strings[6], e);
      // Every parse failure, of any exception type, surfaces as InvalidKeyException carrying the
      // cause's message.
      throw new InvalidKeyException(strings[17] + e.getMessage());
    }

    if (debug != null)
      debug.exit(Debug.TYPE_PUBLIC, className, strings[6]);

  }

  // Decodes the class's string table from two length-prefixed blocks.
  static
  {
    // Uses the same segment scheme as the private spec but with its own masks and keys; it fills
    // 18 entries.
    String[] decoded = new String[18];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char segmentLength = '\t';
    int position = -1;
    int key = 166;
    boolean lastPart = false;
    while (true) {
      if (data.isEmpty()) break;
      position++;
      char[] chars = data.substring(position, position + segmentLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
        case 0:
          mask = 192;
          break;
        case 1:
          mask = 1;
          break;
        case 2:
          mask = 144;
          break;
        case 3:
          mask = 139;
          break;
        case 4:
          mask = 13;
          break;
        case 5:
          mask = 76;
          break;
        default:
          mask = 36;
          break;
        }
        // The effective XOR value changes with both the block's key and the position mod 7.
        chars[index] = (char)(chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((position += segmentLength) < dataLength)
      {
        segmentLength = data.charAt(position);
        continue;
      }
      if (lastPart)
        break;
      data = "";
      dataLength = "".length();
      segmentLength = '\f';
      position = -1;
      key = 28;
      lastPart = true;
    }

    strings = decoded;
    // strings[0] selects the debug instance and strings[2] is the class name used in every trace
    // call.
    debug = Debug.getInstance(strings[0]);
    className = strings[2];
  }
}
