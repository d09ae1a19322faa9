/*
 * Holds a triple-length DES secret key in one of three forms chosen by keyType: 24 raw key bytes,
 * an opaque token array, or a label array. The constructors check the input for the chosen form,
 * store a private copy in exactly one of the three fields and set the other two to null.
 * getEncoded, equals, hashCode and finalize then branch on keyType or on whichever field is set.
 * getToken and getLabel return copies only when keyType matches, and deleteCKDSEntry relies on
 * getLabel for that check, while readObject restores the one-field rule after deserialization.
 * Type names, trace names and exception messages all come from the strings table built in the
 * static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class DESedeKey implements SecretKey {
   static final long serialVersionUID = -7197786037005065777L;
   /**
    * Decides which of key, icsfToken or ckdsLabel is in use: strings[9] means raw bytes,
    * strings[11] means a token and strings[3] means a label. getFormat returns it unchanged.
    */
   private String keyType;
   /**
    * Raw key bytes, 24 long whenever set, and null for token or label keys.
    */
   private byte[] key;
   /**
    * Copy of the token bytes, set only when keyType equals strings[11].
    */
   private byte[] icsfToken;
   /**
    * Copy of the label bytes, set only when keyType equals strings[3].
    */
   private byte[] ckdsLabel;
   private static String className;
   private static Debug debug;
   /**
    * Filled once by the static initializer, and indexed everywhere for type names, traced method
    * names and exception messages.
    */
   private static final String[] strings;

   /**
    * Delegates length checks, parity and copying to the offset constructor with offset 0, then
    * marks the key as the raw-bytes type strings[9].
    */
   DESedeKey(byte[] keyMaterial) throws InvalidKeyException {
      this(keyMaterial, 0);
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[4], keyMaterial);
      }

      this.keyType = DESedeKey.strings[9];
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
      }

   }

   /**
    * Builds a key of the form named by keyType, throwing InvalidKeyException with a type-specific
    * message when the material does not fit that form.
    */
   DESedeKey(String keyType, byte[] keyMaterial) throws InvalidKeyException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[4], keyType, keyMaterial);
      }

      this.keyType = keyType;
      if (strings[9].equals(this.keyType)) {
         int keyLen = 0;
         if (keyMaterial != null) {
            keyLen = keyMaterial.length;
         }

         // Only 16 or 24 bytes are accepted for raw keys; null or any other length fails with
         // strings[20].
         if (keyMaterial != null && (keyLen == 16 || keyLen == 24)) {
            this.icsfToken = null;
            this.ckdsLabel = null;
            this.key = new byte[24];
            if (keyLen == 24) {
               DESKeyGenerator.setOddParity(keyMaterial, 0);
               DESKeyGenerator.setOddParity(keyMaterial, 8);
               DESKeyGenerator.setOddParity(keyMaterial, 16);
               System.arraycopy(keyMaterial, 0, this.key, 0, keyLen);
            } else {
               DESKeyGenerator.setOddParity(keyMaterial, 0);
               DESKeyGenerator.setOddParity(keyMaterial, 8);
               System.arraycopy(keyMaterial, 0, this.key, 0, keyLen);
               System.arraycopy(this.key, 0, this.key, 16, 8);
            }
         } else {
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, className, strings[4], strings[20]);
               debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
            }

            throw new InvalidKeyException(strings[20]);
         }
      } else {
         // A token may be any non-empty array, and it is cloned so later changes to the caller's
         // array cannot alter this key.
         if (strings[11].equals(this.keyType)) {
            if (null != keyMaterial && 0 != keyMaterial.length) {
               this.key = null;
               this.icsfToken = keyMaterial.clone();
               this.ckdsLabel = null;
            } else {
               if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[4], strings[7]);
                  debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
               }

               throw new InvalidKeyException(strings[7]);
            }
         } else {
            // Any keyType other than the three known ones is rejected with strings[1] before
            // keyMaterial is examined.
            if (!strings[3].equals(this.keyType)) {
               if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[4], strings[1]);
                  debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
               }

               throw new InvalidKeyException(strings[1]);
            }

            // A label, like a token, must be non-empty and is stored as a clone.
            if (null != keyMaterial && 0 != keyMaterial.length) {
               this.key = null;
               this.icsfToken = null;
               this.ckdsLabel = keyMaterial.clone();
            } else {
               if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, className, strings[4], strings[31]);
                  debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
               }

               throw new InvalidKeyException(strings[31]);
            }
         }
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
      }

   }

   /**
    * Reads raw key bytes starting at offset, taking 24 bytes if at least 24 remain, else 16 if at
    * least 16 remain. Extra trailing bytes are ignored.
    */
   DESedeKey(byte[] keyMaterial, int offset) throws InvalidKeyException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[4], keyMaterial, new Integer(offset));
      }

      int keyLen = 0;
      if (keyMaterial != null) {
         // For example, 30 bytes at offset 4 leave 26, which is clamped to 24. Twenty remaining
         // bytes give 16, and 10 remaining stay 10 and are rejected below.
         keyLen = keyMaterial.length - offset;
         if (keyLen >= 24) {
            keyLen = 24;
         } else if (keyLen >= 16) {
            keyLen = 16;
         }
      }

      if (keyMaterial != null && (keyLen == 16 || keyLen == 24)) {
         this.icsfToken = null;
         this.ckdsLabel = null;
         this.key = new byte[24];
         // Parity is applied to each 8-byte block at offset, offset+8 and (for 24 bytes) offset+16
         // before the bytes are copied.
         if (keyLen == 24) {
            DESKeyGenerator.setOddParity(keyMaterial, offset);
            DESKeyGenerator.setOddParity(keyMaterial, offset + 8);
            DESKeyGenerator.setOddParity(keyMaterial, offset + 16);
            System.arraycopy(keyMaterial, offset, this.key, 0, keyLen);
         } else {
            DESKeyGenerator.setOddParity(keyMaterial, offset);
            DESKeyGenerator.setOddParity(keyMaterial, offset + 8);
            System.arraycopy(keyMaterial, offset, this.key, 0, keyLen);
            // As in the other constructor, a 16-byte key is widened to 24 by repeating its first 8
            // bytes at the end.
            System.arraycopy(this.key, 0, this.key, 16, 8);
         }
      } else {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[4], strings[20]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
         }

         throw new InvalidKeyException(strings[20]);
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[4]);
      }

   }

   /**
    * Returns a copy of whichever form keyType selects. Failures from getToken or getLabel, and an
    * unrecognized keyType, yield null instead of an exception.
    */
   public byte[] getEncoded() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[29]);
      }

      byte[] encoded = null;
      if (strings[9].equals(this.keyType)) {
         encoded = this.key.clone();
      } else {
         if (strings[11].equals(this.keyType)) {
            try {
               encoded = this.getToken();
            } catch (Exception e) {
               encoded = null;
            }
         } else if (strings[3].equals(this.keyType)) {
            try {
               encoded = this.getLabel();
            } catch (Exception e) {
               encoded = null;
            }
         }
      }

      return encoded;
   }

   /**
    * Hands out a clone so callers cannot change the stored token. Any key that is not the token
    * type fails with strings[18].
    */
   public byte[] getToken() throws InvalidKeyException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[17]);
      }

      if (strings[11].equals(this.keyType)) {
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[17], this.icsfToken.clone());
         }

         return this.icsfToken.clone();
      } else {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[17], strings[18]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[17]);
         }

         throw new InvalidKeyException(strings[18]);
      }
   }

   /**
    * Hands out a clone of the label, and fails with strings[27] for any key that is not the label
    * type.
    */
   public byte[] getLabel() throws InvalidKeyException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[12]);
      }

      if (strings[3].equals(this.keyType)) {
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[12], this.ckdsLabel.clone());
         }

         return this.ckdsLabel.clone();
      } else {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[12], strings[27]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[12]);
         }

         throw new InvalidKeyException(strings[27]);
      }
   }

   /**
    * Always reports the same name, strings[16], whatever the key's form. equals also accepts
    * strings[14] as a matching algorithm.
    */
   public String getAlgorithm() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[30]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[30], strings[16]);
      }

      return strings[16];
   }

   /**
    * The format is the keyType itself, so it tells callers which of getEncoded's three forms they
    * will receive.
    */
   public String getFormat() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[8]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[8], this.keyType);
      }

      return this.keyType;
   }

   /**
    * getLabel throws for non-label keys, so SymmetricKeyUtils.deleteCKDSEntry is reached only with
    * a label copy.
    */
   public void deleteCKDSEntry() throws InvalidKeyException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[23]);
      }

      byte[] label = this.getLabel();
      new SymmetricKeyUtils().deleteCKDSEntry(label);
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[23]);
      }

   }

   /**
    * Sums each encoded byte from index 1 onward weighted by its index. For encoded bytes {5, 2, 3}
    * the sum is 2*1 + 3*2 = 8, which is then XORed with the hash of strings[10].
    */
   public int hashCode() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[24]);
      }

      byte[] encoded = this.getEncoded();
      int result = 0;
      int i = 1;

      for(int encodedLength = encoded.length; i < encodedLength; ++i) {
         result += encoded[i] * i;
      }

      result ^= strings[10].hashCode();
      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[24], result);
      }

      return result;
   }

   /**
    * Two keys are equal when the other is a DESedeKey with an accepted algorithm name, the same
    * format and byte-for-byte equal encoded forms.
    */
   public boolean equals(Object object) {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[25], object);
      }

      if (this == object) {
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[19], true);
         }

         return true;
      } else if (!(object instanceof DESedeKey)) {
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[26], false);
         }

         return false;
      } else {
         String algorithm = ((SecretKey)object).getAlgorithm();
         // The other key's algorithm may match either strings[16] or strings[14], ignoring case.
         if (!algorithm.equalsIgnoreCase(strings[16]) && !algorithm.equalsIgnoreCase(strings[14])) {
            if (debug != null) {
               debug.exit(Debug.TYPE_PUBLIC, className, strings[28], false);
            }

            return false;
         } else if (!((DESedeKey)object).getFormat().equals(this.keyType)) {
            if (debug != null) {
               debug.exit(Debug.TYPE_PUBLIC, className, strings[21], false);
            }

            return false;
         } else {
            byte[] thisKey = null;
            byte[] thatKey = null;

            boolean result;
            try {
               thisKey = this.getEncoded();
            } catch (Exception e) {
               if (debug != null) {
                  debug.exception(Debug.TYPE_PUBLIC, className, strings[15], e);
                  debug.exit(Debug.TYPE_PUBLIC, className, strings[15], false);
               }

               return false;
            }

            try {
               thatKey = ((DESedeKey)object).getEncoded();
            } catch (Exception e) {
               if (debug != null) {
                  debug.exception(Debug.TYPE_PUBLIC, className, strings[22], e);
                  debug.exit(Debug.TYPE_PUBLIC, className, strings[22], false);
               }

               return false;
            }

            // getEncoded returns copies, so zeroing thatKey after the comparison clears only the
            // temporary and leaves the other key's stored bytes intact.
            result = Arrays.equals(thisKey, thatKey);
            Arrays.fill(thatKey, (byte)0);
            if (debug != null) {
               debug.exit(Debug.TYPE_PUBLIC, className, strings[6], result);
            }

            return result;
         }
      }
   }

   /**
    * After default field restoration, clones the active array and nulls the other two. The object
    * then owns a private array that no other object read from the same stream can reference.
    */
   private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
      if (debug != null) {
         debug.entry(8192L, className, strings[5], ois);
      }

      ois.defaultReadObject();
      if (strings[9].equals(this.keyType)) {
         this.key = this.key.clone();
         this.icsfToken = null;
         this.ckdsLabel = null;
      } else if (strings[11].equals(this.keyType)) {
         this.key = null;
         this.icsfToken = this.icsfToken.clone();
         this.ckdsLabel = null;
      } else if (strings[3].equals(this.keyType)) {
         this.key = null;
         this.icsfToken = null;
         this.ckdsLabel = this.ckdsLabel.clone();
      }

      if (debug != null) {
         debug.exit(8192L, className, strings[5]);
      }

   }

   /**
    * The else-if chain clears only the first non-null field, which under the one-field rule is the
    * one in use.
    */
   protected void finalize() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[2]);
      }

      if (this.key != null) {
         Arrays.fill(this.key, (byte)0);
         this.key = null;
      } else if (null != this.icsfToken) {
         Arrays.fill(this.icsfToken, (byte)0);
         this.icsfToken = null;
      } else if (null != this.ckdsLabel) {
         Arrays.fill(this.ckdsLabel, (byte)0);
         this.ckdsLabel = null;
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[2]);
      }

   }

   static {
      String[] decoded = new String[32];
      int count = 0;
      String data = "";
      int dataLen = data.length();
      char segmentLen = 38;
      int pos = -1;
      int blockKey = 123;
      boolean secondBlock = false;

      // Each block holds length-prefixed segments; every character is XORed with the block key and a position mask
      while (true) {
         if (data.isEmpty()) break;
         pos++;
         String segment = data.substring(pos, pos + segmentLen);
         char[] c = segment.toCharArray();
         int jx = 0;
         do {
            int mask;
            switch (jx % 7) {
            case 0:
               mask = 252;
               break;
            case 1:
               mask = 149;
               break;
            case 2:
               mask = 22;
               break;
            case 3:
               mask = 121;
               break;
            case 4:
               mask = 77;
               break;
            case 5:
               mask = 185;
               break;
            default:
               mask = 184;
            }

            c[jx] = (char)(c[jx] ^ (blockKey ^ mask));
            ++jx;
         } while (jx < c.length);

         decoded[count++] = (new String(c)).intern();
         if ((pos += segmentLen) < dataLen) {
            segmentLen = data.charAt(pos);
            continue;
         }

         if (secondBlock) {
            break;
         }

         data = "";
         dataLen = data.length();
         segmentLen = 12;
         pos = -1;
         blockKey = 229;
         secondBlock = true;
      }

      // debug and className read entries from the table, so they are assigned only after it has
      // been built.
      strings = decoded;
      debug = Debug.getInstance(strings[13]);
      className = strings[0];
   }
}
