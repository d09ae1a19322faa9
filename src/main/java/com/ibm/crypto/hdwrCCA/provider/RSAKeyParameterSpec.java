/*
 * Holds the parameters for generating an RSA key on hardware: a bit length, a hardware attributes
 * object built from a key type and a key usage, and an optional key token. Each constructor checks
 * its arguments before storing anything. The key type must be 0, 1 or 2, the usage 3 or 4, the
 * token at most 64 bytes, and the size between 512 and a limit of 2048, or 4096 when
 * HardwareCapabilities reports support. The token is cloned on the way in and on the way out.
 * Method names and messages come from a string table built once in the static block, and every
 * trace call is skipped while debug is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.AlgorithmParameterSpec;

///////////  Class:  RSAKeyParameterSpec  ////////////////////////

//  This class encapsulates the RSA key size, hardware key
//  attributes and an optional key token.

public class RSAKeyParameterSpec implements AlgorithmParameterSpec
{
	/**
	 * Bit length accepted by a constructor, always within 512 to maxKeySize.
	 */
	private int keySize;
	private RSAKeyHWAttributes attributes = null;
	private byte[] token = null;
	/**
	 * Set per instance during construction from HardwareCapabilities, so each new spec re-reads
	 * the current hardware report.
	 */
	private boolean is4096 = false;
	/**
	 * Upper size bound, raised to 4096 only when is4096 is true; 512 is the fixed lower bound.
	 */
	private int maxKeySize = 2048;
	private static Debug debug = null;		
	private static String className = null;			
	/**
	 * Lookup table filled by the static block; entries are used by fixed index as trace method
	 * names and exception messages.
	 */
	private static final String[] strings;

	static
	{		
		// Decodes the encoded string constants: two encoded strings, each made of
		// length-prefixed segments (the first segment is 22 chars long).
		String strDecrypter = "";

		// Decoded segments are stored here in order; later code reads indexes up to 13.
		String[] strSourceArray = new String[14];

		char[] charArray;
		int i, s_len;

		int bytesCount = 0;
		int bytesPointer = -1;
		int looper = 0;
		int seedValue = 54;

		String bytesString = strDecrypter;
		int bytesLength = bytesString.length();

		// Length of the current segment; after each segment, the char that follows it gives the
		// next segment's length.
		char seedChar = (char)22;
	
		while (true)
		{
			if (bytesString.isEmpty()) break;
			bytesPointer++;
			String returnedString = bytesString.substring(bytesPointer, bytesPointer + seedChar);
			charArray = returnedString.toCharArray();
			s_len = charArray.length;

			i = 0;
			do
			{
				// Each char is XORed with seedValue and one of seven constants chosen by its
				// position mod 7.
				switch (i % 7)
				{
					case 0:
						charArray[i] = (char)(charArray[i] ^ seedValue ^ 194);
						break;
					case 1:
						charArray[i] = (char)(charArray[i] ^ seedValue ^ 130);
						break;
					case 2:
						charArray[i] = (char)(charArray[i] ^ seedValue ^ 147);
						break;
					case 3:
						charArray[i] = (char)(charArray[i] ^ seedValue ^ 24);
						break;
					case 4:
						charArray[i] = (char)(charArray[i] ^ seedValue ^ 13);
						break;
					case 5:
						charArray[i] = (char)(charArray[i] ^ seedValue ^ 64);
						break;
					default:
						charArray[i] = (char)(charArray[i] ^ seedValue ^ 229);
				}
				i++;
			}
			while (i < s_len);

			returnedString = new String(charArray);
			strSourceArray[bytesCount++] = returnedString.intern();
			// Moves the pointer onto the length char after the segment just decoded; the loop's
			// bytesPointer++ then steps past it.
			bytesPointer += seedChar;
			if (bytesPointer < bytesLength)
			{
				seedChar = bytesString.charAt(bytesPointer);
				continue;
			}

			// looper allows exactly two passes, one per encoded source string, each with its own
			// seed.
			if (looper != 0)
			{
				break;
			}

			// switch over to the second encoded string
			strDecrypter = "";
			bytesString = strDecrypter;
			bytesLength = bytesString.length();
			seedChar = (char)22;
			bytesPointer = -1;
			seedValue = 25;
			looper = 1;
		}

		strings = strSourceArray;	

		// Runs during class initialisation, so the debug state is fixed before any constructor
		// runs.
		debug = Debug.getInstance(strings[13]);
		className = strings[1];
		
	} //end-static


	//   This constructor supports instantiation without
	//   a key token.

	public RSAKeyParameterSpec(int kbits, byte keyT)
	throws IllegalArgumentException
	{
		try
		{
			if (debug != null)
				debug.entry(Debug.TYPE_PUBLIC, className, strings[10], 
					new Integer(kbits), new Byte(keyT));

			// keyT is a byte, so values such as -1 or 3 fall through to this rejection.
			if ((keyT != 0) && (keyT != 2) && (keyT != 1))
			{
				if (debug != null)
				    debug.text(Debug.TYPE_PUBLIC, className, strings[10], strings[8]);

				throw new IllegalArgumentException(strings[5]);	
			}
			
			// With support reported, kbits 3072 passes the range check below; without it, the
			// limit stays 2048 and 3072 is rejected.
			is4096 = HardwareCapabilities.getIs4096RNGLSupported();
			if (is4096 == true)
			{
				maxKeySize = 4096;
			}
			
			// The message appends the limit in force, for example 2048.
			if ((kbits < 512) || (kbits > maxKeySize))
			{
				if (debug != null)
				    debug.text(Debug.TYPE_PUBLIC, className, strings[10], 
						    strings[3]+maxKeySize+"");
							
				throw new IllegalArgumentException(strings[3]+maxKeySize+"");
			}
				
			// This constructor has no usage argument and always uses 4, one of the two values the
			// other constructors accept.
			this.attributes = new RSAKeyHWAttributes(keyT, (byte)4);
			this.keySize = kbits;
			this.token = null;
			
			if (debug != null)
			{
				// The exit trace records the ICSF level and the 4096 flag that decided the size
				// limit.
				debug.exit(Debug.TYPE_PUBLIC, className, strings[10], new String((""
						+ HardwareCapabilities.getICSFlevel() 
						+ strings[12] + is4096)));

			}
		}
		catch (IllegalArgumentException e)
		{
			// unwrap returns its argument, so the same exception propagates unchanged.
			throw unwrap(e);
		}
		
		
	} //end-ctor

    
	//   This constructor additionally takes the key usage type.


	public RSAKeyParameterSpec(int kbits, byte keyT, byte keyU)
	throws IllegalArgumentException
	{
		try
		{
			if (debug != null)
			{
				Object[] args = new Object[]{new Integer(kbits), new Byte(keyT), new Byte(keyU)};
				debug.entry(Debug.TYPE_PUBLIC, className, strings[10], args);
			}
			
			if ((keyT != 0) && (keyT != 2) && (keyT != 1))
			{
				if (debug != null)
				    debug.text(Debug.TYPE_PUBLIC, className, strings[10], strings[8]);
			
				throw new IllegalArgumentException(strings[5]);
			}
	
			// Checked after the key type, so a bad type is reported even when the usage is also
			// invalid.
			if ((keyU != 3) && (keyU != 4))
			{
				if (debug != null)
				    debug.text(Debug.TYPE_PUBLIC, className, strings[10], strings[0]);
			
				throw new IllegalArgumentException(strings[2]);	
			}
			
			is4096 = HardwareCapabilities.getIs4096RNGLSupported();
			if (is4096 == true)
			{
				maxKeySize = 4096;
			}
			
			if ((kbits < 512) || (kbits > maxKeySize))
			{
				if (debug != null)
				    debug.text(Debug.TYPE_PUBLIC, className, strings[10], 
						    strings[3]+maxKeySize+"");
			
				throw new IllegalArgumentException(strings[3]+maxKeySize+"");
			}
									
			this.attributes = new RSAKeyHWAttributes(keyT, keyU);
			this.keySize = kbits;
			this.token = null;
			
			if (debug != null)
			{
				debug.exit(Debug.TYPE_PUBLIC, className, strings[10], new String((""
						+ HardwareCapabilities.getICSFlevel() 
						+ strings[12] + is4096)));
			}
		}
		catch (IllegalArgumentException e)
		{
			throw unwrap(e);
			
		}
		
		
	} //end-ctor


    //	This constructor additionally takes the key usage type
    //	and an optional key token (at most 64 bytes).

	public RSAKeyParameterSpec(int kbits, byte keyT, byte keyU, byte[] tkn)
	throws IllegalArgumentException
	{
		try
		{
			if (debug != null)
			{
				Object[] args = new Object[]{new Integer(kbits), new Byte(keyT), new Byte(keyU), tkn};
				debug.entry(Debug.TYPE_PUBLIC, className, strings[10], args);
			}
			
			if ((keyT != 0) && (keyT != 2) && (keyT != 1))
			{
				if (debug != null)
				    debug.text(Debug.TYPE_PUBLIC, className, strings[10], strings[8]);
			
				throw new IllegalArgumentException(strings[5]);
			}
		
			if ((keyU != 3) && (keyU != 4))
			{
				if (debug != null)
				    debug.text(Debug.TYPE_PUBLIC, className, strings[10], strings[0]);
				
				throw new IllegalArgumentException(strings[2]);
			}
			
			// A null token is allowed; a 64-byte token passes and a 65-byte one is rejected.
			if ((tkn != null) && (tkn.length > 64))
			{
				if (debug != null)
				    debug.text(Debug.TYPE_PUBLIC, className, strings[10], strings[4]);
				
				throw new IllegalArgumentException(strings[7]);
			}
			
			is4096 = HardwareCapabilities.getIs4096RNGLSupported();
			if (is4096 == true)
			{
				maxKeySize = 4096;
			}
			
			if ((kbits < 512) || (kbits > maxKeySize))
			{
				if (debug != null)
				    debug.text(Debug.TYPE_PUBLIC, className, strings[10],
						    strings[3]+maxKeySize+"");
				
				throw new IllegalArgumentException(strings[3]+maxKeySize+"");
			}
				
			this.attributes = new RSAKeyHWAttributes(keyT, keyU);
			this.keySize = kbits;
			// Cloning keeps later changes to the caller's array from reaching this spec.
			this.token = (tkn == null) ? null : tkn.clone();
			
			if (debug != null)
			{
				debug.exit(Debug.TYPE_PUBLIC, className, strings[10], new String((""
						+ HardwareCapabilities.getICSFlevel() 
						+ strings[12] + is4096)));
			}
		}
		catch (IllegalArgumentException e)
		{
			throw unwrap(e);
			
		}
		
		
	} //end-ctor
	
	
	/**
	 * Returns the stored attributes object itself, not a copy.
	 */
	public RSAKeyHWAttributes getAttributes()
	{
		try
		{
			if (debug != null)
			{	
				debug.entry(Debug.TYPE_PUBLIC, className, strings[9]);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[9], attributes);
			}
			return this.attributes;
		}
		catch (IllegalArgumentException e)
		{
			throw unwrap(e);
		}
		
	} //end-method


	public int getKeySize()
	{
		try
		{
			if (debug != null)
			{
				debug.entry(Debug.TYPE_PUBLIC, className, strings[11]);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[11], keySize);
			}
			return this.keySize;
		}
		catch (IllegalArgumentException e)
		{
			throw unwrap(e);
		}
	
	} //end-method


	/**
	 * Returns a fresh clone on each call, or null when no token was given, so callers cannot alter
	 * the stored token.
	 */
	public byte[] getToken()
	{
		byte[] return_me = null;
		
		if (this.token != null)
		    return_me = this.token.clone();
		
		try
		{
			if (debug != null)
			{
				debug.entry(Debug.TYPE_PUBLIC, className, strings[6]);
				debug.exit(Debug.TYPE_PUBLIC, className, strings[6], return_me);
			}
	
			return return_me;
		}
		catch (IllegalArgumentException e)
		{
			throw unwrap(e);
		}
		
	} //end-method

	/**
	 * Returns the same exception object without wrapping it.
	 */
	private static IllegalArgumentException unwrap(IllegalArgumentException m)
	{
		 return m;
	}

} // end-class
