/*
 * Represents an elliptic-curve private key held as a hardware key token instead of a private
 * scalar. It can be built from a PKCS#8 encoding, whose private value goes through ECKeyFactory to
 * get a token; from one token plus attributes; or from an external and internal token pair. Each
 * constructor keeps the internal token or label, wraps it into the inherited key bits as a DER
 * sequence holding one octet string, and copies the key type and usage; type 2 marks keys that
 * also carry an external token. getEncoded, getFormat and getSoftwareECPrivateKey branch on that
 * type. Every method traces entry, exit and exceptions through the shared static Debug instance
 * whenever it is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

public final class ECPrivateHWKey extends PrivateKeyInfo implements ECPrivateKey, ECKey, Serializable {
   static final long serialVersionUID = 3503623093811037403L;
   /**
    * Set for type-2 keys by the second and third constructors, and by the first from the generated
    * key; otherwise it stays null and getExternalKeyToken returns null.
    */
   private byte[] externalKeyToken = null;
   /**
    * These bytes are wrapped into the key bits and returned by getToken and by getEncoded for
    * non-type-2 keys; deletePKDSEntry passes them on only when they are at most 64 bytes long.
    */
   private byte[] internalKeyTokenOrLabel = null;
   /**
    * In the first constructor no other statement assigns this before engineGeneratePrivate reads
    * it, so parseKeyBits is the only code here that can fill it on that path.
    */
   private ECParameterSpec parameterSpec = null;
   /**
    * A private copy of type and usage read by getType, getUsage, getEncoded, getFormat and
    * getSoftwareECPrivateKey.
    */
   private ECHWKeyAttributes keyAttributes = null;
   /**
    * May be null, in which case every trace call below is skipped.
    */
   private static Debug debug;
   private static String className;
   /**
    * Messages and method names looked up by fixed index throughout the class, so entries must keep
    * their order.
    */
   private static final String[] strings;

   static {
      // Unpacks the string table: two packed parts of length-prefixed chunks, each XOR-masked
      String[] decoded = new String[36];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\u0017';
      int offset = -1;
      int seed = 221;
      boolean secondPart = false;
      while (true) {
         if (packed.isEmpty()) break;
         ++offset;
         char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
         int index = 0;
         do {
            int mask;
            // The mask depends on the character's position within its chunk modulo 7, combined
            // with the seed of the current part.
            switch (index % 7) {
            case 0:
               mask = 147;
               break;
            case 1:
               mask = 228;
               break;
            case 2:
               mask = 66;
               break;
            case 3:
               mask = 164;
               break;
            case 4:
               mask = 52;
               break;
            case 5:
               mask = 47;
               break;
            default:
               mask = 216;
            }

            chars[index] = (char) (chars[index] ^ (seed ^ mask));
            ++index;
         } while (index < chars.length);

         // Entries are stored in decode order, and that order fixes the indexes used everywhere
         // else.
         decoded[count++] = (new String(chars)).intern();
         offset += chunkLength;
         // The character right after a chunk gives the length of the next chunk.
         if (offset < packedLength) {
            chunkLength = packed.charAt(offset);
            continue;
         }

         if (secondPart) {
            break;
         }

         // After the first part ends, decoding restarts on the second part with its own seed and
         // starting length; the flag stops the loop once that part is used up too.
         packed = "";
         packedLength = "".length();
         chunkLength = ':';
         offset = -1;
         seed = 36;
         secondPart = true;
      }

      strings = decoded;
      // Fetched once here, after the table is filled, because both the Debug name and the class
      // name come from it.
      debug = Debug.getInstance(strings[33]);
      className = strings[23];
   }

   /**
    * Builds a hardware key from a PKCS#8 encoding by turning the embedded private value into a
    * token.
    */
   ECPrivateHWKey(byte[] encoded) throws InvalidKeyException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[1], encoded);
      }

      // Checked before decode so a null input fails with InvalidKeyException instead of an error
      // from the parser.
      if (encoded == null) {
         InvalidKeyException nullKey = new InvalidKeyException(strings[35]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[1], nullKey);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
         }

         throw nullKey;
      }

      try {
         decode(encoded);
         // The inner key bits must be a SEQUENCE that starts with version 1 and then an octet
         // string holding the private value; anything else becomes an IOException, wrapped below.
         DerValue derValue = new DerInputStream(this.key).getDerValue();
         if (derValue.getTag() != DerValue.tag_SequenceOf) {
            IOException notSequence = new IOException(strings[12]);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, className, strings[1], notSequence);
               debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
            }

            throw notSequence;
         }

         DerInputStream data = derValue.getData();
         if (data.getInteger().intValue() != 1) {
            IOException badVersion = new IOException(strings[34]);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, className, strings[1], badVersion);
               debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
            }

            throw badVersion;
         }

         byte[] octetString = data.getOctetString();
         // Signum 1 reads the octets as unsigned, so a single byte 0xFF gives 255, not -1.
         BigInteger privateValue = new BigInteger(1, octetString);
         // The key factory returns a hardware key for the spec; its token, external token and
         // attributes are copied here, and the temporary object is discarded.
         ECPrivateHWKey generated = (ECPrivateHWKey) (new ECKeyFactory())
               .engineGeneratePrivate(new ECPrivateKeySpec(privateValue, parameterSpec));
         this.externalKeyToken = generated.getExternalKeyToken();
         this.internalKeyTokenOrLabel = generated.getToken();
         this.keyAttributes = new ECHWKeyAttributes(generated.getType(), generated.getUsage());
         // The key bits become a DER sequence holding the token as an octet string
         DerValue[] values = new DerValue[1];
         values[0] = new DerValue(DerValue.tag_OctetString, internalKeyTokenOrLabel);
         DerOutputStream stream = new DerOutputStream();
         stream.putSequence(values);
         // This replaces the key bits, so they no longer hold the private value but only the
         // token, in the same form the other constructors build.
         this.key = stream.toByteArray();
      } catch (IOException e) {
         InvalidKeyException wrapped = new InvalidKeyException(strings[25], e);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);
            debug.exception(Debug.TYPE_PUBLIC, className, strings[1], wrapped);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
         }

         throw wrapped;
      } catch (InvalidKeySpecException e) {
         InvalidKeyException wrapped = new InvalidKeyException(strings[17], e);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);
            debug.exception(Debug.TYPE_PUBLIC, className, strings[1], wrapped);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
         }

         throw wrapped;
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
      }
   }

   /**
    * Builds a key from one token; with key type 2 the token is treated as external and imported to
    * get the internal token.
    */
   ECPrivateHWKey(byte[] token, ECParameterSpec parameterSpec, ECHWKeyAttributes attributes) throws InvalidKeyException, InvalidParameterSpecException {
      if (debug != null) {
         Object[] arguments = new Object[3];
         arguments[0] = token;
         arguments[1] = parameterSpec;
         arguments[2] = attributes;
         debug.entry(Debug.TYPE_PUBLIC, className, strings[1], arguments);
      }

      if (token == null) {
         InvalidKeyException nullKey = new InvalidKeyException(strings[32]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[1], nullKey);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
         }

         throw nullKey;
      }

      // Unlike a null token, a missing spec or attribute object is reported as
      // NullPointerException.
      if (parameterSpec == null || attributes == null) {
         NullPointerException missing = new NullPointerException(strings[14]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[1], missing);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
         }

         throw missing;
      }

      if (attributes.getKeyType() == 2) {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[1], strings[27]);
         }

         // Cloned so later changes to the caller's array cannot alter this key.
         this.externalKeyToken = token.clone();
         // Only the type-2 path calls out to import; other types keep the supplied bytes directly
         // as the internal token or label.
         this.internalKeyTokenOrLabel = new KeyPairUtils().importExternalToken(this.externalKeyToken);
      } else {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, className, strings[1], strings[21]);
         }

         this.internalKeyTokenOrLabel = token.clone();
      }

      this.parameterSpec = parameterSpec;
      // A new attribute object is made, so later changes to the caller's object do not reach this
      // key.
      this.keyAttributes = new ECHWKeyAttributes(attributes.getKeyType(), attributes.getKeyUsage());
      // The algorithm identifier carries the EC OID with the curve parameters, which parseKeyBits
      // later reads back as an ECParameterSpec.
      this.algid = new AlgorithmId(AlgorithmId.EC_oid, ECParameters.toAlgorithmParameters(parameterSpec));

      try {
         DerValue[] values = new DerValue[1];
         values[0] = new DerValue(DerValue.tag_OctetString, internalKeyTokenOrLabel);
         DerOutputStream stream = new DerOutputStream();
         stream.putSequence(values);
         this.key = stream.toByteArray();
      } catch (IOException e) {
         // The message joins a fixed prefix with the cause's message, and the cause itself is
         // kept.
         InvalidKeyException wrapped = new InvalidKeyException(new StringBuilder().append(strings[10]).append(e.getMessage()).toString(), e);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);
            debug.exception(Debug.TYPE_PUBLIC, className, strings[1], wrapped);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
         }

         throw wrapped;
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
      }
   }

   /**
    * Builds a type-2 key when both tokens are already known, so no import is needed; any other
    * type is rejected.
    */
   ECPrivateHWKey(byte[] externalToken, byte[] internalToken, ECParameterSpec parameterSpec, ECHWKeyAttributes attributes) throws InvalidKeyException, InvalidParameterSpecException {
      if (debug != null) {
         Object[] arguments = new Object[4];
         arguments[0] = externalToken;
         arguments[1] = internalToken;
         arguments[2] = parameterSpec;
         arguments[3] = attributes;
         debug.entry(Debug.TYPE_PUBLIC, className, strings[1], arguments);
      }

      if (externalToken == null || internalToken == null) {
         InvalidKeyException nullKey = new InvalidKeyException(strings[24]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[1], nullKey);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
         }

         throw nullKey;
      }

      if (parameterSpec == null || attributes == null) {
         NullPointerException missing = new NullPointerException(strings[14]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[1], missing);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
         }

         throw missing;
      }

      if (attributes.getKeyType() != 2) {
         InvalidKeyException wrongType = new InvalidKeyException(strings[30]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[1], wrongType);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
         }

         throw wrongType;
      }

      // Both arrays are cloned so the caller keeps no handle on this key's token state.
      this.externalKeyToken = externalToken.clone();
      this.internalKeyTokenOrLabel = internalToken.clone();
      this.parameterSpec = parameterSpec;
      this.keyAttributes = new ECHWKeyAttributes(attributes.getKeyType(), attributes.getKeyUsage());
      this.algid = new AlgorithmId(AlgorithmId.EC_oid, ECParameters.toAlgorithmParameters(parameterSpec));

      try {
         DerValue[] values = new DerValue[1];
         values[0] = new DerValue(DerValue.tag_OctetString, internalKeyTokenOrLabel);
         DerOutputStream stream = new DerOutputStream();
         stream.putSequence(values);
         this.key = stream.toByteArray();
      } catch (IOException e) {
         InvalidKeyException wrapped = new InvalidKeyException(new StringBuilder().append(strings[10]).append(e.getMessage()).toString(), e);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[1], e);
            debug.exception(Debug.TYPE_PUBLIC, className, strings[1], wrapped);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
         }

         throw wrapped;
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[1]);
      }
   }

   /**
    * Recovers the curve parameters from the algorithm identifier; absent parameters are an error.
    */
   protected void parseKeyBits() throws IOException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[8]);
      }

      try {
         AlgorithmParameters algParameters = this.algid.getAlgParameters();
         if (algParameters == null) {
            IOException noParameters = new IOException(strings[4]);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, className, strings[8], noParameters);
               debug.exit(Debug.TYPE_PUBLIC, className, strings[8]);
            }

            throw noParameters;
         }

         this.parameterSpec = algParameters.getParameterSpec(ECParameterSpec.class);
      } catch (Exception e) {
         IOException wrapped = new IOException(e.getMessage(), e);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[8], e);
            debug.exception(Debug.TYPE_PUBLIC, className, strings[8], wrapped);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[8]);
         }

         throw wrapped;
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_PUBLIC, className, strings[8]);
      }
   }

   /**
    * Returns a fresh copy on each call, or null when no internal token is set.
    */
   public byte[] getToken() {
      try {
         byte[] token;
         if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[31]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[31], this.internalKeyTokenOrLabel);
         }

         try {
            if (this.internalKeyTokenOrLabel != null) {
               token = this.internalKeyTokenOrLabel.clone();
            } else {
               token = null;
            }

            return token;
         } catch (NullPointerException e) {
            // passThrough returns the exception unchanged and the outer handler rethrows it
            // through sneakyThrow, so the caller receives the original NullPointerException.
            throw passThrough(e);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Same copy-or-null pattern as getToken, applied to the external token.
    */
   public byte[] getExternalKeyToken() {
      try {
         byte[] token;
         if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[7]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[7], this.externalKeyToken);
         }

         try {
            if (this.externalKeyToken != null) {
               token = this.externalKeyToken.clone();
            } else {
               token = null;
            }

            return token;
         } catch (NullPointerException e) {
            throw passThrough(e);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The second constructor, getEncoded, getFormat and getSoftwareECPrivateKey test this value
    * against 2, and deletePKDSEntry requires it to be 0.
    */
   public byte getType() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[28]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[28], this.keyAttributes.getKeyType());
      }

      return this.keyAttributes.getKeyType();
   }

   public byte getUsage() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[19]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[19], this.keyAttributes.getKeyUsage());
      }

      return this.keyAttributes.getKeyUsage();
   }

   /**
    * Never returns a value; for type-2 keys a software key with readable parameters comes from
    * getSoftwareECPrivateKey instead.
    */
   public BigInteger getS() {
      UnsupportedOperationException unsupported = new UnsupportedOperationException(strings[16]);
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[15]);
         debug.exception(Debug.TYPE_PUBLIC, className, strings[15], unsupported);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[15]);
      }

      throw unsupported;
   }

   public ECParameterSpec getParams() {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[13]);
         debug.exit(Debug.TYPE_PUBLIC, className, strings[13], this.parameterSpec);
      }

      return this.parameterSpec;
   }

   /**
    * Returns token bytes, not a PKCS#8 structure: a copy of the external token for type 2, or of
    * the internal token otherwise, so each call yields a new array.
    */
   public synchronized byte[] getEncoded() {
      try {
         byte[] encoded;
         if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[3]);
         }

         try {
            if (this.keyAttributes.getKeyType() == 2) {
               encoded = this.getExternalKeyToken();
               if (debug != null) {
                  debug.exit(Debug.TYPE_PUBLIC, className, strings[3], encoded);
               }

               return encoded;
            }

            encoded = this.getToken();
            if (debug != null) {
               debug.exit(Debug.TYPE_PUBLIC, className, strings[3], encoded);
            }

            return encoded;
         } catch (NullPointerException e) {
            throw passThrough(e);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Uses the same type test as getEncoded, so the format name always matches the bytes that
    * getEncoded returns.
    */
   public String getFormat() {
      try {
         if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[2]);
         }

         try {
            if (this.keyAttributes.getKeyType() == 2) {
               if (debug != null) {
                  debug.exit(Debug.TYPE_PUBLIC, className, strings[2], strings[18]);
               }

               return strings[18];
            } else {
               if (debug != null) {
                  debug.exit(Debug.TYPE_PUBLIC, className, strings[2], strings[22]);
               }

               return strings[22];
            }
         } catch (NullPointerException e) {
            throw passThrough(e);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Converts to a software EC private key, but only for type-2 keys; any other type throws
    * InvalidKeyException.
    */
   public ECPrivateKey getSoftwareECPrivateKey() throws InvalidKeyException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[0]);
      }

      if (this.keyAttributes.getKeyType() == 2) {
         ECPrivateKey softwareKey = ECPrivateKeyConverter.toPrivateKey(this);
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[0], softwareKey);
         }

         return softwareKey;
      } else {
         InvalidKeyException wrongType = new InvalidKeyException(strings[26]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[0], wrongType);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[0]);
         }

         throw wrongType;
      }
   }

   /**
    * Produces a fixed header, a separator and a hex dump of the internal token, ending with a
    * newline.
    */
   public String toString() {
      try {
         if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, className, strings[29]);
         }

         String header;
         try {
            header = new String(strings[11]);
         } catch (NullPointerException e) {
            throw passThrough(e);
         }

         HexDumpEncoder encoder = new HexDumpEncoder();
         // Dumps the internal token or label, never the external token, whatever the key type.
         String dump = encoder.encodeBuffer(this.internalKeyTokenOrLabel);
         if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, className, strings[29]);
         }

         return header + strings[6] + dump + "\n";
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Deletes the stored entry named by this key, accepted only for type-0 keys.
    */
   public void deletePKDSEntry() throws InvalidKeyException {
      if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, className, strings[9]);
      }

      if (this.getType() != 0) {
         InvalidKeyException wrongType = new InvalidKeyException(strings[5]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[9], wrongType);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[9]);
         }

         throw wrongType;
      } else {
         byte[] token = this.getToken();
         // The token is used as the entry name only when it is at most 64 bytes: a 64-byte value
         // is passed on, while a 65-byte one raises a RuntimeException instead.
         if (token.length <= 64) {
            KeyPairUtils.deletePKDSEntry(token);
            if (debug != null) {
               debug.exit(Debug.TYPE_PUBLIC, className, strings[9]);
            }
         } else {
            RuntimeException tooLong = new RuntimeException(strings[20]);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, className, strings[9], tooLong);
               debug.exit(Debug.TYPE_PUBLIC, className, strings[9]);
            }

            throw tooLong;
         }
      }
   }

   /**
    * Returns its argument unchanged so call sites can write throw passThrough(e) while the
    * compiler still sees a throw statement.
    */
   private static Exception passThrough(Exception exception) {
      return exception;
   }

   /**
    * The cast to T is erased at run time, so any Throwable, checked or not, is rethrown as is
    * without being declared; the return type only lets callers write throw sneakyThrow(t).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
