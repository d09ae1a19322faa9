/*
 * Represents a DSA private key whose secret value stays inside a hardware key token, wrapped in a
 * PKCS#8 structure. The first constructor stores the token, importing it first when the key type
 * is 2. It then builds the algorithm identifier from p, q and g, puts the token into a DER
 * sequence holding one octet string as the key bits, and encodes the result. The second
 * constructor decodes such an encoding, and parseKeyBits reads the token out of those key bits.
 * Tracing and message text come from the strings table filled by the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class DSAPrivateHWKey extends PrivateKeyInfo implements Serializable
{
	/**
	 * Token the other methods use; for key type 2 it holds the imported form rather than the bytes
	 * passed in.
	 */
	private byte[] keyToken;
	/**
	 * Copy of the token as passed in, set only for key type 2; otherwise it stays null.
	 */
	private byte[] externalKeyToken = null;
	private DSAKeyHWAttributes attribs = null ;
	static final long serialVersionUID = -8860382468882882467L;
	private static Debug debug;
	private static String className;
	
	private static final String[] strings;
	
	public DSAPrivateHWKey(byte[] keyToAdopt, BigInteger p, BigInteger q, BigInteger g, DSAKeyHWAttributes hwAttrib) throws InvalidKeyException
	{
		if (hwAttrib.getKeyType() == 2) 
		{
			KeyPairUtils util = new KeyPairUtils();
			// Cloned before the import so a later change to the caller's array does not reach this
			// key.
			externalKeyToken = keyToAdopt.clone();
			keyToken = util.importExternalToken(keyToAdopt);
		}
		else 
		{
			keyToken = keyToAdopt.clone();
		}

		// A fresh attributes object keeps only type and usage, so later changes to hwAttrib do not
		// affect this key.
		attribs = new DSAKeyHWAttributes(hwAttrib.getKeyType(),hwAttrib.getKeyUsage());
		algid = new AlgIdDSA(p,q,g);

		try
		{
			DerValue[] seq = new DerValue[1];
			// The key bits carry keyToAdopt as given, so for type 2 they hold the external token,
			// not the imported one in keyToken.
			seq[0] = new DerValue(DerValue.tag_OctetString, keyToAdopt);
			DerOutputStream tmp = new DerOutputStream();
			tmp.putSequence(seq);
			key = tmp.toByteArray();
			encode();
		}
		catch (IOException e) 
		{
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className, strings[13], e);
			throw new InvalidKeyException(strings[17] + e.getMessage());		
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[13]);
	}
	
	public DSAPrivateHWKey(byte[] encoded) throws InvalidKeyException 
	{
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[13], encoded);

		try 
		{
			decode(encoded);
			// Decoded keys always get type 0 and usage 3, whatever the encoding held, so they pass
			// the type check in deletePKDSEntry.
			attribs = new DSAKeyHWAttributes((byte) 0, (byte) 3);
		}
		catch (IOException e) 
		{
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className, strings[13], e);
			throw new InvalidKeyException(e.getMessage());
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[13]);
	}
	
	public DSAParams getParams() 
	{
		if (debug != null)
	    {
	        debug.entry(Debug.TYPE_PUBLIC, className, strings[7]);
	    }
		// When the identifier itself carries p, q and g it is returned directly; otherwise the
		// parameters are converted, giving null if none exist or the conversion fails.
		if (algid instanceof DSAParams) 
		{
			if (debug != null)
		    {
		        debug.exit(Debug.TYPE_PUBLIC, className, strings[18], algid);
		    }
			return (DSAParams)algid;
		} 
		else 
		{
			try 
			{
				AlgorithmParameters params = algid.getAlgParameters();
				if (params == null) 
				{
				    if (debug != null)
				    {
				        debug.exit(Debug.TYPE_PUBLIC, className, strings[7], null);
				    }
				    return null;
				}
				DSAParameterSpec ret = params.getParameterSpec(DSAParameterSpec.class);
				
				if (debug != null)
			    {
			        debug.exit(Debug.TYPE_PUBLIC, className, strings[7], ret);
			    }
				return ret;
			} 
			catch (InvalidParameterSpecException t) 
			{
				if (debug != null)
		        {
		            debug.exception(Debug.TYPE_PUBLIC, className, strings[7], t);
		            debug.exit(Debug.TYPE_PUBLIC, className, strings[7], null);
		        }
				return null;
			}
		}
	}
			
	public BigInteger getX() throws UnsupportedOperationException 
	{
		if (debug != null)
		{
    		debug.entry(Debug.TYPE_PUBLIC,className,strings[1]);
    		debug.text(Debug.TYPE_PUBLIC,className,strings[1],strings[14]);
		}
		// The private value exists only inside the token, so every call throws.
		throw new UnsupportedOperationException(strings[9]); 
	}
	
	public byte[] getToken() 
	{
		if (debug != null)
		{
            debug.entry(Debug.TYPE_PUBLIC, className, strings[0]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[0], keyToken);
		}
		// Returns the field itself, not a copy, so changes made by the caller reach this key.
		return keyToken;
	}
	
	public byte getType() {
		if (debug != null)
		{
            debug.entry(Debug.TYPE_PUBLIC, className, strings[19]);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[19], attribs.getKeyType());
		}
		return attribs.getKeyType();
	}
	
	protected void parseKeyBits() throws IOException 
	{
		try 
		{
			if (debug != null)
				debug.entry(Debug.TYPE_PUBLIC, className, strings[12]);
			// key must be one DER value whose contents start with an octet string; any bytes left
			// after it are rejected.
			DerValue val = new DerValue(key);
			keyToken = val.getData().getOctetString();
			if (val.getData().available() != 0) 
			{
				if (debug != null)
					debug.text(Debug.TYPE_PUBLIC, className, strings[12], strings[20]);
				throw new IOException(strings[20]);
			}
		}
		catch (Exception t) 
		{
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, className, strings[16], t);
			// Every failure, including the trailing-data check, becomes an IOException carrying
			// only the message, dropping the original type and stack trace.
			throw new IOException(t.getMessage());
		}

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[12]);
	}
	
	public void deletePKDSEntry() throws InvalidKeyException 
	{
		if (debug != null)
		    debug.entry(Debug.TYPE_PUBLIC, className, strings[8]);
		
		// Only type 0 tokens can be deleted; this check runs first, so a wrong type fails with
		// InvalidKeyException before the length is examined.
		if (getType() != 0) 
		{
			InvalidKeyException e = new InvalidKeyException(strings[4]);
			
			if (debug != null)
			{
	            debug.exception(Debug.TYPE_PUBLIC, className, strings[8], e);
	            debug.exit(Debug.TYPE_PUBLIC, className, strings[8]);
			}
			
			throw e;
		}

		byte[] token = getToken();
		// A 64-byte token is passed on for deletion, while a 65-byte one throws an unchecked
		// RuntimeException instead of InvalidKeyException.
		if (token.length <= 64) 
		{
			KeyPairUtils.deletePKDSEntry(token);
		}
		else 
		{
			RuntimeException e = new RuntimeException(strings[11]);

			if (debug != null)
			{
	            debug.exception(Debug.TYPE_PUBLIC, className, strings[8], e);
	            debug.exit(Debug.TYPE_PUBLIC, className, strings[8]);
			}
					
			throw e;
		}
		if (debug != null)
		{
	        debug.exit(Debug.TYPE_PUBLIC, className, strings[8]);
		}
	}
	
	@Override
	public String toString() 
	{
		if (debug != null)
		{
			debug.entry(Debug.TYPE_PUBLIC, className, strings[15]);
			debug.exit(Debug.TYPE_PUBLIC, className, strings[15]);
		}

		String s = (new HexDumpEncoder()).encodeBuffer(keyToken);

		// The prefix depends on whether either provider named in the table is installed.
		if (Security.getProvider(strings[5]) != null ||
		    Security.getProvider(strings[21]) != null)
		{
			return strings[10] + s + "\n";
		}
		else
		{
			return strings[2] + s + "\n";
		}
	}
	
	static 
	{
		// Each encoded source holds length-prefixed segments; every segment is XOR-decoded
		final int[] key = {92, 139, 28, 225, 219, 145, 142};
		String[] encoded = {"", ""};
		int[] firstLength = {8, 46};
		int[] xorBase = {146, 40};
		String[] decoded = new String[22];
		int count = 0;

		// Segments from both sources fill one array in order, so indexes used elsewhere count
		// across sources.
		for (int part = 0; part < encoded.length; part++)
		{
			String s = encoded[part];
			int length = s.length();
			int chunk = firstLength[part];
			// pos starts at -1 so the pre-increment lands on 0; with a first length of 8 the
			// segment is s[0..8), then the char at 8 gives the next length and the next segment
			// starts at 9.
			int pos = -1;
			while (true)
			{
				// An empty source yields no segments.
				if (s.isEmpty()) break;
				pos++;
				char[] chars = s.substring(pos, pos + chunk).toCharArray();
				for (int j = 0; j < chars.length; j++)
				{
					// The mask combines the per-source base with the seven-entry key, indexed by
					// position within the segment, so it restarts at key[0] for each segment.
					chars[j] = (char)(chars[j] ^ (xorBase[part] ^ key[j % 7]));
				}
				decoded[count++] = new String(chars).intern();
				pos += chunk;
				if (pos >= length)
					break;
				chunk = s.charAt(pos);
			}
		}

		strings = decoded;
		// Set last because both values read from the finished table.
		debug = Debug.getInstance(strings[6]);
		className = strings[3];
	}
}
