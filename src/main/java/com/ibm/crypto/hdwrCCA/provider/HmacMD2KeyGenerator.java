package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
HmacMD2KeyGenerator is the class that the SDK uses to generate 
a secret key for the HMAC MD2 algorithm.
**/
public final class HmacMD2KeyGenerator
extends KeyGeneratorSpi
{
 /**
SecureRandom object to be used to generate the key.
 **/
private SecureRandom random = null;

/**
The key size specifies the number of bytes in the
key to be generated.
**/
private int keySize = 16;

private static Debug debug;
private static String debugTag;

private static final String strings[];

// Decodes the string table: each blob holds length-prefixed chunks
// (the first chunk's length is given separately), XORed with a per-blob key
// and a 7-entry rolling mask.
static
{
 String[] decoded = new String[8];
 int count = 0;
 String[] blobs = { "", "" };
 char[] firstLengths = { '\u0013', '4' };
 int[] keys = { 248, 2 };
 int[] mask = { 160, 253, 103, 53, 226, 152, 108 };

 for (int blob = 0; blob < blobs.length; blob++)
 {
  String data = blobs[blob];
  int length = firstLengths[blob];
  int pos = 0;
  while (true)
  {
   if (data.isEmpty()) break;
   char[] chars = data.substring(pos, pos + length).toCharArray();
   int index = 0;
   do
   {
    chars[index] = (char) (chars[index] ^ (keys[blob] ^ mask[index % 7]));
    index++;
   }
   while (index < chars.length);
   decoded[count++] = new String(chars).intern();

   pos += length;
   if (pos >= data.length())
    break;
   length = data.charAt(pos);
   pos++;
  }
 }

 strings = decoded;
 debug = Debug.getInstance(strings[5]);
 debugTag = strings[2];
}

/**
Creates an HmacMD2KeyGenerator object.
**/
public HmacMD2KeyGenerator()
{
 if (debug != null)
  debug.entry(Debug.TYPE_FINE, debugTag, strings[0]);
    
 if (false == IBMJCA4758.isClassVerified(this.getClass())) throw new SecurityException();
 
 if (debug != null)
  debug.exit(Debug.TYPE_FINE, debugTag, strings[0]);
}

/**
The random number generator to be used to generate the key.

@param random the random number generator to be used to generate the key.
**/
protected void engineInit(SecureRandom random)
{
 if (debug != null)
 {
  debug.entry(Debug.TYPE_FINE, debugTag, strings[3], random);
  debug.exit(Debug.TYPE_FINE, debugTag, strings[3]);
 }

 this.random = random;
}

/**
Initializes the generator for a particular algorithm parameter object
and a source of randomness.
@param param the algorithm parameter object.
@param random the SecureRandom object to be used to generate the key.

@exception InvalidAlgorithmParameterException Indicates that the token
or the cryptographic service provider cannot handle the algorithm parameters.
**/
protected void engineInit(AlgorithmParameterSpec param, SecureRandom random)
 throws InvalidAlgorithmParameterException
{
 if (debug != null)
 {
  debug.entry(Debug.TYPE_FINE, debugTag, strings[3], param, random);
  debug.text(Debug.TYPE_PUBLIC, debugTag, strings[3], strings[6]);
 }
    
 throw new InvalidAlgorithmParameterException(strings[6]);
}

/**
Initializes the generator for the specified keysize.
The keysize refers to the number of bits in the generated key.
@param keysize the size of the key to be generated (in bits).
@param random the SecureRandom object to be used to generate the key.
**/
protected void engineInit(int keysize, SecureRandom random)
{
 if (debug != null)
  debug.entry(Debug.TYPE_FINE, debugTag, strings[3], 
              new Integer(keysize), random);
    
 // keySize is kept in bytes, rounded up from the requested bits
 keySize = (keysize + 7) / 8;

 engineInit(random);
 
 if (debug != null)
  debug.exit(Debug.TYPE_FINE, debugTag, strings[3]);
}

/**
Generates the SecretKey.
@return the generated secret key.
**/
protected SecretKey engineGenerateKey()
{
 if (debug != null)
  debug.entry(Debug.TYPE_FINE, debugTag, strings[4]);

 if (random == null)
 {
  try
  {
   random = SecureRandom.getInstance(strings[7]);
  }
  catch (NoSuchAlgorithmException e)
  {
   // This shouldn't happen.
   
   if (debug != null)
    debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[4], e);
    
   random = new SecureRandom();
  }
 }

 byte keyBuf[] = new byte[ keySize ];
 random.nextBytes( keyBuf );
 SecretKeySpec secretKey = new SecretKeySpec( keyBuf, strings[1] );

 if (debug != null)
  debug.exit(Debug.TYPE_FINE, debugTag, strings[4], secretKey);
 
 return secretKey;
}

}
