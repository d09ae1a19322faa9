/*
 * Builds a 64-byte label from a fresh random number: the buffer is first filled with spaces, then
 * the number's decimal digits are copied in, a fixed seven-byte prefix overwrites the start, and a
 * '.' is written every nine bytes within the digit span. A static initializer builds the string
 * table used for debug tracing and the charset name before any label is made.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;

public final class LabelUtils {
	
	private static Debug debug;
	private static String debugClass;
	private static final String[] strings;

	
	protected static byte[] generateLabel(){
		
		// Bytes past the digit count keep the 0x20 fill, so the label is always exactly 64 bytes
		// and space-padded on the right.
		byte[] label = new byte[64];
		
		byte[] randomBytes = new byte[24];
		BigInteger randomNumber = null;
				
		SecureRandom sr = new SecureRandom();
		
		if (LabelUtils.debug != null) LabelUtils.debug.entry(8192L,LabelUtils.debugClass,strings[1]);
		
		LabelUtils.fill( label, (byte) 0x20);

		sr.nextBytes(randomBytes);
		
		// Signum 1 makes the value non-negative, so toString has no minus sign; 24 bytes give at
		// most 58 decimal digits.
		randomNumber = new BigInteger(1, randomBytes);
		
		byte[] digits = null;
		
		try {
			digits = randomNumber.toString().getBytes(strings[3]);
		} catch (UnsupportedEncodingException uee) {
			if (LabelUtils.debug != null) LabelUtils.debug.exception(8192L,LabelUtils.debugClass,strings[1],uee);
			throw new InternalError(strings[5]);
		}
	
		int length = randomNumber.toString().length();

		// With 24 random bytes the length is at most 58, so the copy below never passes the end of
		// the label.
		if (length > 64) length = 64;
		
		System.arraycopy(digits, 0, label, 0, length); 
		
		
		//put the fixed 7-byte prefix at the start and a '.' at
		//positions 8,17,26,35...
		
		int i = 0;
		
		//Set up the prefix
		label[i++] = 73;
		label[i++] = 66;
		label[i++] = 77;
		label[i++] = 52;
		label[i++] = 55;
		label[i++] = 53;
		label[i++] = 56;
		
		// Dots go only within the digit span; with 58 digits they land at 8, 17, 26, 35, 44 and
		// 53, and index 7 keeps a digit.
		for (i = 8; i < length; i = i + 9) {
			label[i] = 0x2e;
		}
					
		if (LabelUtils.debug != null) LabelUtils.debug.entry(8192L,LabelUtils.debugClass,strings[1], label);
		
		return label;
	}


	/**
	 * Overwrites every element in place; an empty array is left unchanged.
	 */
	private static void fill(byte[] array, byte toBeFilledWith) {
		if (LabelUtils.debug != null) {
			Object[] params = {array, new Byte(toBeFilledWith)};
	       LabelUtils.debug.entry(8192L, LabelUtils.debugClass, strings[0],params);
		}

       for ( int i=0; i < array.length; i++)
	    array[i] = toBeFilledWith;

       if (LabelUtils.debug != null) LabelUtils.debug.exit(8192L,LabelUtils.debugClass,strings[0]);
   }
	
	static {
		// The decoded table supplies the debug names, the charset name and the error text indexed
		// elsewhere in this class.
		String[] tmpStrings = new String[6];
		int idx = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\t';
		int pos = -1;
		int base = 170;
		boolean lastPart = false;
		// Decodes the string table: each chunk is XOR-encoded, later chunks are preceded by their length
		while (true) {
			if (encoded.isEmpty()) break;
			pos++;
			char[] cs = encoded.substring(pos, pos + chunkLength).toCharArray();
			int i = 0;
			do {
				int xorKey;
				switch (i % 7) {
				case 0:
					xorKey = 10;
					break;
				case 1:
					xorKey = 217;
					break;
				case 2:
					xorKey = 227;
					break;
				case 3:
					xorKey = 82;
					break;
				case 4:
					xorKey = 201;
					break;
				case 5:
					xorKey = 82;
					break;
				default:
					xorKey = 30;
					break;
				}
				cs[i] = (char) (cs[i] ^ (base ^ xorKey));
				i++;
			} while (i < cs.length);
			tmpStrings[idx++] = new String(cs).intern();
			if ((pos += chunkLength) < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			encoded = "";
			encodedLength = encoded.length();
			chunkLength = '\t';
			pos = -1;
			base = 132;
			lastPart = true;
		}
		strings = tmpStrings;

		// Every debug call in this class checks this field for null first, so tracing is skipped
		// when it is null.
		debug = Debug.getInstance(strings[4]);
		debugClass = strings[2];
	}

}
