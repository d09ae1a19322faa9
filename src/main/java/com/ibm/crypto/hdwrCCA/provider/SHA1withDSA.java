/*
 * Implements SHA-1 with DSA signing and verifying on top of hardware key tokens. The data is
 * hashed in software by a MessageDigest, and only the finished hash is passed to Crypto. An init
 * call records the mode in state, stores the token taken from the key and resets the digest. The
 * update calls then feed the digest, and engineSign or engineVerify finishes it. The digest and
 * the token fields belong to each instance, and nothing here synchronizes them.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class SHA1withDSA extends SignatureSpi
{
  /**
   * The state values also serve as indexes into stateNames, which toString reads.
   */
  private static final int STATE_UNINITIALIZED = 0;
  private static final int STATE_SIGN = 1;
  private static final int STATE_VERIFY = 2;
  private int state = STATE_UNINITIALIZED;
  
  /**
   * Holds the running hash of data passed to engineUpdate since the last init, or since the last
   * sign or verify, because MessageDigest.digest resets it.
   */
  private MessageDigest digest;
  
  private static final String[] stateNames;

  /**
   * Token from the private key given to engineInitSign; engineSign passes it to Crypto.
   */
  private byte [] signToken;

  /**
   * Token from the public key given to engineInitVerify; engineVerify passes it to Crypto.
   */
  private byte [] verifyToken;

  private static Debug debug;

  private static String debugTag;
  
  private static final String[] strings;
  
  static
  {
    // The strings are kept in two packed blocks of length-prefixed, XOR-masked segments.
    int[] mask = { 239, 29, 166, 192, 15, 189, 111 };
    // Segments are decoded in order into this table, and count is the next free slot.
    String[] decoded = new String[26];
    int count = 0;
    String packed = "";
    int packedLength = ""
        .length();
    int segmentLength = '-';
    int pos = -1;
    int key = 40;
    boolean lastBlock = false;
    while (true)
    {
      if (packed.isEmpty()) break;
      pos++;
      char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
      int index = 0;
      do
      {
        // Each char is XORed with the block key combined with the mask entry at its position
        // modulo 7, so index 8 uses mask[1].
        chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
        index++;
      }
      while (chars.length > index);
      decoded[count++] = new String(chars).intern();
      if ((pos += segmentLength) < packedLength)
      {
        // The char right after a segment gives the next segment's length. The increment at the top
        // of the loop then moves pos past that length char.
        segmentLength = packed.charAt(pos);
        continue;
      }
      if (lastBlock)
        break;
      packed = "";
      packedLength = ""
          .length();
      // The second block starts with a fixed segment length of 3 and its own key, and lastBlock
      // ends the loop after it.
      segmentLength = 3;
      pos = -1;
      key = 53;
      lastBlock = true;
    }
    strings = decoded;

    // The order must match STATE_UNINITIALIZED, STATE_SIGN and STATE_VERIFY, because toString
    // indexes this array by state.
    stateNames = new String[] { strings[12],
      strings[5],
      strings[16] };
    debug = Debug.getInstance(strings[9]);
    debugTag = strings[6];
  }
  
  public SHA1withDSA()
    throws NoSuchAlgorithmException, NoSuchProviderException
  {
    if (debug != null) debug.entry(Debug.TYPE_FINE, debugTag, strings[22]);
    // Picks the digest provider: the first of two named providers that is registered, otherwise a
    // third named one. getInstance throws NoSuchAlgorithmException or NoSuchProviderException if
    // that lookup fails.
    if (Security.getProvider(strings[2]) != null)
      this.digest = MessageDigest.getInstance(strings[24], strings[2]);
    else if (Security.getProvider(strings[18]) != null)
      this.digest = MessageDigest.getInstance(strings[24], strings[18]);
    else
      this.digest = MessageDigest.getInstance(strings[24], strings[10]);
    if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, strings[22]);
  }
  
  @Override
  protected Object engineGetParameter(String param)
    throws UnsupportedOperationException
  {
    if (debug != null) { debug.entry(Debug.TYPE_FINE, debugTag, strings[8], param); debug.text(Debug.TYPE_PUBLIC, debugTag, strings[8], strings[20]); }
    // No algorithm parameters are supported, so every call throws.
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected void engineInitSign(PrivateKey privateKey)
    throws InvalidKeyException
  {
    if (debug != null) debug.entry(Debug.TYPE_FINE, debugTag, strings[25], privateKey);
    // Only the provider's hardware private key carries a signing token. Any other key is rejected,
    // and state and tokens are left as they were.
    if (!(privateKey instanceof DSAPrivateHWKey))
    {
      if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugTag, strings[25], strings[17] + privateKey + strings[1]);
      throw new InvalidKeyException(strings[13] + privateKey);
    }
    state = STATE_SIGN;
    signToken = ((DSAPrivateHWKey) privateKey).getToken();
    // Discards data hashed before this init, so the signature covers only data that follows.
    digest.reset();
    if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, strings[25]);
  }
  
  @Override
  protected void engineInitVerify(PublicKey publicKey)
    throws InvalidKeyException
  {
    if (debug != null) debug.entry(Debug.TYPE_FINE, debugTag, strings[11], publicKey);
    // The provider's own public key type gives its token directly.
    if (publicKey instanceof DSAPublicKey)
    {
      state = STATE_VERIFY;
      verifyToken = ((DSAPublicKey) publicKey).getToken();
      this.digest.reset();
    }
    else
    {
      if (!(publicKey instanceof java.security.interfaces.DSAPublicKey))
      {
        if (debug != null) debug.text(Debug.TYPE_PUBLIC, debugTag, strings[11], strings[17] + publicKey + strings[3]);
        if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, strings[11]);
        throw new InvalidKeyException(strings[4] + publicKey);
      }
      // A standard DSA public key from elsewhere is rebuilt from its encoding into the provider's
      // key type to obtain a token.
      DSAPublicKey pk = new DSAPublicKey(publicKey.getEncoded());
      state = STATE_VERIFY;
      verifyToken = pk.getToken();
      this.digest.reset();
    }
    if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, strings[11]);
  }
  
  @Override
  protected void engineSetParameter(String param, Object value)
    throws UnsupportedOperationException
  {
    if (debug != null) { debug.entry(Debug.TYPE_FINE, debugTag, strings[7], param, value); debug.text(Debug.TYPE_PUBLIC, debugTag, strings[7], strings[0]); }
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected byte[] engineSign()
    throws SignatureException
  {
    if (debug != null) debug.entry(Debug.TYPE_FINE, debugTag, strings[21]);
    // digest() returns the hash and resets the digest, so a later signature covers only data added
    // after this call.
    byte hash[] = digest.digest();
    byte[] sig = new Crypto().sign(signToken, hash, 0, hash.length, Crypto.Algorithm.DSA, true, new String());
    if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, strings[21], sig);
    return sig;
  }
  
  @Override
  protected void engineUpdate(byte b)
    throws SignatureException
  {
    if (debug != null) debug.entry(Debug.TYPE_FINE, debugTag, strings[19], new Byte(b));
    // Single bytes and byte ranges both go straight to the digest, and signing and verifying share
    // this path.
    digest.update(b);
    if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, strings[19]);
  }
  
  @Override
  protected void engineUpdate(byte[] b, int off, int len)
    throws SignatureException
  {
    if (debug != null) { Object[] parms = { b, new Integer(off), new Integer(len) }; debug.entry(Debug.TYPE_FINE, debugTag, strings[19], parms); }
    digest.update(b, off, len);
    if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, strings[19]);
  }
  
  @Override
  protected boolean engineVerify(byte[] sigBytes)
    throws SignatureException
  {
    if (debug != null) debug.entry(Debug.TYPE_FINE, debugTag, strings[23], sigBytes);
    byte hash[] = digest.digest();
    // Crypto receives the hash, not the raw data, together with the whole sigBytes array.
    boolean isCorrect = new Crypto().verify(verifyToken, hash, 0, hash.length, sigBytes, 0, sigBytes.length, Crypto.Algorithm.DSA, true, new String());
    if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, strings[23], new Boolean(isCorrect));
    return isCorrect;
  }
  
  @Override
  public String toString()
  {
    if (debug != null) debug.entry(Debug.TYPE_FINE, debugTag, strings[15]);
    StringBuffer buf = new StringBuffer(128);
    buf.append(strings[14]);
    buf.append(stateNames[state]);
    buf.append(')');
    // An uninitialized instance returns just the label and state name, without the trailing
    // newline.
    if (state == STATE_UNINITIALIZED) return buf.toString();
    buf.append("\n");
    if (debug != null) debug.exit(Debug.TYPE_FINE, debugTag, strings[15], buf.toString());
    return buf.toString();
  }
}
