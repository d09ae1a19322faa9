/*
 * Holds an RSA private key as an opaque token byte array together with an RSAKeyHWAttributes
 * object built from a key type and a key usage. Both constructors copy the token and replace an
 * out-of-range type with 2 and an out-of-range usage with 4. getToken hands out a fresh copy each
 * time, while getAttributes returns the stored object itself. Every method traces entry and exit
 * only when the static debug instance, set in the static initializer, is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

public class RSAPrivateHWKeySpec implements KeySpec {

	private static Debug debug;
  private byte[] token;
  private RSAKeyHWAttributes attributes = null;
  private static String className;
  private static final String[] strings;
  
  public RSAPrivateHWKeySpec (byte[]token, byte keyType)
  {
    if (debug != null)
      debug.entry(Debug.TYPE_PUBLIC, className, RSAPrivateHWKeySpec.strings[0], token, new Byte(keyType));
    // Cloning keeps later changes to the caller's array out of this spec; a null token throws
    // NullPointerException here.
    this.token = token.clone();
    // Only types 0, 1 and 2 are kept, so type 7 becomes 2; usage is always 4 in this constructor.
    if ((keyType == 0) || (keyType == 1) || (keyType == 2))
      this.attributes = new RSAKeyHWAttributes(keyType, (byte)4);
    else
      this.attributes = new RSAKeyHWAttributes((byte)2, (byte)4);
    if (debug != null)
      debug.exit(8192L, className, RSAPrivateHWKeySpec.strings[0]);
  }

  public RSAPrivateHWKeySpec (byte[]token, byte keyType, byte keyUsage)
  {
    if (debug != null)
    {
      Object[] args = { token, new Byte(keyType), new Byte(keyUsage) };
      debug.entry(Debug.TYPE_PUBLIC, className, RSAPrivateHWKeySpec.strings[0], args);
    }
    this.token = token.clone();
    // Same clamp as above, and usage must be 3 or 4, so the arguments (5, 9) end up as type 2 and
    // usage 4.
    if ((keyType != 0) && (keyType != 1) && (keyType != 2))
      keyType = 2;
    if ((keyUsage != 3) && (keyUsage != 4))
      keyUsage = 4;
    this.attributes = new RSAKeyHWAttributes(keyType, keyUsage);

    if (debug != null)
      debug.exit(8192L, className, RSAPrivateHWKeySpec.strings[0]);
  }

  public byte[] getToken () {
    if (debug != null) {
      debug.exit(8192L, className, RSAPrivateHWKeySpec.strings[2]);
      debug.exit(8192L, className, RSAPrivateHWKeySpec.strings[2], this.token.clone());
    }
    // Each call returns a new copy, so callers cannot alter the stored token.
    return this.token.clone();
  }

  public RSAKeyHWAttributes getAttributes()
  {
    if (debug != null) {
      debug.exit(8192L, className, RSAPrivateHWKeySpec.strings[3]);
      debug.exit(8192L, className, RSAPrivateHWKeySpec.strings[3], this.attributes);
    }
    // Unlike the token, this is the held instance and not a copy.
    return this.attributes;
  }

  // Decodes the class's string table from two length-prefixed blocks.
  static {
    // Each segment is XORed character by character with key ^ mask, the mask cycling through seven
    // values by index mod 7; the character after a segment gives the next segment's length, and a
    // second block follows with its own length and key.
    String[] decoded = new String[5];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char segmentLength = '\u0013';
    int position = -1;
    int key = 36;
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
          mask = 57;
          break;
        case 1:
          mask = 44;
          break;
        case 2:
          mask = 148;
          break;
        case 3:
          mask = 186;
          break;
        case 4:
          mask = 208;
          break;
        case 5:
          mask = 117;
          break;
        default:
          mask = 195;
          break;
        }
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
      segmentLength = '\r';
      position = -1;
      key = 58;
      lastPart = true;
    }

    // strings[1] selects the debug instance and strings[4] is the class name passed to every trace
    // call.
    strings = decoded;
    debug = Debug.getInstance(strings[1]);
    className = strings[4];
  }
}
