/*
 * Runs an elliptic-curve Diffie-Hellman key agreement in which the secret is computed by
 * HwKeyDerivation from a hardware private key and the peer's public key. engineInit stores the
 * private key, translating other EC private keys through a KeyFactory, along with an optional
 * KDFParameterSpec. engineDoPhase checks that the peer key uses the same domain parameters as the
 * private key, translates it, and marks the phase complete. A generate call then returns either
 * the raw secret or a typed SecretKey, and moves the state back to INITIALIZED. The State enum
 * enforces this call order, and tracing runs only when the static debug instance exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class ECDHKeyAgreement extends KeyAgreementSpi {
   /**
    * This field holds the package's own ECPublicKey type, not the java.security.interfaces one
    * that engineDoPhase accepts. It is set only by engineDoPhase, from the KeyFactory translation.
    */
   private ECPublicKey peerPublicKey = null;
   /**
    * Set by engineInit. engineDoPhase reads its domain parameters, and every derivation call reads
    * the key itself.
    */
   private ECPrivateHWKey privateKey = null;
   /**
    * Stays null when init had no parameters. In that case the shared info falls back to a default
    * and the key-size checks are skipped.
    */
   private KDFParameterSpec kdfParameters = null;

   /**
    * Sizes are in bits. They serve only as allowed values in engineGenerateSecret(String).
    */
   private static final int KEY_SIZE_56 = 56;
   private static final int KEY_SIZE_64 = 64;
   private static final int KEY_SIZE_112 = 112;
   private static final int KEY_SIZE_128 = 128;
   /**
    * Used only by the deriveAesKey branch, when no KDFParameterSpec was supplied.
    */
   private static final int DEFAULT_KEY_SIZE = 128;

   /**
    * Every public entry point checks this state first, so calls made out of order fail with
    * IllegalStateException.
    */
   private ECDHKeyAgreement.State state;
   /**
    * When this is null, all tracing is skipped. Every log call is guarded, so trace arguments are
    * never built in that case.
    */
   private static Debug debug;
   private static String debugSourceClass;
   /**
    * A table read by position. It supplies exception messages, trace method names, the KeyFactory
    * algorithm and provider names, and the algorithm names matched in
    * engineGenerateSecret(String).
    */
   private static final String[] strings;

   public ECDHKeyAgreement() {
      // A new instance rejects both doPhase and generate until engineInit succeeds.
      this.state = ECDHKeyAgreement.State.UNINITIALIZED;
   }

   protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (debug != null) {
         Object[] args = new Object[]{key, params, random};
         debug.entry(Debug.TYPE_FINE, debugSourceClass, strings[3], args);
      }

      // Everything is cleared before validation. A failed init therefore drops earlier keys and
      // leaves the object UNINITIALIZED, rather than able to go on with stale keys.
      this.peerPublicKey = null;
      this.privateKey = null;
      this.kdfParameters = null;
      this.state = ECDHKeyAgreement.State.UNINITIALIZED;
      // A hardware key is stored as it is, with no factory lookup.
      if (key instanceof ECPrivateHWKey) {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[3], strings[43]);
         }

         this.privateKey = (ECPrivateHWKey)key;
      } else {
         // Because null is not an instance of anything, a null key is also rejected here, and its
         // message ends in "null".
         if (!(key instanceof ECPrivateKey)) {
            InvalidKeyException invalidKey = new InvalidKeyException(strings[36] + key);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[3], invalidKey);
               debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[3]);
            }

            throw invalidKey;
         }

         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[3], strings[26]);
            debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[3], strings[7]);
         }

         KeyFactory keyFactory = null;

         try {
            // The factory is looked up on each call by names from the table. A lookup failure
            // means the provider is not set up, so it is rethrown unchecked rather than as a
            // declared key error.
            keyFactory = KeyFactory.getInstance(strings[32], strings[33]);
         } catch (NoSuchProviderException noProvider) {
            RuntimeException wrapped = new RuntimeException(strings[23], noProvider);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[3], noProvider);
               debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[3], wrapped);
               debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[3]);
            }

            throw wrapped;
         } catch (NoSuchAlgorithmException noAlgorithm) {
            RuntimeException wrapped = new RuntimeException(strings[10], noAlgorithm);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[3], noAlgorithm);
               debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[3], wrapped);
               debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[3]);
            }

            throw wrapped;
         }

         // An InvalidKeyException from translateKey reaches the caller unchanged. The cast expects
         // the factory to return a hardware key.
         this.privateKey = (ECPrivateHWKey)keyFactory.translateKey(key);
      }

      // Null parameters are allowed. Any spec other than KDFParameterSpec is rejected, and the
      // state stays UNINITIALIZED because it is only set further down.
      if (params != null) {
         if (params instanceof KDFParameterSpec) {
            this.kdfParameters = (KDFParameterSpec)params;
         } else {
            InvalidAlgorithmParameterException invalidParams = new InvalidAlgorithmParameterException(strings[12]);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[3], invalidParams);
               debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[3]);
            }

            throw invalidParams;
         }
      }

      // The state becomes INITIALIZED only after both the key and the parameters have been
      // accepted.
      this.state = ECDHKeyAgreement.State.INITIALIZED;
      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[3]);
      }

   }

   /**
    * Delegates with null parameters, so no KDF parameters are kept.
    */
   protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugSourceClass, strings[3], key, random);
      }

      try {
         this.engineInit(key, null, random);
      } catch (InvalidAlgorithmParameterException invalidParams) {
         // This overload may only declare InvalidKeyException, so the checked parameter exception
         // is wrapped. With null parameters, the delegate never reaches the branch that throws it.
         RuntimeException wrapped = new RuntimeException(strings[21], invalidParams);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[3], invalidParams);
            debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[3], wrapped);
            debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[3]);
         }

         throw wrapped;
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[3]);
      }

   }

   protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugSourceClass, strings[4], key, new Boolean(lastPhase));
      }

      // The key type is checked first, so a wrong or null key reports InvalidKeyException even on
      // an object that was never initialized.
      if (!(key instanceof java.security.interfaces.ECPublicKey)) {
         InvalidKeyException invalidKey = new InvalidKeyException(strings[35]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[4], invalidKey);
            debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[4]);
         }

         throw invalidKey;
      } else if (!lastPhase) {
         IllegalStateException notLastPhase = new IllegalStateException(strings[8]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[4], notLastPhase);
            debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[4]);
         }

         throw notLastPhase;
      } else if (this.state == ECDHKeyAgreement.State.UNINITIALIZED) {
         IllegalStateException notInitialized = new IllegalStateException(strings[5]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[4], notInitialized);
            debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[4]);
         }

         throw notInitialized;
      } else if (this.state == ECDHKeyAgreement.State.PHASE_COMPLETE) {
         IllegalStateException phaseDone = new IllegalStateException(strings[16]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[4], phaseDone);
            debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[4]);
         }

         throw phaseDone;
      } else {
         // privateKey is non-null here because any state other than UNINITIALIZED means engineInit
         // succeeded. The four domain parameters are compared one at a time.
         java.security.interfaces.ECPublicKey peerKey = (java.security.interfaces.ECPublicKey)key;
         EllipticCurve peerCurve = peerKey.getParams().getCurve();
         ECPoint peerGenerator = peerKey.getParams().getGenerator();
         BigInteger peerOrder = peerKey.getParams().getOrder();
         int peerCofactor = peerKey.getParams().getCofactor();
         EllipticCurve curve = this.privateKey.getParams().getCurve();
         ECPoint generator = this.privateKey.getParams().getGenerator();
         BigInteger order = this.privateKey.getParams().getOrder();
         int cofactor = this.privateKey.getParams().getCofactor();
         // All four mismatches share one message, and any single difference rejects the key. For
         // example, a matching curve, generator and order with a cofactor of 4 against 1 fails at
         // the cofactor check.
         if (!curve.equals(peerCurve)) {
            InvalidKeyException curveMismatch = new InvalidKeyException(strings[41]);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[4], curveMismatch);
               debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[4]);
            }

            throw curveMismatch;
         } else if (!generator.equals(peerGenerator)) {
            InvalidKeyException generatorMismatch = new InvalidKeyException(strings[41]);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[4], generatorMismatch);
               debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[4]);
            }

            throw generatorMismatch;
         } else if (!order.equals(peerOrder)) {
            InvalidKeyException orderMismatch = new InvalidKeyException(strings[41]);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[4], orderMismatch);
               debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[4]);
            }

            throw orderMismatch;
         } else if (cofactor != peerCofactor) {
            InvalidKeyException cofactorMismatch = new InvalidKeyException(strings[41]);
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[4], cofactorMismatch);
               debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[4]);
            }

            throw cofactorMismatch;
         } else {
            KeyFactory keyFactory = null;

            try {
               keyFactory = KeyFactory.getInstance(strings[32], strings[33]);
            } catch (NoSuchProviderException noProvider) {
               RuntimeException wrapped = new RuntimeException(strings[23], noProvider);
               if (debug != null) {
                  debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[4], noProvider);
                  debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[4], wrapped);
                  debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[4]);
               }

               throw wrapped;
            } catch (NoSuchAlgorithmException noAlgorithm) {
               RuntimeException wrapped = new RuntimeException(strings[10], noAlgorithm);
               if (debug != null) {
                  debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[4], noAlgorithm);
                  debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[4], wrapped);
                  debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[4]);
               }

               throw wrapped;
            }

            // A translation failure propagates as InvalidKeyException and leaves the state
            // INITIALIZED, so doPhase can be retried with another key.
            this.peerPublicKey = (ECPublicKey)keyFactory.translateKey(peerKey);
            this.state = ECDHKeyAgreement.State.PHASE_COMPLETE;
            if (debug != null) {
               debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[4], null);
            }

            // No intermediate key exists in a two-party exchange, so null is returned.
            return null;
         }
      }
   }

   protected byte[] engineGenerateSecret() throws IllegalStateException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugSourceClass, strings[30]);
      }

      // Requires a completed doPhase since the last init or generate.
      if (this.state != ECDHKeyAgreement.State.PHASE_COMPLETE) {
         IllegalStateException notReady = new IllegalStateException(strings[44]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], notReady);
            debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30]);
         }

         throw notReady;
      } else {
         // The state is reset before deriving. If the derivation throws, the phase is still used
         // up and doPhase must run again, while the private key and KDF parameters stay in place.
         this.state = ECDHKeyAgreement.State.INITIALIZED;

         byte[] secret = HwKeyDerivation.deriveSessionToken(this.peerPublicKey, this.privateKey);

         if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30]);
         }

         return secret;
      }
   }

   protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugSourceClass, strings[30], sharedSecret, new Integer(offset));
      }

      // The checks run in order: state, then a null buffer, then the offset range.
      if (this.state != ECDHKeyAgreement.State.PHASE_COMPLETE) {
         IllegalStateException notReady = new IllegalStateException(strings[44]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], notReady);
            debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30]);
         }

         throw notReady;
      } else if (sharedSecret == null) {
         NullPointerException nullBuffer = new NullPointerException(strings[20]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], nullBuffer);
            debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30]);
         }

         throw nullBuffer;
      } else if (offset >= 0 && offset < sharedSecret.length) {
         // The secret is derived before the code knows whether it fits, so the derivation also
         // runs on attempts that then fail with a short buffer.
         byte[] secret = HwKeyDerivation.deriveSessionToken(this.peerPublicKey, this.privateKey);

         // For example, with a 32-byte secret and a 40-byte buffer, offset 8 leaves 32 bytes and
         // fits, while offset 9 leaves 31 and throws. The state stays PHASE_COMPLETE, so the
         // caller can retry with a larger buffer.
         if (secret.length > sharedSecret.length - offset) {
            ShortBufferException shortBuffer;
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], strings[46] + secret.length);
               shortBuffer = new ShortBufferException(strings[11]);
               debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], shortBuffer);
               debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30]);
            } else {
               shortBuffer = new ShortBufferException(strings[11]);
            }

            throw shortBuffer;
         } else {
            // Only a successful copy uses up the phase.
            this.state = ECDHKeyAgreement.State.INITIALIZED;
            System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
            // overwrite the local copy of the secret
            this.fill(secret, (byte)32);
            if (debug != null) {
               debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30], secret.length);
            }

            // Returns the number of bytes written, starting at offset.
            return secret.length;
         }
      } else {
         IndexOutOfBoundsException badOffset = new IndexOutOfBoundsException(strings[40]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], badOffset);
            debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30]);
         }

         throw badOffset;
      }
   }

   protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugSourceClass, strings[30], algorithm);
      }

      SecretKey secretKey = null;
      byte[] sharedInfo = null;
      // The null check comes before the state check, so a null name fails even when no phase is
      // complete.
      if (algorithm == null) {
         NullPointerException nullAlgorithm = new NullPointerException(strings[1]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], nullAlgorithm);
            debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30]);
         }

         throw nullAlgorithm;
      }
      // This branch goes through the no-argument generate, which does the state check and reset
      // itself. The key is named with the table entry rather than with the caller's spelling.
      if (algorithm.equalsIgnoreCase(strings[24])) {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], strings[28]);
            debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], strings[38]);
         }

         byte[] secret = this.engineGenerateSecret();
         secretKey = new SecretKeySpec(secret, strings[24]);
         if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30], secretKey);
         }

         return secretKey;
      }
      // For the typed-key branches, the state is reset before the name and key size are validated.
      // An unknown name or a rejected size therefore still uses up the phase.
      if (this.state != ECDHKeyAgreement.State.PHASE_COMPLETE) {
         IllegalStateException notReady = new IllegalStateException(strings[44]);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], notReady);
            debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30]);
         }

         throw notReady;
      }
      this.state = ECDHKeyAgreement.State.INITIALIZED;
      // If no parameters exist, or they return null shared info, a default table string is used
      // instead, encoded as ISO-8859-1 at one byte per character.
      if (this.kdfParameters != null) {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], strings[27]);
         }

         sharedInfo = this.kdfParameters.getSharedInfo();
      }
      if (sharedInfo == null) {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], strings[9]);
         }

         sharedInfo = strings[15].getBytes(StandardCharsets.ISO_8859_1);
      }
      int keySize;
      // The size from the parameters is only validated, never passed on. Without parameters, no
      // size check happens.
      if (algorithm.equalsIgnoreCase(strings[25])) {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], strings[18]);
         }

         if (this.kdfParameters != null) {
            keySize = this.kdfParameters.getKeySize();
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], strings[0] + keySize);
            }

            // Only 56 or 64 is accepted. For example, 128 is rejected here.
            if (keySize != KEY_SIZE_56 && keySize != KEY_SIZE_64) {
               InvalidKeyException badSize = new InvalidKeyException(strings[37]);
               if (debug != null) {
                  debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], badSize);
                  debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30]);
               }

               throw badSize;
            }
         }

         // deriveDesKey receives no key size.
         secretKey = HwKeyDerivation.deriveDesKey(this.peerPublicKey, this.privateKey, sharedInfo);
      } else if (algorithm.equalsIgnoreCase(strings[22]) || algorithm.equalsIgnoreCase(strings[19]) || algorithm.equalsIgnoreCase(strings[42])) {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], strings[2]);
         }

         if (this.kdfParameters != null) {
            keySize = this.kdfParameters.getKeySize();
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], strings[0] + keySize);
            }

            // Only 112 or 128 is accepted.
            if (keySize != KEY_SIZE_112 && keySize != KEY_SIZE_128) {
               InvalidKeyException badSize = new InvalidKeyException(strings[29]);
               if (debug != null) {
                  debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], badSize);
                  debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30]);
               }

               throw badSize;
            }
         }

         // The derivation is always called with 112. A requested 128 passes the check above, but
         // deriveDesEdeKey still receives 112.
         secretKey = HwKeyDerivation.deriveDesEdeKey(this.peerPublicKey, this.privateKey, KEY_SIZE_112, sharedInfo);
      } else if (algorithm.equalsIgnoreCase(strings[6])) {
         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], strings[13]);
         }

         // Without parameters the size is 128. With parameters, 128, 192 or 256 is allowed and
         // forwarded as given, so 192 reaches deriveAesKey and 160 is rejected.
         keySize = DEFAULT_KEY_SIZE;
         if (this.kdfParameters != null) {
            keySize = this.kdfParameters.getKeySize();
            if (debug != null) {
               debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], strings[0] + keySize);
            }

            if (keySize != KEY_SIZE_128 && keySize != 192 && keySize != 256) {
               InvalidKeyException badSize = new InvalidKeyException(strings[45]);
               if (debug != null) {
                  debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], badSize);
                  debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30]);
               }

               throw badSize;
            }
         }

         if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], strings[17] + keySize);
         }

         secretKey = HwKeyDerivation.deriveAesKey(this.peerPublicKey, this.privateKey, keySize, sharedInfo);
      } else {
         // The message ends with the name exactly as the caller passed it.
         NoSuchAlgorithmException unknownAlgorithm = new NoSuchAlgorithmException(strings[39] + algorithm);
         if (debug != null) {
            debug.exception(Debug.TYPE_PUBLIC, debugSourceClass, strings[30], unknownAlgorithm);
            debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30]);
         }

         throw unknownAlgorithm;
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[30], secretKey);
      }

      return secretKey;
   }

   /**
    * Overwrites every element with value. Only the fill value is traced, never the buffer
    * contents. A null buffer fails at its length read.
    */
   private void fill(byte[] buffer, byte value) {
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugSourceClass, strings[31], new Byte(value));
      }

      for(int index = 0; index < buffer.length; ++index) {
         buffer[index] = value;
      }

      if (debug != null) {
         debug.exit(Debug.TYPE_FINE, debugSourceClass, strings[31]);
      }

   }

   static {
      // Decodes the class's string table from two packed strings of length-prefixed parts
      String[] decoded = new String[47];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      int partLength = '"';
      int position = -1;
      int key = 113;
      boolean secondPart = false;

      while(true) {
         if (packed.isEmpty()) break;
         ++position;
         char[] chars = packed.substring(position, position + partLength).toCharArray();
         int index = 0;
         do {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 59;
               break;
            case 1:
               mask = 131;
               break;
            case 2:
               mask = 29;
               break;
            case 3:
               mask = 204;
               break;
            case 4:
               mask = 143;
               break;
            case 5:
               mask = 242;
               break;
            default:
               mask = 109;
               break;
            }
            // Each character is XORed with the part's key combined with a mask that repeats every
            // seven characters of the index.
            chars[index] = (char)(chars[index] ^ (key ^ mask));
            ++index;
         } while(index < chars.length);

         decoded[count++] = new String(chars).intern();
         position += partLength;
         // The character after each part gives the next part's length. The increment at the top of
         // the loop then steps past it.
         if (position < packedLength) {
            partLength = packed.charAt(position);
         } else if (!secondPart) {
            packed = "";
            packedLength = "".length();
            partLength = '.';
            position = -1;
            key = 157;
            secondPart = true;
         } else {
            break;
         }
      }

      // The table is published first because the Debug lookup and the traced class name are both
      // read from it.
      strings = decoded;
      debug = Debug.getInstance(strings[34]);
      debugSourceClass = strings[14];
   }

   /**
    * engineInit moves the state from UNINITIALIZED to INITIALIZED, doPhase moves it to
    * PHASE_COMPLETE, and a generate call moves it back to INITIALIZED. Any engineInit call first
    * drops it to UNINITIALIZED.
    */
   private static enum State {
      UNINITIALIZED,
      INITIALIZED,
      PHASE_COMPLETE;
   }
}
