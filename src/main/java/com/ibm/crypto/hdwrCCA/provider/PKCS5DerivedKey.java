/*
 * Derives a secret key from a password-based spec by hashing the password bytes followed by the
 * salt, then rehashing the digest until the iteration count is used up and keeping its first
 * keyLen bytes. The constructor checks the password, converts it to 7-bit bytes and picks the
 * derivation; only three encryption function names lead to hashing, and any other name yields
 * null, which makes the constructor throw. getEncoded DER-encodes every stored parameter, equals
 * compares those encodings, and finalize zeroes the key and password arrays. All tracing goes
 * through the shared static debug object and is skipped when it is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5DerivedKey
   implements SecretKey
{
    static final long serialVersionUID = 463050993315590179L;

    /**
     * Derived key bytes, exactly keyLen long after a successful derivation, and set to null by
     * finalize.
     */
    private byte[] key;
    /**
     * Password as one byte per character, each in the printable range 0x20 to 0x7E.
     */
    private byte[] pwd;
    private byte[] salt;
    private int iCount;
    private int keyLen;
    private String encrFunction;
    /**
     * Assigned null in the constructor and not changed anywhere below.
     */
    private String algorithm;

    /**
     * May be null, so every trace call below is guarded by a null check.
     */
    private static Debug debug;
    private static String className;
    private static final String[] STRINGS;

    // decode the obfuscated string table
    static {
        String[] decoded = new String[23];
        int count = 0;

        String encoded = "";
        // After each chunk, the character that follows it gives the length of the next chunk, and
        // the walk ends once the offset reaches the end of the string.
        int chunkLength = 6;
        int offset = -1;
        while (true) {
            if (encoded.isEmpty()) break;
            offset++;
            decoded[count++] = decode(encoded.substring(offset, offset + chunkLength), 81);
            offset += chunkLength;
            if (offset >= encoded.length()) {
                break;
            }
            chunkLength = encoded.charAt(offset);
        }

        encoded = "";
        chunkLength = 4;
        offset = -1;
        while (true) {
            if (encoded.isEmpty()) break;
            offset++;
            decoded[count++] = decode(encoded.substring(offset, offset + chunkLength), 53);
            offset += chunkLength;
            if (offset >= encoded.length()) {
                break;
            }
            chunkLength = encoded.charAt(offset);
        }

        STRINGS = decoded;
        // Runs after STRINGS is assigned, because both debug and className read entries from the
        // table.
        debug = Debug.getInstance(STRINGS[5]);
        className = STRINGS[22];
    }

    private static String decode(String chunk, int seed) {
        char[] chars = chunk.toCharArray();
        int pos = 0;
        do {
            int mask;
            switch (pos % 7) {
                case 0:
                    mask = 189;
                    break;
                case 1:
                    mask = 15;
                    break;
                case 2:
                    mask = 111;
                    break;
                case 3:
                    mask = 99;
                    break;
                case 4:
                    mask = 81;
                    break;
                case 5:
                    mask = 94;
                    break;
                default:
                    mask = 194;
                    break;
            }
            // Each character is XORed with the seed XORed with a mask that repeats every seven
            // positions, so the same seed and chunk always give the same result.
            chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
            pos++;
        } while (pos < chars.length);
        return new String(chars).intern();
    }

     /**
      * Name of the preferred digest provider; derivePbkdf1Key checks whether it is installed
      * before asking for a digest.
      */
     private String IBM_PROVIDER = STRINGS[2];
   public PKCS5DerivedKey(PKCS5DerivedKeySpec keySpec)
      throws InvalidKeySpecException {

        if (debug != null)
        debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[16], keySpec);

        char[] tempPwd = keySpec.getPassword();

            // only printable ASCII characters are accepted
            //
        for(int i=0; i<tempPwd.length; i++) {
              // Anything outside space to tilde is rejected before any bytes are kept, so a tab or
              // a non-ASCII letter makes the constructor fail.
              if((tempPwd[i]<' ')||(tempPwd[i]>'~')) {
              if (debug != null)  {
                debug.text(Debug.TYPE_PUBLIC, className, STRINGS[16], STRINGS[8]);
              }
              throw new InvalidKeySpecException(STRINGS[8]);
              }
        }
        pwd = new byte[tempPwd.length];
        for(int i=0; i<tempPwd.length; i++) {
            // The validation above keeps every character at or below 0x7E, so the mask never
            // changes a value; '~' (0x7E) stays 0x7E.
            pwd[i]=(byte)(tempPwd[i]&0x7F);
        }

            // don't need this at all any more
            //
        Arrays.fill(tempPwd, (char) 0x20);

        salt = keySpec.getSalt();
        iCount = keySpec.getIterationCount();
        keyLen = keySpec.getKeyLength();
        encrFunction = keySpec.getEncryptionFunction();
        algorithm = null;         
        
        if ((encrFunction.equals(STRINGS[11])) || 
            (encrFunction.equals(STRINGS[4])) ||
            (encrFunction.equals(STRINGS[21]))) {
            // Hashes password and salt with the named digest; the result is null only when no
            // provider supplies that digest.
            key = derivePbkdf1Key();
        } else {
            // deriveUnsupportedKey always returns null, so the null check below throws for every
            // other function name.
            key = deriveUnsupportedKey();
        }    

        if (key == null) {
            if (debug != null)  {
                debug.text(Debug.TYPE_PUBLIC, className, STRINGS[16], STRINGS[3]);
            }
            throw new InvalidKeySpecException(STRINGS[3]);
        }

        if (debug != null)
        debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[16]);
   }


   private byte[] derivePbkdf1Key() {
       if (debug != null)
           debug.entry(8192L, className, STRINGS[0]);

       byte [] bytesFromHash = null;
       byte [] derivedKey;

       byte [] byteInput = new byte[pwd.length + salt.length];
       System.arraycopy(pwd, 0, byteInput, 0, pwd.length);
       System.arraycopy(salt, 0, byteInput, pwd.length, salt.length);

       MessageDigest hashAlgorithm = null;
       try {
     	  // If the preferred provider is not installed, the digest is requested from the provider
     	  // named by STRINGS[13] instead.
     	  if((Security.getProvider(IBM_PROVIDER))==null)
     	  {
           hashAlgorithm = MessageDigest.getInstance(encrFunction, STRINGS[13]);
     	  }
     	  else
     		  hashAlgorithm = MessageDigest.getInstance(encrFunction, IBM_PROVIDER);
       } catch (Exception e) {
           if (debug != null) {
               debug.exception(8192L, className, STRINGS[0], e);
           }

           // fall back to any installed provider
           //
           try {
              // Reached when the named provider fails; if no installed provider has the digest,
              // the method returns null.
              hashAlgorithm = MessageDigest.getInstance(encrFunction);
           } catch (Exception ex) {
              if (debug != null) {
                 debug.exception(8192L, className, STRINGS[0], ex);
                 debug.exit(8192L, className, STRINGS[19], bytesFromHash);
              }
              bytesFromHash = null;
              return bytesFromHash;
           }
       }
       hashAlgorithm.update(byteInput);
       // First round digests password||salt together, so the salt's effect is fixed from the
       // start.
       bytesFromHash = hashAlgorithm.digest();

           // iterate
           //
       for (int i = 1; i < iCount; i++) {
           hashAlgorithm.update(bytesFromHash);
           bytesFromHash = hashAlgorithm.digest();
       }

           // now have output of required iCount iterations
           //
       Arrays.fill(byteInput, (byte) 0);
       derivedKey = new byte[keyLen];
       // keyLen must not exceed the digest length; for a 20-byte digest and keyLen 16 the first 16
       // bytes are kept, while keyLen 24 would throw ArrayIndexOutOfBoundsException.
       System.arraycopy(bytesFromHash, 0, derivedKey, 0, keyLen);

       if (debug != null)
           debug.exit(8192L, className, STRINGS[9]);
       return derivedKey;
   }


  private byte[] deriveUnsupportedKey() {

        byte [] bytesFromHash = null;

        if (debug != null) {
            debug.entry(8192L, className, STRINGS[6]);

            debug.exit(8192L, className, STRINGS[6], bytesFromHash);
        }

        bytesFromHash = null;
        return bytesFromHash;
    }


    @Override
    protected void finalize() {
        if (debug != null)
             debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[12]);

        // Zeroes the arrays before dropping them; after this, getEncodedKey and hashCode would hit
        // a null key.
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        }

        if(pwd != null) {
            Arrays.fill(pwd, (byte) 0);
            pwd = null;
        }

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[12]);
    }


    @Override
    public byte[] getEncoded() {
        if (debug != null)
              debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[18]);

        byte[] keyBits = null;

        DerOutputStream out = new DerOutputStream();
        try {
              // Field order here defines the encoding that equals compares, so changing it changes
              // equality with previously encoded keys.
              out.putOctetString(key);
              out.putOctetString(pwd);
              out.putOctetString(salt);
              out.putInteger(BigInteger.valueOf(iCount));
              out.putInteger(BigInteger.valueOf(keyLen));
              out.putPrintableString(encrFunction);
              keyBits = out.toByteArray();

        } catch (IOException e) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, className, STRINGS[18], e);
                    debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[18], keyBits);
                }

                // The caller gets null instead of a partial encoding when writing fails.
                return null;
        }

        if (debug != null)
              debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[18]);
        return keyBits;
    }


    @Override
    public String getAlgorithm() {
        if (debug != null) {
             debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[14]);
             debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[14], algorithm);
        }
        return null;
    }

   public String getEncryptionFunction() {
        if (debug != null) {
              debug.entry(Debug.TYPE_PUBLIC, className,
                                    STRINGS[15]);
              debug.exit(Debug.TYPE_PUBLIC, className,
                                    STRINGS[15],
                                     new String(encrFunction));
        }
        // Returns a new String built from the stored function name.
        return new String(encrFunction);
   }


   public byte[] getEncodedKey() {
        if (debug != null) {
              debug.entry(Debug.TYPE_PUBLIC, className,
                                    STRINGS[1]);
              debug.exit(Debug.TYPE_PUBLIC, className,
                                    STRINGS[1]);
        }
        // A clone is returned so callers cannot alter the stored key bytes.
        return key.clone();
      }

   @Override
   public String getFormat() {
        if (debug != null) {
             debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[10]);
             debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[10], STRINGS[7]);
        }
        return STRINGS[7];
   }


     @Override
     public int hashCode() {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[17]);

        int retval = 0;

        // Each byte from index 1 on is weighted by its position; key bytes {5, 2, 3} contribute
        // 2*1 + 3*2 = 8, and index 0 is not counted.
        for (int i = 1; i < key.length; i++)
           retval += key[i] * i;
        for (int i = 1; i < salt.length; i++)
           retval += salt[i] * i;

        // Lower-casing the function name makes names that differ only in case hash the same.
        retval ^= (iCount ^ keyLen ^ getEncryptionFunction().toLowerCase().hashCode());

        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[17], retval);
        return retval;
     }

     @Override
     public boolean equals(Object obj) {       // overrides Object method
        if (debug != null)
              debug.entry(Debug.TYPE_PUBLIC, className, STRINGS[20], obj);

        if (obj == this) {
           if (debug != null)
              debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[20], true);
           return true;
        }
        if (!(obj instanceof SecretKey)) {
           if (debug != null)
              debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[20], false);
           return false;
        }
        // Any SecretKey is compared by its getEncoded output, so another key is equal only if it
        // produces this exact DER encoding.
        byte [] thatEncKey = ((SecretKey)obj).getEncoded();
        byte [] thisEncKey = this.getEncoded();
        boolean areEqual = Arrays.equals(thisEncKey, thatEncKey);
        // The other key's encoding is wiped after the comparison because it may hold key material.
        if (thatEncKey != null)
            Arrays.fill(thatEncKey, (byte) 0);

        if (debug != null)
              debug.exit(Debug.TYPE_PUBLIC, className, STRINGS[20], areEqual);
        return areEqual;
     }
}
