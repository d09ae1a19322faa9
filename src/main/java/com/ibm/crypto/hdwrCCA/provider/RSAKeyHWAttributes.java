/*
 * Holds one validated pair of byte codes, an RSA key type and a key usage, for a hardware key, and
 * renders them as text. A static table of strings, built once at class load, supplies every debug
 * trace name and every message. The constructor checks both codes before storing them. The getters
 * return the stored codes and, when debug tracing is enabled, record entry and exit.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;

public final class RSAKeyHWAttributes implements KeyHWAttributes {
	private static String className;	
	private static Debug debug;   
	
	/**
	 * Sixteen slots, read by index throughout; slot 0 names the debug instance and slot 9 is the
	 * class name passed to every trace call.
	 */
	private static final String[] lookupStrings;
	static
	{
		int stringCount=0;
		String[] encodedStrings=new String[16];
		String	inputString = "";
		int inputStringLength = inputString.length();
		int add     =	9;
		int pos=-1;

		out: for(;;) {
			// Once the input is used up, the table is published and the debug and class-name
			// fields are set from it.
			if (inputString.isEmpty()) { lookupStrings = encodedStrings; debug = Debug.getInstance(lookupStrings[0]); className = lookupStrings[9]; break out; }
			// the first block is decoded with key 36, the second with key 17
			int xorKey=36;
			pos++;
			String inputSubString = inputString.substring(pos,pos+add);
			int pass=-1;
			
			do{
				char []inputChar=inputSubString.toCharArray();
				
				int i=0;
				do {
					int mask;
					switch (i % 7) {
						case 0: mask=207; break;
						case 1: mask=116; break;
						case 2: mask=9; break;
						case 3: mask=178; break;
						case 4: mask=81; break;
						case 5: mask=243; break;
						default: mask=216; break;
					}
					// The mask cycles through seven values by index, e.g. i=8 gives 8%7=1, mask
					// 116, and with key 36 each char is XORed with 36^116=80.
					inputChar[i]= (char)(inputChar[i] ^ (xorKey ^ mask));
					i++;
				} while (i<inputChar.length);

				String decoded=new String(inputChar).intern();
			
				switch (pass) {
					case 0:{
							encodedStrings[stringCount++]=decoded;
							pos=pos+add;
							if(pos<inputStringLength){
								// The char after each segment is read as the next segment's
								// length.
								add=inputString.charAt(pos); break;}
							lookupStrings=encodedStrings;
							debug=Debug.getInstance(lookupStrings[0]);
							className=lookupStrings[9];
							break out; }
					default:
							encodedStrings[stringCount++]=decoded;
							pos=pos+add;
							if(pos<inputStringLength){
								add=inputString.charAt(pos); continue out;}
							inputString="";
							inputStringLength=inputString.length();
							add=9;
							pos=-1;
							break;
				}
			
				xorKey=17;
				pos++;
				inputSubString=inputString.substring(pos,pos+add);
				pass=0;
			} while	(true);
		}
	}

	byte keyType = 0;

	byte keyUsage = 0;

	// serialVersionUID
	static final long serialVersionUID = -3356106334989837048L;

	/**
	 * The type is checked before the usage, so a call with both codes invalid reports only the
	 * type message.
	 */
	public RSAKeyHWAttributes(byte keyType, byte keyUsage)
					throws InvalidParameterException {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[5], new Byte(keyType),
					new Byte(keyUsage));
		// valid key types are 0, 1 and 2
		if (keyType != 0
				&& keyType != 1
				&& keyType != 2) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[5], lookupStrings[6]);
			// Slot 6 serves as both the trace text and the exception message.
			throw new InvalidParameterException(lookupStrings[6]);
		}
		// valid key usages are 3 and 4
		if (keyUsage != 3
				&& keyUsage != 4) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className, lookupStrings[5], lookupStrings[12]);
			throw new InvalidParameterException(lookupStrings[12]);
		}
		// The fields are assigned only after both checks pass.
		this.keyType = keyType;
		this.keyUsage = keyUsage;
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[5]);
	}

	@Override
	public byte getKeyType() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[13]);
			debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[13],keyType);}
		return keyType;}

	@Override
	public byte getKeyUsage() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, lookupStrings[3]);
			debug.exit(Debug.TYPE_PUBLIC, className, lookupStrings[3],keyUsage); }
		return keyUsage; }

	@Override
	public String toString() {
		// Builds prefix, type label, slot 1, usage label; e.g. type 0 usage 4 concatenates slots
		// 7, 4, 1 and 8.
		String str = lookupStrings[7];
		if (keyType == 2)
			str += lookupStrings[15];
		else if(keyType == 0) str += lookupStrings[4];
		else if(keyType == 1) str += lookupStrings[11];
		else str += lookupStrings[14];
		str += lookupStrings[1];
		if (keyUsage == 4) str += lookupStrings[8];
		else if (keyUsage == 3) str += lookupStrings[2];
		else str+= lookupStrings[10];
		str+="";
		return str; }
}
