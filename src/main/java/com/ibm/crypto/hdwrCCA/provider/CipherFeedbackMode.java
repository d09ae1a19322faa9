package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class CipherFeedbackMode extends SymmetricCipher implements FeedbackCipher
{
  private int blockSize = -1;
  private SymmetricCipher underlyingCipher;
  private byte[] iv = null;
  private byte[] register;  //Feedback register: the IV, then the last ciphertext block.
  private byte[] workBlock;  //Scratch block for the underlying cipher.

  private static final String[] strings; static {
    //Decode the string table, chunk by chunk.
    String[] decoded = new String[22];
    int count = 0;
    String data = "";
    int length = "".length();
    char chunkLength = '\t';
    int pos = -1;
    int key = 68;
    boolean lastPart = false;
    while (true) {
      if (data.isEmpty()) break;
      char[] chars = data.substring(++pos, pos + chunkLength).toCharArray();
      int j = 0;
      do {
        int mask;
        switch (j % 7) {
          case 0:
            mask = 101;
            break;
          case 1:
            mask = 14;
            break;
          case 2:
            mask = 123;
            break;
          case 3:
            mask = 74;
            break;
          case 4:
            mask = 22;
            break;
          case 5:
            mask = 63;
            break;
          default:
            mask = 130;
            break;
        }
        chars[j] = (char) (chars[j] ^ (key ^ mask));
        j++;
      } while (j < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < length) {
        chunkLength = data.charAt(pos);
        continue;
      }
      if (lastPart)
        break;
      //Switch to the second part of the table.
      data = "";
      length = "".length();
      chunkLength = '\u0007';
      pos = -1;
      key = 178;
      lastPart = true;
    }
    strings = decoded;
    feedbackName  = strings[14];
    debugLog = Debug.getInstance(strings[4]);
    debugTag = strings[10];
  }
private static final String feedbackName  ;
private static Debug debugLog   ;
private static String debugTag   ;

/**
  * Gets the name of the feedback mechanism.
  *
  * @return the name of the feedback mechanism
  */
@Override
public String getFeedback()
  {
    if(debugLog != null)
		debugLog.entry  (Debug.TYPE_PUBLIC, debugTag, strings[6]);
    if(debugLog != null)
		debugLog.exit  (Debug.TYPE_PUBLIC, debugTag, strings[6], strings[14]);
		return strings[14];
  }

/**
 * Sets the block cipher to perform the basic encryption/decryption in this mode.
 * @param cipher Block cipher performing the cryptographic operations.
 */
void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException
  {
    if(debugLog != null)
		debugLog.entry  (Debug.TYPE_PUBLIC, debugTag, strings[3], cipher);
    //Validate the cipher passed in.
    if(cipher == null || ((blockSize = cipher.getBlockSize()) <= 0))
      {
        if(debugLog != null)
		debugLog.text  (Debug.TYPE_PUBLIC, debugTag, strings[3], strings[19]);
        throw new NoSuchAlgorithmException(strings[19]);
      }

    underlyingCipher = cipher;
    //Allocate buffers.
    workBlock = new byte[blockSize];
    register = new byte[blockSize];
    if(debugLog != null)
		debugLog.exit  (Debug.TYPE_PUBLIC, debugTag, strings[3]);
      };
@Override
int getBlockSize()
  {
    if(debugLog != null)
		debugLog.entry  (Debug.TYPE_PUBLIC, debugTag, strings[5]);
    if(debugLog != null)
		debugLog.exit  (Debug.TYPE_PUBLIC, debugTag, strings[5], new Integer(blockSize));
		return blockSize;
  }

/**
  * Gets the IV (or nonce).  The internal array itself is returned.
  *
  * @return the IV (or nonce) array.  May be null
  */
@Override
public byte[] getIV()
  {
    if(debugLog != null)
		debugLog.entry  (Debug.TYPE_PUBLIC, debugTag, strings[2]);
    if(debugLog != null)
		debugLog.exit  (Debug.TYPE_PUBLIC, debugTag, strings[2], iv);
		return iv;
  }

//Initialize with a key and a random IV.
@Override
void init(Key key) throws InvalidKeyException
  {
    if(debugLog != null)
		debugLog.entry  (Debug.TYPE_PUBLIC, debugTag, strings[17], key);
    //Keys in either of the two skipped formats are not passed on to the
    //underlying cipher.
    if((! key.getFormat().equalsIgnoreCase(strings[15])) &&
          (! key.getFormat().equalsIgnoreCase(strings[0])))
        underlyingCipher.init(key);

    java.security.SecureRandom random = null;

    try
      {
        random = java.security.SecureRandom.getInstance(strings[8]);
      }
    catch (java.security.NoSuchAlgorithmException e)
      {
        if(debugLog != null)
		debugLog.exception  (Debug.TYPE_PUBLIC, debugTag, strings[17], e);

        //Fall back to the default SecureRandom.
        random = new java.security.SecureRandom();
      }

    iv = new byte[blockSize];
    random.nextBytes(iv);
    System.arraycopy(iv, 0, register, 0, blockSize);
    if(debugLog != null)
		debugLog.exit  (Debug.TYPE_PUBLIC, debugTag, strings[17]);
  }




//Initialize with a key and an algorithm parameter spec.
@Override
void init(Key key, AlgorithmParameterSpec params)
  throws InvalidKeyException, InvalidAlgorithmParameterException
{
  if(debugLog != null)
		debugLog.entry  (Debug.TYPE_PUBLIC, debugTag, strings[17], key, params);

  if(key == null)
    {
      if(debugLog != null)
		debugLog.text  (Debug.TYPE_PUBLIC, debugTag, strings[17], strings[7]);
      throw new InvalidKeyException(strings[7]);
    }
  else if ((! key.getFormat().equalsIgnoreCase(strings[15])) &&
                (! key.getFormat().equalsIgnoreCase(strings[0])))
    underlyingCipher.init(key);

  if((params == null) || ! (params instanceof IvParameterSpec))
    {
      if(debugLog != null)
		debugLog.text  (Debug.TYPE_PUBLIC, debugTag, strings[17], strings[18]);
      throw new InvalidAlgorithmParameterException(strings[18]);
    }

  iv = ((IvParameterSpec) params).getIV();

  //Check the IV length against the key type; other key types are accepted
  //as they are.
  if (key instanceof DESKey ||
    key instanceof DESedeKey) {
    if (iv == null || iv.length != 8)
    {
      if(debugLog != null)
      {
        if (iv == null)
		debugLog.text  (Debug.TYPE_PUBLIC, debugTag, strings[17], strings[9]);
        else
		debugLog.text  (Debug.TYPE_PUBLIC, debugTag, strings[17], strings[12] + iv.length);
      }
      throw new InvalidAlgorithmParameterException(strings[21]);
    }
  }
  else
		  			if (key instanceof AESKey) {
  			if (iv == null || iv.length != 16)
			{
  				if(debugLog != null)
  				{
  				  if (iv == null)
		debugLog.text  (Debug.TYPE_PUBLIC, debugTag, strings[17], strings[9]);
  				  else
		debugLog.text  (Debug.TYPE_PUBLIC, debugTag, strings[17], strings[12] + iv.length);
  				}
  				throw new InvalidAlgorithmParameterException(strings[11]);
			}
  				}
  			else {
  				if(debugLog != null)
		debugLog.text  (Debug.TYPE_PUBLIC, debugTag, strings[17], strings[1] + key.getAlgorithm());
  			}

  System.arraycopy(iv, 0, register, 0, blockSize);
  if(debugLog != null)
		debugLog.exit  (Debug.TYPE_PUBLIC, debugTag, strings[17]);
}

/**
 * Reset the feedback register to the same value as the IV.
 */
@Override
public void reset()
{
  if(debugLog != null)
		debugLog.entry  (Debug.TYPE_PUBLIC, debugTag, strings[16]);
  System.arraycopy(iv, 0, register, 0, blockSize);
  if(debugLog != null)
		debugLog.exit  (Debug.TYPE_PUBLIC, debugTag, strings[16]);
}

//Encrypt input.
@Override
void encrypt(byte[] input, int inOffset, int len, byte[] output, int outOffset)
   throws IllegalBlockSizeException
{
  if(debugLog != null)
		debugLog.entry  (Debug.TYPE_PUBLIC, debugTag, strings[13], new Object[] {input, new Integer(inOffset), new Integer(len), output, new Integer(outOffset)});

  int inEnd = inOffset + len;
  while (inOffset < inEnd)
  {
    underlyingCipher.encrypt(register, 0, blockSize, workBlock, 0);
    for (int i = 0; i < blockSize; i++)
      output[outOffset + i] = (byte) (input[inOffset + i] ^ workBlock[i]);
    System.arraycopy(output, outOffset, register, 0, blockSize);

    inOffset += blockSize;
	outOffset += blockSize;
  }
  if(debugLog != null)
		debugLog.exit  (Debug.TYPE_PUBLIC, debugTag, strings[13]);
}





//Decrypt.
@Override
void decrypt(byte[] cipherText, int inOffset, int len, byte[] clearText,
  int outOffset) throws IllegalBlockSizeException
{
  byte[] cipherTextCopy = null;
  int inEnd = inOffset + len;

  if(debugLog != null)
		debugLog.entry  (Debug.TYPE_PUBLIC, debugTag, strings[20], new Object[] {cipherText, new Integer(inOffset), new Integer(len), clearText, new Integer(outOffset)});

  if ((cipherText == clearText) && (inOffset >= outOffset) &&
        ((inOffset - outOffset) < blockSize))
    {
      cipherTextCopy = cipherText.clone(); //Keep the ciphertext, since the output overwrites it
    }

  while (inOffset < inEnd)
  {
    underlyingCipher.encrypt(register, 0, blockSize, workBlock, 0);

    for (int i = 0; i < blockSize; i++)
      clearText[outOffset + i] = (byte) (workBlock[i] ^ cipherText[inOffset + i]);

	if (cipherTextCopy == null)
	  System.arraycopy(cipherText, inOffset, register, 0, blockSize);
	else
	  System.arraycopy(cipherTextCopy, inOffset, register, 0, blockSize);

    inOffset += blockSize;
	outOffset += blockSize;
  }

  if(debugLog != null)
		debugLog.exit  (Debug.TYPE_PUBLIC, debugTag, strings[20]);
}







} // class CipherFeedbackMode
