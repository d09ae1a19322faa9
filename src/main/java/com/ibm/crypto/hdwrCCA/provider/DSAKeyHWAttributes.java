/*
 * Holds the key type and key usage bytes of a DSA key as hardware key attributes. The constructor
 * accepts only type 0 and usage 3, and two getters return those bytes. A static table of strings,
 * built once when the class loads, supplies the debug component name, the class name, the method
 * names and the error messages. Each public method traces its entry and exit whenever a debug
 * instance exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;

public final class DSAKeyHWAttributes
    extends java.lang.Object
    implements KeyHWAttributes
{
	/**
	 * Written only by the constructor, after both checks pass, and never changed afterwards.
	 */
	byte keyType = 0;
	byte keyUsage = 0;
    static final long serialVersionUID = 8846210499809506552L;

   	//debug message support
	private static Debug debug;
	private static String className;
	/**
	 * Used by index: 0 is the constructor name, 1 the usage error, 2 the class name, 3 the debug
	 * component, 4 the type error, and 5 and 6 the getter names.
	 */
	private static final String[] strings;

	// decodes the string table from two length-prefixed encoded blocks
	static {
		String[] stringBuffer = new String[7];
		int index = 0;
		String s = "";
		int len = "".length();
		char inc = '\u0012';
		int offsetBy = -1;
		int key = 135;
		boolean secondBlock = false;
		for (;;) {
			if (s.isEmpty()) break;
			offsetBy++;
			// An entry is inc chars long, starting just after its length char; the char that
			// follows it gives the next entry's length.
			char[] ca = s.substring(offsetBy, offsetBy + inc).toCharArray();
			int i = 0;
			do {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 62;
					break;
				case 1:
					mask = 114;
					break;
				case 2:
					mask = 167;
					break;
				case 3:
					mask = 23;
					break;
				case 4:
					mask = 75;
					break;
				case 5:
					mask = 194;
					break;
				default:
					mask = 39;
					break;
				}
				// The mask cycles by position modulo 7, so position 8 gives 8 % 7 = 1 and uses the
				// second mask.
				ca[i] = (char) (ca[i] ^ (key ^ mask));
				i++;
			} while (i < ca.length);

			stringBuffer[index++] = new String(ca).intern();
			if ((offsetBy += inc) < len) {
				inc = s.charAt(offsetBy);
				continue;
			}
			// Once the first block is used up, the loop restarts on the second block with its own
			// first length and key; the second block ends the loop.
			if (secondBlock)
				break;

			// continue with the second encoded block
			s = "";
			len = "".length();
			inc = '\n';
			offsetBy = -1;
			key = 149;
			secondBlock = true;
		}
		strings = stringBuffer;
		debug = Debug.getInstance(strings[3]);
		className = strings[2];
	}


public DSAKeyHWAttributes(byte keyTypeByte, byte kUsageByte)
	throws InvalidParameterException
{
	if (debug != null)
		debug.entry(Debug.TYPE_PUBLIC,
		    className,
		    strings[0],
		    new Byte(keyTypeByte),
		    new Byte(kUsageByte));

	try {
	    // Any key type other than 0 is logged and then rejected.
	    if (keyTypeByte != 0) {
	        if (debug != null)
		        debug.text(Debug.TYPE_PUBLIC, 
		            className, 
		            strings[0],
		            strings[4]);
	        
	        throw new InvalidParameterException(strings[4]);
	    }

	    // The usage byte must be exactly 3.
	    if (kUsageByte != 3) {
	        if (debug != null)
		        debug.text(Debug.TYPE_PUBLIC,
		            className,
		            strings[0],
		            strings[1]);
		        
	        throw new InvalidParameterException(strings[1]);
	    }

		// Both fields are set only after both checks, so a rejected call creates no object.
		keyType = keyTypeByte;
		keyUsage = kUsageByte;

    	if (debug != null)
        	debug.exit(Debug.TYPE_PUBLIC, className, strings[0]);
    }
    catch (InvalidParameterException e) {
        throw e;
    }
}

@Override
public byte getKeyType()
{
    try {
	    if (debug != null) {
    	    debug.entry(Debug.TYPE_PUBLIC, className, strings[5]);
    	    debug.exit(Debug.TYPE_PUBLIC, className, strings[5], keyType);
    	}

	    // The getter only traces; it returns the value fixed at construction.
	    return keyType;
	}
	catch (InvalidParameterException e) {
	    throw e;
	}
}

@Override
public byte getKeyUsage()
{
    try {
	    if (debug != null) {
    	    debug.entry(Debug.TYPE_PUBLIC, className, strings[6]);
    	    debug.exit(Debug.TYPE_PUBLIC, className, strings[6], keyUsage);
    	}

	    return keyUsage;
	}
	catch (InvalidParameterException e) {
	    throw e;
	}
}
}
