/*
 * Implements an RSA signature service: message bytes go into a MessageDigest, and the finished
 * digest goes to Crypto, which signs or verifies it using key tokens. Both init methods turn the
 * caller's key into tokens and reset the digest, so an init call must come before any update, sign
 * or verify call. The digest(), sign and verify calls finish the hash, which also resets it. Every
 * name, provider id and diagnostic text comes from the static messages table, which is filled once
 * when the class loads.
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
import java.security.interfaces.RSAPrivateKey;

public final class MD5withRSA extends SignatureSpi {

   private static Debug debug;
   private static String debugSource;

   /**
    * Passed, along with the true flag, to every Crypto sign and verify call, so both sides handle
    * the digest the same way.
    */
   private String digestInfoName;

   private MessageDigest digest; 

   /**
    * privateToken is set by engineInitSign. importedToken is cleared there and set only by the
    * retry in engineSign, after which later signs for the same key use it directly.
    */
   private byte[] privateToken, importedToken;
   /**
    * Used only as the source for the retry import in engineSign; the retry is skipped when it is
    * null.
    */
   private byte[] externalToken;
   private byte[] publicToken;

   /**
    * Chooses the digest provider by which providers are installed: the one named by messages[20]
    * if present, otherwise messages[2] if present, otherwise messages[10]. Either lookup failure
    * is rethrown as a RuntimeException that carries only the original message.
    */
   public MD5withRSA() throws RuntimeException {
      final String className = messages[4];

      digestInfoName = messages[6];

      if (debug != null) {
	 debug.entry(Debug.TYPE_FINE, className, messages[1]);
      }

      try {
	 if (Security.getProvider(messages[20]) != null) {
	    digest = MessageDigest.getInstance(messages[12], messages[20]);
	 }
	 else {
	    if (Security.getProvider(messages[2]) == null) {
	       digest = MessageDigest.getInstance(messages[12], messages[10]);
	    }
	    else{
	       digest = MessageDigest.getInstance(messages[12], messages[2]);
	    }
	 } 

      } catch (NoSuchAlgorithmException nsae) {
	 if (debug != null) {
	    debug.exception(Debug.TYPE_PUBLIC,
			    className, messages[1], nsae);
	 }
	 throw new RuntimeException(nsae.getMessage());
      } catch (NoSuchProviderException nspe) {
	 if (debug != null) {
	    debug.exception(Debug.TYPE_PUBLIC,
			    className, messages[1], nspe);
	 }
	 throw new RuntimeException(nspe.getMessage());
      }
      if (debug != null) {
	 debug.exit(Debug.TYPE_FINE, className, messages[1]);
      }
   }  

   /**
    * Always throws; debug logs entry and the reason but no exit, since the method never returns
    * normally.
    */
   @Override
   protected void engineSetParameter(String param, Object value)
   throws UnsupportedOperationException {

      final String methodName = messages[3];

      if (debug != null) {
	 Object[] args = new Object[2];
	 args[0] = param;
	 args[1] = value;
	 debug.entry(Debug.TYPE_FINE, debugSource, methodName, args);
	 debug.text(Debug.TYPE_PUBLIC, debugSource, methodName, messages[22]);
      }
      throw new UnsupportedOperationException(messages[22]);
   }

   @Override
   protected Object engineGetParameter(String param)
   throws UnsupportedOperationException {

      final String methodName = messages[25];

      if (debug != null) {
	 debug.entry(Debug.TYPE_FINE, debugSource, methodName, param);       
	 debug.text(Debug.TYPE_PUBLIC, debugSource, methodName, 
		    messages[19]);
      }
      throw new UnsupportedOperationException(messages[14]);
   }

   @Override
   protected void engineInitSign(PrivateKey privateKey)
   throws InvalidKeyException {

      final String methodName = messages[7];

      if (debug != null) {
	 debug.entry(Debug.TYPE_FINE, debugSource, methodName, privateKey);
      }

      // Hardware keys supply their tokens directly; any other RSAPrivateKey is rebuilt as a
      // hardware key from its encoded form, and any failure there becomes an InvalidKeyException.
      if (privateKey instanceof RSAPrivateHWKey) {
	 privateToken = ((RSAPrivateHWKey)privateKey).getToken();
         externalToken = ((RSAPrivateHWKey)privateKey).getExternalKeyToken();
         // Clearing this makes sure a token imported for an earlier key is never used to sign with
         // the new key.
         importedToken = null;
      }
      else if (privateKey instanceof RSAPrivateKey) {

	 if (debug != null) {
	    debug.text(Debug.TYPE_PUBLIC, debugSource, methodName, messages[15]);
	 }

	 try {
	    RSAPrivateHWKey hwKey = new RSAPrivateHWKey(privateKey.getEncoded());
	    privateToken = hwKey.getToken();
	    externalToken = hwKey.getExternalKeyToken();
            importedToken = null;
	 }
	 catch (Exception e) {
	    if (debug != null) {
	       debug.exception(Debug.TYPE_PUBLIC, debugSource, methodName, e);
	    }
	    throw new InvalidKeyException(e.getMessage());
	 }
      }
      else {

	 if (debug != null) {
	    debug.text(Debug.TYPE_PUBLIC, debugSource, methodName, 
		       messages[16] + privateKey + messages[11]);
	 }
	 
	 // A rejected key leaves the tokens and digest from any earlier init untouched.
	 throw new InvalidKeyException(messages[21] + privateKey);
      }

      // Discards any bytes fed before init, so the signature covers only data supplied after this
      // call.
      digest.reset();

      if (debug != null) {
	 debug.exit(Debug.TYPE_FINE, debugSource, methodName);
      }
   }

   @Override
   protected void engineInitVerify(PublicKey publicKey)
   throws InvalidKeyException {

      final String methodName = messages[24];

      if (debug != null) {
	 debug.entry(Debug.TYPE_FINE, debugSource, methodName, publicKey);
      }

      // The unqualified RSAPublicKey is this package's type, because only the private key
      // interface is imported; the java.security.interfaces type is tested next.
      if (publicKey instanceof RSAPublicKey) {
	 publicToken = ((RSAPublicKey)publicKey).getToken();
	 digest.reset();
      }
      else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
	 // Unlike in engineInitSign, this conversion has no try block, so anything it throws
	 // propagates unchanged.
	 publicToken = 
	    new RSAPublicKey(publicKey.getEncoded()).getToken();
	 digest.reset();
      }
      else {
	 if (debug != null) {
	    debug.text(Debug.TYPE_PUBLIC, debugSource, methodName,
		       messages[16] + publicKey + messages[23]);
	 }

	 if (debug != null) {
	    debug.exit(Debug.TYPE_FINE, debugSource, methodName);
	 }

	 throw new InvalidKeyException(messages[9] + publicKey);
      }

      if (debug != null) {
	 debug.exit(Debug.TYPE_FINE, debugSource, methodName);
      }	
   }

   @Override
   protected void engineUpdate(byte b) {

      final String methodName = messages[5];

      if (debug != null) {
	 debug.entry(Debug.TYPE_FINE, debugSource, methodName, new Byte(b));
      }

      // Only hashes the byte; no signing work happens until engineSign or engineVerify.
      digest.update(b);

      if (debug != null) {
	 debug.exit(Debug.TYPE_FINE, debugSource, methodName);
      }
   }

   @Override
   protected void engineUpdate(byte[] b, int offset, int len) {

      final String methodName = messages[5];

      if (debug != null) {
	 Object[] args = new Object[3];
	 args[0] = b;
	 args[1] = new Integer(offset);
	 args[2] = new Integer(len);
	 debug.entry(Debug.TYPE_FINE, debugSource, methodName, args);
      }

      digest.update(b, offset, len);

      if (debug != null) {
	 debug.exit(Debug.TYPE_FINE, debugSource, methodName);
      }
   }

   @Override
   protected byte[] engineSign()
   throws SignatureException {

      final String methodName = messages[8];

      if (debug != null) {
	 debug.entry(Debug.TYPE_FINE, debugSource, methodName);
      }

      byte[] sig;
      // Finishing the digest also resets it, so after more updates the next sign covers only the
      // new bytes.
      byte[] digested = digest.digest();
      Crypto crypto = new Crypto();

      try {
         // Once a retry has imported a token, later signs use it first and skip the call that
         // failed.
         if (importedToken != null) {
            sig = crypto.sign(importedToken,
	      		      digested, 0, digested.length, Crypto.Algorithm.RSA, 
                              true, digestInfoName);
         }
         else {
            sig = crypto.sign(privateToken,
	        	      digested, 0, digested.length, Crypto.Algorithm.RSA, 
                              true, digestInfoName);
         }
      } catch (JCECCARuntimeException jceccare) {
         // On return code 8 / reason code 48 with an external key token
         // available and a private token longer than 64 bytes, import the
         // external token and retry the sign with it.
         if ((jceccare.getReturnCode() == 8)
             && (jceccare.getReasonCode() == 48)
             && (externalToken != null)
             && (privateToken.length > 64)) {
            if (debug != null) {
               debug.exception(Debug.TYPE_PUBLIC,debugSource,methodName,jceccare);
               debug.text(Debug.TYPE_FINE, debugSource, methodName,
                          messages[17]);
               debug.text(Debug.TYPE_FINE, debugSource, methodName,
                          messages[13]);
            }
            // The imported token is stored in the field, so it outlives this call until the next
            // engineInitSign clears it.
            importedToken = new KeyPairUtils().importExternalToken(externalToken);
	    // If this second attempt also fails, its exception leaves the method unchanged.
	    sig = crypto.sign(importedToken,
	      		      digested, 0, digested.length, Crypto.Algorithm.RSA, 
                              true, digestInfoName);
         }
         else {
            // Any other failure is rethrown as the same exception object.
            throw jceccare;
         }
      }

      if (debug != null) {
	 debug.exit(Debug.TYPE_FINE, debugSource, methodName, sig);
      }
      return sig;
   }

   @Override
   protected boolean engineVerify(byte[] sig) 
   throws SignatureException {

      boolean verified;
      final String methodName = messages[0];
      byte[] digested;
     
      if (debug != null) {
         debug.entry(Debug.TYPE_FINE, debugSource, methodName, sig);
      }

      // Finishes and resets the digest, like engineSign; the boolean from Crypto is returned as it
      // is.
      digested = digest.digest();
      Crypto crypto = new Crypto();

      verified = crypto.verify(publicToken, digested, 0, digested.length, 
			   sig, 0, sig.length, Crypto.Algorithm.RSA, 
                           true, digestInfoName);

      if (debug != null) {
	 debug.exit(Debug.TYPE_FINE, debugSource, methodName, new Boolean(verified));
      }
      return verified;
   }  

   /*
      the next section are diagnostics; the strings are stored encoded
      and decoded once when the class is loaded
   */

   private final static String[] messages;

   static {
      // Sized 26 to cover indices 0 through 25, the range used in this class.
      String[] decoded = new String[26];
      int count = decodeStrings("", 12, 176, decoded, 0);
      // Starts at the index returned by the first call, so the second batch fills the slots right
      // after the first.
      decodeStrings("", 16, 201, decoded, count);
      messages = decoded;
      // debug may be null, which is why every debug call in this class checks it first.
      debug = Debug.getInstance(messages[18]);
      debugSource = messages[4];
   }

   /*
      Decodes length-prefixed chunks of the packed string into out,
      starting at index count; returns the next free index.
   */
   private static int decodeStrings(String packed, int firstLength, int key,
                                    String[] out, int count) {
      // Input format: the first chunk is firstLength chars long, and each later chunk is preceded
      // by one char whose numeric value gives its length.
      if (packed.isEmpty()) return count;
      int pos = 0;
      int chunkLength = firstLength;
      while (true) {
         // A length prefix that runs past the end of the input makes substring throw.
         char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
         int n = 0;
         // The do-while reads chars[0] before testing the length, so every chunk must be at least
         // one char long.
         do {
            // n restarts at 0 for each chunk, so the mask depends on the position within the
            // chunk, not within the whole input.
            chars[n] = (char) (chars[n] ^ (key ^ mask(n)));
            n++;
         } while (n < chars.length);
         // Interning lets equal decoded texts share a single String instance.
         out[count++] = new String(chars).intern();
         pos += chunkLength;
         // Stopping here means the input must end exactly at a chunk boundary, with no trailing
         // length prefix.
         if (pos >= packed.length()) {
            return count;
         }
         chunkLength = packed.charAt(pos);
         pos++;
      }
   }

   private static int mask(int position) {
      // Repeats every seven positions; for example, positions 0 and 7 get the same value.
      // Positions are never negative, because n starts at 0.
      switch (position % 7) {
         case 0:
            return 153;
         case 1:
            return 202;
         case 2:
            return 31;
         case 3:
            return 234;
         case 4:
            return 80;
         case 5:
            return 166;
         default:
            return 182;
      }
   }

}
