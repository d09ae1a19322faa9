package com.ibm.crypto.hdwrCCA.provider;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * DSA key factory for the Hardware Provider.
 * <p>
 * This class implements the "Interfaces to Key Specifications" for DSA keys by 
 * converting between objects of type <code>java.security.Key</code> and
 * <code>java.security.KeySpec</code> as per "Java Cryptography Architecture 
 * API Specification and Reference".
 */
public class DSAKeyFactory extends KeyFactorySpi 
{
    private static final String[] strings;

    /** General debugging flag and name. */
    private static Debug debug;
    private static String debugName;
    
    
    /** Initializes this object. */
    public DSAKeyFactory() 
    {
	if (debug != null)
	{
	  debug.entry(Debug.TYPE_FINE, debugName, strings[13]);
	  debug.exit(Debug.TYPE_FINE, debugName, strings[13]);
	}
    }


    /**
     * Generates a private DSA key from the provided key specification.
     * <p>
     * If the key specified is a <code>DSAPrivateHWKeySpec</code> then it is converted
     * to a <code>DSAPrivateHWKey</code> object and returned. <P>
     *
     * If the key specified is a <code>KeyLabelKeySpec</code> then a new
     * key is generated in the hardware with the label specified.  This label and
     * its associated key can be retrieved for subsequent crytographic operations like
     * sign or decrypt using a <code>KeyLabelKeySpec</code>.
     * 
     * @param keySpec The key specification to use in creating the DSA key
     * @return Private DSA key based on the specified key specification
     * @exception InvalidKeySpecException If the key specification fails.
     */
     @Override
     protected PrivateKey engineGeneratePrivate( KeySpec keySpec )
	throws InvalidKeySpecException 
    {
        if (debug != null)
          debug.entry(Debug.TYPE_FINE, debugName, strings[7], keySpec);
      try
      {
	if ( keySpec instanceof DSAPrivateHWKeySpec )
	{
	     PrivateKey dsa_return_key = new DSAPrivateHWKey(((DSAPrivateHWKeySpec)keySpec).getLabel(),
							    ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getP(),
							    ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getQ(),
							    ((DSAPrivateHWKeySpec)keySpec).getDSAParamSpec().getG(),
							    ((DSAPrivateHWKeySpec)keySpec).getAttributes());
					     
	     if (debug != null)
	        debug.exit(Debug.TYPE_FINE, debugName, strings[7], dsa_return_key);
	     return dsa_return_key;
	}
	else if (keySpec instanceof KeyLabelKeySpec )
	{
	  int keySize = 512;
	  DSAParameterSpec dsps = new DSAParameterSpec(DSAParameterGenerator.presetP,
						       DSAParameterGenerator.presetQ,
    						       DSAParameterGenerator.presetG);
	  DSAKeyHWAttributes dsakhw = new DSAKeyHWAttributes ((byte) 0,
							      (byte) 3);
	  KeyPairUtils keyPairUtils = new KeyPairUtils();
	  java.security.SecureRandom sr = new java.security.SecureRandom();
	  byte pbEncodedString[];
	  try
	  {
	     pbEncodedString = (new String(((KeyLabelKeySpec)keySpec).getLabelBytes(), strings[6])).getBytes(strings[14]);
	  }
	  catch (UnsupportedEncodingException uee)
	  {
	     if (debug != null)
	       debug.exception(Debug.TYPE_PUBLIC, debugName, strings[7], uee);
	     throw new InvalidKeySpecException( strings[2] );
	  }

	  KeyPair kp;
	  try
	  {
	    keyPairUtils.generateKeyPair(keySize, sr, dsakhw, pbEncodedString, dsps);
	  }
	  catch (InvalidParameterException ipe1)
	  {
	       if (debug != null)
		 debug.exception(Debug.TYPE_PUBLIC, debugName, strings[7], ipe1);
	       throw new InvalidKeySpecException( strings[26] );
	  }

	  kp =keyPairUtils.getKeyPair(pbEncodedString);
	  if (debug != null)
	    debug.exit(Debug.TYPE_FINE, debugName, strings[7], kp.getPrivate());
	  return kp.getPrivate();
	}
	else
	{
	   if (debug != null)
	     debug.text(Debug.TYPE_PUBLIC, debugName, strings[7], strings[29]);
	   throw new InvalidKeySpecException( strings[19] );
	}
      }
      catch ( InvalidKeyException ike)
      {
	 if (debug != null)
	   debug.exception(Debug.TYPE_PUBLIC, debugName, strings[7], ike);
	 throw new InvalidKeySpecException( strings[30] + ike );
      }
    }


    /**
     * Generates a DSA public key from the provided key specification.
     * <p>
     * Accepts a <code>DSAPublicKeySpec</code> or an
     * <code>X509EncodedKeySpec</code>. <P>
     *
     * @param keySpec The key specification to use in creating the DSA key
     * @return Public DSA key based on the specified key specification
     * @exception InvalidKeySpecException If the key specification fails.
     */
     @Override
     protected PublicKey engineGeneratePublic( KeySpec keySpec )
	throws InvalidKeySpecException 
    {
        if (debug != null)
	  debug.entry(Debug.TYPE_FINE, debugName, strings[28], keySpec );

	try
	{
		if (keySpec instanceof DSAPublicKeySpec)
		{
		   try
		   {
		      DSAPublicKeySpec dsaKeySpec = (DSAPublicKeySpec)keySpec;
		
		      BigInteger p = dsaKeySpec.getP();
		      BigInteger q = dsaKeySpec.getQ();
		      BigInteger g = dsaKeySpec.getG();
		      BigInteger y = dsaKeySpec.getY();
		      PublicKey dsa_return_key = new DSAPublicKey(y, p, q, g);
		      if (debug != null)
		        debug.exit(Debug.TYPE_FINE, debugName, strings[21], dsa_return_key);
		      return dsa_return_key;
		   }
		   catch (Exception E)
		   {
		     if (debug != null)
		       debug.exception(Debug.TYPE_PUBLIC, debugName, strings[28], E);
		     throw new InvalidKeySpecException( strings[27] + E );
		   }
		}
		else if (keySpec instanceof java.security.spec.X509EncodedKeySpec)
		{
		  PublicKey dsa_return_key = new DSAPublicKey( ((X509EncodedKeySpec)keySpec).getEncoded());
		  if (debug != null)
		    debug.exit(Debug.TYPE_FINE, debugName, strings[23], dsa_return_key );

		  return dsa_return_key;
		}
		else
		{
		   if (debug != null)
		     debug.text(Debug.TYPE_PUBLIC, debugName, strings[28], strings[3]);
		   throw new InvalidKeySpecException( strings[32] ); 
		}
	}
	catch ( InvalidKeyException ike)
	{
	   if (debug != null)
	     debug.exception(Debug.TYPE_PUBLIC, debugName, strings[28], ike);
	   throw new InvalidKeySpecException( strings[27] + ike );
	}
    }
    

    /**
     * Gets a specification (key material) of the provided key.
     *
     * @param key The key containing the key material
     * @param keySpecCl The desired specification class.
     * @return keySpec Key specification containing key material
     * @exception InvalidKeySpecException  If the key specification fails.
     */
     @Override
     protected KeySpec engineGetKeySpec( Key key, Class keySpecCl )
	throws InvalidKeySpecException 
    {
        if (debug != null)
	{
	  Object []params = new Object[2];
	  params[0] = key;
	  params[1] = keySpecCl;
	  debug.entry(Debug.TYPE_FINE, debugName, strings[4], params);
	}
	try
	{  
	  if ( key instanceof java.security.interfaces.DSAPublicKey )
	  {
	  		Class dsaPublicKeySpecCl = Class.forName(strings[15]);
			Class x509KeySpecCl = Class.forName(strings[22]);
			if ( dsaPublicKeySpecCl.isAssignableFrom(keySpecCl) )
			{
			        java.security.interfaces.DSAPublicKey dkey = (java.security.interfaces.DSAPublicKey) key;
			        DSAParams dkp = dkey.getParams();
			        KeySpec dsaks = new DSAPublicKeySpec( dkey.getY(), dkp.getP(), dkp.getQ(), dkp.getG());
				if (debug != null)
				  debug.exit(Debug.TYPE_FINE, debugName, strings[4], dsaks);
				return dsaks;
			}
			else if ( x509KeySpecCl.isAssignableFrom(keySpecCl) )
			{
			  	KeySpec dsaks = new X509EncodedKeySpec( key.getEncoded() );
				if (debug != null)
				  debug.exit(Debug.TYPE_FINE, debugName, strings[20], dsaks );
				return dsaks;
			}
			else
			{
			  	if (debug != null)
			  	  debug.text(Debug.TYPE_PUBLIC, debugName, strings[4], strings[1]);
				throw new InvalidKeySpecException(strings[1]);
			}
	  }
       	  else if ( key instanceof DSAPrivateHWKey )
	  { 
	     Class dsaPrivateHWKeySpecCl = Class.forName(strings[25]);
	     if ( dsaPrivateHWKeySpecCl.isAssignableFrom(keySpecCl))
	     {
		DSAPrivateHWKey dpkhw = (DSAPrivateHWKey)key;
		dpkhw.getParams();
		DSAPrivateHWKeySpec dsahwks = new DSAPrivateHWKeySpec( dpkhw.getToken(),
			new DSAParameterSpec(dpkhw.getParams().getP(), dpkhw.getParams().getQ(), dpkhw.getParams().getG()),
			dpkhw.getType());
	       	if (debug != null)
	       	  debug.exit(Debug.TYPE_FINE, debugName, strings[4], dsahwks);
		return dsahwks;
	     }
	     else
	     {
	        if (debug != null) 
	          debug.text(Debug.TYPE_PUBLIC, debugName, strings[4], strings[1]);
		throw new InvalidKeySpecException(strings[1]);
	     }
          }
	  else
	  {
	    if (debug != null)
              debug.text(Debug.TYPE_PUBLIC, debugName, strings[4], strings[5]);
	    throw new InvalidKeySpecException( strings[31] );
	  }
       }
       catch (ClassNotFoundException e)
       {
          if (debug != null)
	    debug.exception(Debug.TYPE_PUBLIC, debugName, strings[4], e);
	  throw new InvalidKeySpecException(strings[17] + e.getMessage());
       }
    }

    
    /**
     * Translates a DSA public key, possibly from another provider, into a
     * DSA public key of this provider.
     *
     * @param key The DSA public key to translate.
     * @return A DSA public key of this provider
     * @exception InvalidKeyException  If the key translation fails.
     */
    @Override
    protected Key engineTranslateKey( Key key ) throws InvalidKeyException
    {
         if (debug != null)
	   debug.entry(Debug.TYPE_FINE, debugName, strings[24], key);

	 try
	 {
      		if ( key instanceof java.security.interfaces.DSAPublicKey )
		{
	    	     if (key instanceof DSAPublicKey)
	    	     {
		       if (debug != null)
		         debug.exit(Debug.TYPE_FINE, debugName, strings[18], key); 
		       return key;
	    	     }
	    	     else
	    	     {
	    	    	KeySpec ks = engineGetKeySpec(key, java.security.spec.DSAPublicKeySpec.class);
	    	    	PublicKey pk = engineGeneratePublic((DSAPublicKeySpec) ks);
		    	if (debug != null)
		          debug.exit(Debug.TYPE_FINE, debugName, strings[0], pk);
		    	return pk;
	    	     }
     		}
		else
		{
		   if (debug != null)
		     debug.text(Debug.TYPE_PUBLIC, debugName, strings[24], strings[12]);
		   throw new InvalidKeySpecException( strings[10] ); 
		}
	 }
	 catch (InvalidKeySpecException e)
	 {
	   if (debug != null)
	     debug.exception(Debug.TYPE_PUBLIC, debugName, strings[24], e);
	   throw new InvalidKeyException( strings[11] + e.getMessage() );
	 }
   }

    /** Decodes the string table and sets up debugging. */
    static
    {
	String[] decoded = new String[33];
	int count = 0;
	String encoded = "";
	int encodedLength = encoded.length();
	char chunkLength = '\u0013';
	int seed = 72;
	boolean lastPart = false;
	int pos = -1;
	while (true)
	{
	    if (encoded.isEmpty()) break;
	    pos++;
	    decoded[count++] = decodeString(encoded.substring(pos, pos + chunkLength), seed);
	    pos += chunkLength;
	    if (pos < encodedLength)
	    {
		// each further chunk is preceded by its length
		chunkLength = encoded.charAt(pos);
		continue;
	    }
	    if (lastPart)
		break;
	    lastPart = true;
	    encoded = "";
	    encodedLength = encoded.length();
	    chunkLength = '/';
	    pos = -1;
	    seed = 167;
	}
	strings = decoded;
        debug   = Debug.getInstance(strings[8]);
	debugName   = strings[9];
    } //end static

    /** Decodes one chunk of the string table with the given seed. */
    private static String decodeString(String chunk, int seed)
    {
	char[] chars = chunk.toCharArray();
	int i = 0;
	do
	{
	    int mask;
	    switch (i % 7)
	    {
		case 0:
		    mask = 214;
		    break;
		case 1:
		    mask = 66;
		    break;
		case 2:
		    mask = 40;
		    break;
		case 3:
		    mask = 59;
		    break;
		case 4:
		    mask = 198;
		    break;
		case 5:
		    mask = 24;
		    break;
		default:
		    mask = 53;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ (seed ^ mask));
	    i++;
	} while (i < chars.length);
	return new String(chars).intern();
    }
    
};
