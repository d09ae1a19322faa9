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
import java.security.spec.AlgorithmParameterSpec;

public final class MD2withRSA extends SignatureSpi {

    // mode string handed to the Crypto sign and verify calls
    private String algorithmName;

    // the necessary ingredients to perform signature
    private byte[] keyToken;
    private byte[] importedToken;
    private byte[] externalKeyToken;
    private byte[] publicKeyToken;
    private MessageDigest digest;

	private static Debug debug = null;
    private static String debugTag = null;

    // decoded string table
    private static final String[] strings;

    static {
        // decode the string table
        String[] table = new String[28];
        int count = decodeStrings(table, 0, "", 12, 112);
        decodeStrings(table, count, "", 3, 73);
        strings = table;

 	// initialize the debug mechansims
	debug = Debug.getInstance(strings[10]);
	debugTag = strings[2];
    }

    // Decodes the length-prefixed chunks of data into table, starting at
    // index count, and returns the next free index.
    private static int decodeStrings(String[] table, int count, String data,
                                     int firstLength, int key) {
        if (data.isEmpty()) return count;
        int[] mask = {6, 6, 138, 170, 27, 209, 30};
        int length = data.length();
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int n = 0; n < chars.length; n++) {
                chars[n] = (char) (chars[n] ^ (key ^ mask[n % 7]));
            }
            table[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) {
                return count;
            }
            chunkLength = data.charAt(pos);
            pos++;
        }
    }
    
    // Constructor
    public MD2withRSA() throws RuntimeException {
      algorithmName = strings[25];
      if (debug != null) {
          debug.entry(Debug.TYPE_FINE, debugTag, strings[13]);
      }
      
      try {
	if (Security.getProvider(strings[6]) != null) {
	  digest = MessageDigest.getInstance(strings[26], strings[6]);
	}
	else if (Security.getProvider(strings[24]) != null) {
	  digest = MessageDigest.getInstance(strings[26], strings[24]);
	}
	else {
	  digest = MessageDigest.getInstance(strings[26], strings[5]);
	}			    
      }
      catch (NoSuchAlgorithmException e) {
        if (debug != null) {
	  debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[13], e);
	}
        throw new RuntimeException(e.getMessage());
      }
      catch (NoSuchProviderException e) {
        if (debug != null) {
	  debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[13], e);
	}
        throw new RuntimeException(e.getMessage());
      }
      if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, strings[13]);
      }
    }
    
    
    /**
     * Setting parameters is not supported by this signature engine.
     *
     * @param param The string identifier of the parameter.
     *
     * @param value The parameter value.
     *
     * @exception UnsupportedOperationException always.
     */
       protected void engineSetParameter(String param, Object value)
 	  throws UnsupportedOperationException {
       if (debug != null) {
 	  debug.entry(Debug.TYPE_FINE, debugTag, strings[20],
 		      param, value);
 	  debug.text(Debug.TYPE_PUBLIC, debugTag, strings[20],
 		      strings[8]);
       }
       throw new UnsupportedOperationException(strings[22]);
          
      }
    
    
    /**
     * Setting parameters is not supported by this signature engine.
     *
     * @param params the parameters
     *
     * @exception UnsupportedOperationException always.
     */
       protected void engineSetParameter(AlgorithmParameterSpec params)
 	  throws UnsupportedOperationException {
       if (debug != null) {
 	  debug.entry(Debug.TYPE_FINE, debugTag, strings[20],
 		      params);
 	  debug.text(Debug.TYPE_PUBLIC, debugTag, strings[20],
 		      strings[8]);
       }
       throw new UnsupportedOperationException(strings[22]);
      }
    
       
    /**
     * Getting parameters is not supported by this signature engine.
     *
     * @param param The string name of the parameter.
     *
     * @exception UnsupportedOperationException always.
     */

       protected Object engineGetParameter(String param) throws UnsupportedOperationException {
 
       if (debug != null) {
 	  debug.entry(Debug.TYPE_FINE, debugTag, strings[3],
 		      param);
 	  debug.text(Debug.TYPE_PUBLIC, debugTag, strings[3],
 		      strings[17]);
       }
       throw new UnsupportedOperationException(strings[18]);
 
     }
     
       
     // This method will initialize this signature engine with a private key.
     // It will first try to see if this key is a provider internal key---the
     // RSAPrivateHWKey.  If it is then we'll try to get the token bytes out of
     // the key object.  Otherwise, we'll try to covert the key object to 
     // the an RSAPrivateHWKey under the hood and then get the token bytes
     // of the new object.  Once we gather the token bytes, we're ready to 
     // sign away.
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
 	
      	if (debug != null) {
          debug.entry(Debug.TYPE_FINE, debugTag, strings[12], privateKey);
      	}
      
          if (privateKey instanceof RSAPrivateHWKey) {
              keyToken = ((RSAPrivateHWKey) privateKey).getToken();
              externalKeyToken = ((RSAPrivateHWKey) privateKey).getExternalKeyToken();
              importedToken = null;
              digest.reset();
          } else if (privateKey instanceof RSAPrivateKey) {
              if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, debugTag, strings[12],
                	      strings[21]);
              }
              try {
                  RSAPrivateHWKey hwKey = new RSAPrivateHWKey(privateKey.getEncoded());
                  keyToken = hwKey.getToken();
                  externalKeyToken = hwKey.getExternalKeyToken();
                  importedToken = null;
                  digest.reset();
              }
              catch (Exception e) {
                  if (debug != null) {
                      debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[12],
                	      e);
                  }
                  throw new InvalidKeyException(e.getMessage());
              }
          } else {
              if (debug != null) {
                  debug.text(Debug.TYPE_PUBLIC, debugTag, strings[12],
                      strings[14] + privateKey + strings[16]);
              }
              throw new InvalidKeyException(strings[1] + privateKey);
          }
 		
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[12]);
        }
    }
    
    
    // This method will initialize this signature engine with a public key.
    // It will first try to see if this key is a provider internal key---the
    // RSAPublicKey.  If it is then we'll try to get the token bytes out of
    // the key object.  Otherwise, we'll try to covert the key object to 
    // the an RSAPublicKey under the hood and then get the token bytes
    // of the new object.  Once we gather the token bytes, we're ready to 
    // verify away.
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
      
      if (debug != null) {
          debug.entry(Debug.TYPE_FINE, debugTag, strings[15], publicKey);
      }
      if (publicKey instanceof RSAPublicKey) { 
          publicKeyToken = ((RSAPublicKey) publicKey).getToken();
          digest.reset();
      } else if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
          publicKeyToken = (new RSAPublicKey(publicKey.getEncoded())).getToken();
          digest.reset();
      } else {
          if (debug != null) {
              debug.text(Debug.TYPE_PUBLIC, debugTag, strings[15], strings[14] + publicKey + strings[11]);
          }
          if (debug != null) {
              debug.exit(Debug.TYPE_FINE, debugTag, strings[15]);
          }
          throw new InvalidKeyException(strings[19] + publicKey);
       }

       if (debug != null) {
           debug.exit(Debug.TYPE_FINE, debugTag, strings[15]);
       }
    }
       
   
    // This method will feed a byte of data into the digest object.
    protected void engineUpdate(byte b) {
      
      if (debug != null) {
          debug.entry(Debug.TYPE_FINE, debugTag, strings[0], new Byte(b));
      }

      digest.update(b);
      
      if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, strings[0]);
      }
    }
     
    
    // This method will feed an array of byte data into the digest object.
    protected void engineUpdate(byte[] b, int off, int len) {
      
      if (debug != null) {
          Object[] properties = {b, new Integer(off), new Integer(len)};
          debug.entry(Debug.TYPE_FINE, debugTag, strings[0], properties);
      }
      digest.update(b, off, len);
      
      if (debug != null) {
          debug.exit(Debug.TYPE_FINE, debugTag, strings[0]);
      }
    }
    
        
    // This method will first compute the digest value of the update
    // input and then sign it through Crypto.
    protected byte[] engineSign() throws SignatureException {
 
       	byte[] digestedData = null;
       	byte[] returnedData = null;
        
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[23]);
        }
           
        digestedData = digest.digest();
 
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[7] + new String(digestedData));
        }

	Crypto crypto = new Crypto();

	try {
	    if (importedToken != null) {
            returnedData = crypto.sign(importedToken, digestedData, 0,
                    digestedData.length, Crypto.Algorithm.RSA, true, algorithmName);
	    }
	    else {
            returnedData = crypto.sign(keyToken, digestedData, 0,
                    digestedData.length, Crypto.Algorithm.RSA, true, algorithmName);
	    }
	}
        catch (JCECCARuntimeException e) {
	    // on return code 8 / reason code 48, re-import the external key
	    // token and sign again with it
	    if (e.getReturnCode() == 8 && e.getReasonCode() == 48 &&
		 externalKeyToken != null && keyToken.length > 64) {

		if (debug != null) {
		    debug.exception(Debug.TYPE_PUBLIC, debugTag, strings[23], e);
		    debug.text(Debug.TYPE_FINE, debugTag, strings[23], strings[27]);
		    debug.text(Debug.TYPE_FINE, debugTag, strings[23], strings[4]);
		}
		
		importedToken = new KeyPairUtils().importExternalToken(externalKeyToken);
        returnedData = crypto.sign(importedToken, digestedData, 0,
                digestedData.length, Crypto.Algorithm.RSA, true, algorithmName);
	    }
	    else
		throw e;
	}
  				
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[23], returnedData);
        }
        
        return returnedData;
    }
 
    
    // This method will first compute the digest value of the update input
    // and then verify the RSA signature through Crypto.
    protected boolean engineVerify(byte[] encryptedData) throws SignatureException {
      
      	byte[] outputData = null;
 
      	outputData = digest.digest();
      	boolean sigResult;
        
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, strings[9], encryptedData);
        }
              
	Crypto crypto = new Crypto();
        sigResult = crypto.verify(publicKeyToken, outputData, 0, outputData.length,
				encryptedData, 0, encryptedData.length, Crypto.Algorithm.RSA,
				true, algorithmName);
        
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugTag, strings[9], sigResult);
        }
           
        return sigResult;
    }
}
