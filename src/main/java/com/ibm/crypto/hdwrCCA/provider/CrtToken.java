/*
 * Parses an RSA CRT private key token byte array into fixed header fields, length-prefixed private
 * key sections, a public section and optional trailing tags, and can then rebuild a JCA RSA CRT
 * private key from the stored values. The constructor does all parsing once, moving a single index
 * forward through the data. The getters only wrap the stored byte arrays as unsigned BigIntegers.
 * Length fields are two-byte big-endian values read through parseLength, which relies on toHex and
 * hexDigit. When debug is non-null, a shared static Debug instance receives hex dumps of the
 * fields, labelled from a static string table filled at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

/**
 * Holds one parsed token; only the constructor writes the instance fields, so an instance does not
 * change after construction.
 */
public class CrtToken {

	/*
	 * Fields of the RSA CRT key token, in the order they appear in the token.
	 */

	private byte[] typeTag = new byte[1];
	private byte[] versionField = new byte[1];
	private byte[] lengthField = new byte[2];
	private byte[] flagsField = new byte[4];
	private byte[] algorithmField = new byte[1];
	private byte[] modeField = new byte[1];
	private byte[] nameLengthField = new byte[2];
	private byte[] digestField = new byte[20];
	private byte[] counterField = new byte[4];
	private byte[] keyFormatSecurity = new byte[1];
	private byte[] keyFormat = new byte[1];
	private byte[] hashField = new byte[20];
	private byte[] tokenFlags = new byte[4];
	/**
	 * Decoded values of the two-byte length fields; each one sizes its matching section array and
	 * is set just before that section is copied.
	 */
	private int primePLength, primeQLength, expPLength, expQLength, coefLength, extraLength, modulusLength, publicExponentLength;
	private byte[] primePLenField = new byte[2];
	private byte[] primeQLenField = new byte[2];
	private byte[] expPLenField = new byte[2];
	private byte[] expQLenField = new byte[2];
	private byte[] coefLenField = new byte[2];
	private byte[] modulusLenField = new byte[2];
	private byte[] reservedField = new byte[4];
	private byte[] extraLenField = new byte[2];
	private byte[] checksumField = new byte[4];
	private byte[] ivField = new byte[16];
	private byte[] keyField = new byte[32];
	private byte[] saltField = new byte[8];
	/**
	 * Variable-length sections stay null until the constructor sizes them from their length
	 * fields; a length of zero gives an empty array.
	 */
	private byte[] primeP = null;
	private byte[] primeQ = null;
	private byte[] primeExpP = null;
	private byte[] primeExpQ = null;
	private byte[] crtCoefficient = null;
	private byte[] extra = null;
	private byte[] modulus = null;
	/**
	 * Public section after the modulus: twelve fixed bytes followed by the public exponent.
	 */
	private byte[] marker = new byte[1];
	private byte[] minorVersion = new byte[1];
	private byte[] lengthA = new byte[2];
	private byte[] lengthB = new byte[2];
	private byte[] countField = new byte[2];
	private byte[] publicExponentLenField = new byte[2];
	private byte[] reservedTail = new byte[2];
	private byte[] publicExponent = null;
	/**
	 * Optional trailing fields, read only when the parsed data ends at a different offset than the
	 * token's own length field gives; otherwise they stay zero-filled.
	 */
	private byte[] tagQ = new byte[1];
	private byte[] tagR = new byte[1];
	private byte[] tagS = new byte[2];
	private byte[] tagT = new byte[64];
	/**
	 * Shared by all instances; each debug block runs only when this is non-null.
	 */
	private static Debug debug;
	private static String debugClassName;
	/**
	 * Messages and names looked up by index throughout the class, including the KeyFactory
	 * algorithm and provider names.
	 */
	private static final String[] strings;
	
	static {
		// The string table is built before the Debug instance and class name are read from it; its
		// 77 slots cover every index used elsewhere, up to 76.
		String[] table = new String[77];
		int count = 0;
		String pool = "";
		int poolLength = pool.length();
		int chunkLength = 19;
		int offset = -1;
		int key = 101;
		boolean lastPool = false;
		// The first chunk of a pool has a fixed length; every further chunk
		// is preceded by a char holding its length.
		while (true) {
			if (pool.isEmpty()) break;
			offset++;
			char[] chars = pool.substring(offset, offset + chunkLength).toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
				case 0:  mask = 106; break;
				case 1:  mask = 173; break;
				case 2:  mask = 178; break;
				case 3:  mask = 65;  break;
				case 4:  mask = 71;  break;
				case 5:  mask = 195; break;
				default: mask = 102; break;
				}
				// Each char is XORed with the pool key combined with one of seven masks, chosen by
				// its position modulo 7, so both pools go through the same routine with different
				// keys.
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			table[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset < poolLength) {
				chunkLength = pool.charAt(offset);
				continue;
			}
			// When the first pool is used up, a second pool is processed with its own first-chunk
			// length and key; the flag ends the loop after that pool.
			if (lastPool)
				break;
			pool = "";
			poolLength = pool.length();
			chunkLength = 3;
			offset = -1;
			key = 109;
			lastPool = true;
		}
		strings = table;
		debug = Debug.getInstance(strings[72]);
		debugClassName = strings[67];
	}
	
	/**
	 * Parses data in one pass with a running index; headerData appears only in the debug dump.
	 * Each copy throws IndexOutOfBoundsException if data is shorter than the layout needs, and a
	 * null data array passes the debug block but throws NullPointerException at the first
	 * System.arraycopy.
	 */
	public CrtToken(byte[] data, byte[] headerData) {
		int index = 0;
		
		if (debug != null) {
			HexDumpEncoder hde = new HexDumpEncoder();
			StringBuffer sb = new StringBuffer(strings[23]);
			if (null == data)
				sb.append("");
			else
				sb .append(data.length);
			sb = sb.append(strings[17]);
			if (null == headerData)
				sb.append("");
			else
				sb .append(headerData.length) .append(strings[50]) .append(hde.encodeBuffer(headerData));
			debug.text(8192L, debugClassName, strings[22], new String(sb));
		}
		
		// The fixed header covers 140 bytes: 62 for the leading fields, then 6x2 length fields, 4
		// reserved, 2 extra length, 4 checksum, 16, 32 and 8. The first prime therefore starts at
		// offset 140.
		System.arraycopy(data, index, typeTag, 0, typeTag.length);
		index += typeTag.length;
		System.arraycopy(data, index, versionField, 0, versionField.length);
		index += versionField.length;
		System.arraycopy(data, index, lengthField, 0, lengthField.length);
		index += lengthField.length;
		System.arraycopy(data, index, flagsField, 0, flagsField.length);
		index += flagsField.length;
		System.arraycopy(data, index, algorithmField, 0, algorithmField.length);
		index += algorithmField.length;
		System.arraycopy(data, index, modeField, 0, modeField.length);
		index += modeField.length;
		System.arraycopy(data, index, nameLengthField, 0,
				nameLengthField.length);
		index += nameLengthField.length;
		System.arraycopy(data, index, digestField, 0, digestField.length);
		index += digestField.length;
		System.arraycopy(data, index, counterField, 0, counterField.length);
		index += counterField.length;
		System.arraycopy(data, index, keyFormatSecurity, 0,
				keyFormatSecurity.length);
		index += keyFormatSecurity.length;
		System.arraycopy(data, index, keyFormat, 0,
				keyFormat.length);
		index += keyFormat.length;
		System.arraycopy(data, index, hashField, 0, hashField.length);
		index += hashField.length;
		System.arraycopy(data, index, tokenFlags, 0, tokenFlags.length);
		index += tokenFlags.length;
		// The six length fields are stored in the order p, q, exponent p, exponent q, coefficient,
		// modulus, but the modulus bytes come last, after the extra section.
		System.arraycopy(data, index, primePLenField, 0, primePLenField.length);
		index += primePLenField.length;
		System.arraycopy(data, index, primeQLenField, 0, primeQLenField.length);
		index += primeQLenField.length;
		System.arraycopy(data, index, expPLenField, 0, expPLenField.length);
		index += expPLenField.length;
		System.arraycopy(data, index, expQLenField, 0, expQLenField.length);
		index += expQLenField.length;
		System.arraycopy(data, index, coefLenField, 0, coefLenField.length);
		index += coefLenField.length;
		System.arraycopy(data, index, modulusLenField, 0,
				modulusLenField.length);
		index += modulusLenField.length;
		System.arraycopy(data, index, reservedField, 0, reservedField.length);
		index += reservedField.length;
		System.arraycopy(data, index, extraLenField, 0, extraLenField.length);
		index += extraLenField.length;
		System.arraycopy(data, index, checksumField, 0, checksumField.length);
		index += checksumField.length;
		System.arraycopy(data, index, ivField, 0, ivField.length);
		index += ivField.length;
		System.arraycopy(data, index, keyField, 0, keyField.length);
		index += keyField.length;
		System.arraycopy(data, index, saltField, 0, saltField.length);
		index += saltField.length;
		// Each section is sized from its length field and copied right after the previous one. For
		// example, primePLenField {0x00, 0x80} gives 128, so primeP takes bytes 140 to 267.
		primePLength = parseLength(primePLenField);
		primeP = new byte[primePLength];
		System.arraycopy(data, index, primeP, 0, primeP.length);
		index += primeP.length;
		primeQLength = parseLength(primeQLenField);
		primeQ = new byte[primeQLength];
		System.arraycopy(data, index, primeQ, 0, primeQ.length);
		index += primeQ.length;
		expPLength = parseLength(expPLenField);
		primeExpP = new byte[expPLength];
		System.arraycopy(data, index, primeExpP, 0, primeExpP.length);
		index += primeExpP.length;
		expQLength = parseLength(expQLenField);
		primeExpQ = new byte[expQLength];
		System.arraycopy(data, index, primeExpQ, 0, primeExpQ.length);
		index += primeExpQ.length;
		coefLength = parseLength(coefLenField);
		crtCoefficient = new byte[coefLength];
		System.arraycopy(data, index, crtCoefficient, 0,
				crtCoefficient.length);
		index += crtCoefficient.length;
		// The extra section is kept for logging but is not used to build the key.
		extraLength = parseLength(extraLenField);
		extra = new byte[extraLength];
		System.arraycopy(data, index, extra, 0, extraLength);
		index += extra.length;
		modulusLength = parseLength(modulusLenField);
		modulus = new byte[modulusLength];
		System.arraycopy(data, index, modulus, 0, modulus.length);
		index += modulus.length;
		// Logs the offset reached after the private sections, before the public section is read.
		if (debug != null) {
			StringBuffer sb = new StringBuffer(strings[43]).append(index);
			debug.text(8192L, debugClassName, strings[22], new String(sb));
			logFields();
		}
		// Of the twelve fixed public bytes, only the exponent length is used, to size the
		// following read.
		System.arraycopy(data, index, marker, 0, marker.length);
		index += marker.length;
		System.arraycopy(data, index, minorVersion, 0, minorVersion.length);
		index += minorVersion.length;
		System.arraycopy(data, index, lengthA, 0, lengthA.length);
		index += lengthA.length;
		System.arraycopy(data, index, lengthB, 0, lengthB.length);
		index += lengthB.length;
		System.arraycopy(data, index, publicExponentLenField, 0, publicExponentLenField.length);
		index += publicExponentLenField.length;
		System.arraycopy(data, index, countField, 0, countField.length);
		index += countField.length;
		System.arraycopy(data, index, reservedTail, 0, reservedTail.length);
		index += reservedTail.length;
		publicExponentLength = parseLength(publicExponentLenField);
		publicExponent = new byte[publicExponentLength];
		System.arraycopy(data, index, publicExponent, 0,
				publicExponent.length);
		index += publicExponentLength;
		if (debug != null)
			logMoreFields();
		if (debug != null) {
			StringBuffer sb = new StringBuffer(strings[43]).append(index);
			debug.text(8192L, debugClassName, strings[22], new String(sb));
		}
		// The token's own length field marks where it should end. If the running index differs,
		// the bytes after the exponent are read as trailing tags; for example, a length field of
		// 600 with the index at 598 takes this branch.
		if (index != parseLength(lengthField)) {
			if (debug != null) {
				StringBuffer sb = new StringBuffer(strings[10]);
				debug.text(8192L, debugClassName, strings[22], new String(sb));
			}
			// tagQ is always copied in this branch, so at least one byte must remain. Each later
			// tag is read only while the index has not reached the end of data, and tagT needs 64
			// bytes if it is reached.
			System.arraycopy(data, index, tagQ, 0, tagQ.length);
			index += tagQ.length;
			if (index != data.length) {
				System.arraycopy(data, index, tagR, 0, tagR.length);
				index += tagR.length;
			}
			if (index != data.length) {
				System.arraycopy(data, index, tagS, 0, tagS.length);
				index += tagS.length;
			}
			if (index != data.length) {
				System.arraycopy(data, index, tagT, 0, tagT.length);
				index += tagT.length;
			}
			if (debug != null)
				logTailFields();
		}
	}

	/**
	 * Check typeTag equals to the input
	 */
	private boolean matchesTag(byte[] token) {
		// Wraps the single tag byte so that Arrays.equals compares both length and content; an
		// input of any other length never matches.
		byte[] buf = new byte[1];
		buf[0] = typeTag[0];
		return Arrays.equals(token, buf);
	}

	/**
	 * Get Key format security from the key token.
	 * 
	 * @return key token's key format security field
	 */
	public byte getKeyFormatSecurityFromToken() {
		// Returned as a signed byte, so 0x40 reads as 64 while values from 0x80 up are negative.
		return keyFormatSecurity[0];
	}

	/**
	 * Get modulus from the key token.
	 * 
	 * @return the modulus
	 */
	private BigInteger getModulus() {
		// Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading 0x80 byte
		// stays positive; an empty array gives zero.
		BigInteger modulusBI = new BigInteger(1, modulus);
		if (debug != null) {
			StringBuffer sb = new StringBuffer(strings[44]).append(
					toHex(modulus));
			debug.text(8192L, debugClassName, strings[22], new String(sb));
		}
		return modulusBI;
	}

	/**
	 * Get PrimeExponentP from the key token.
	 * 
	 * @return PrimeExponentP
	 */
	private BigInteger getPrimeExponentP() {
		return new BigInteger(1, primeExpP);
	}

	/**
	 * Get PrimeExponentQ from the key token.
	 * 
	 * @return PrimeExponentQ
	 */
	private BigInteger getPrimeExponentQ() {
		return new BigInteger(1, primeExpQ);
	}

	/**
	 * Get CrtCoefficient from the key token.
	 * 
	 * @return CrtCoefficient
	 */
	private BigInteger getCrtCoefficient() {
		return new BigInteger(1, crtCoefficient);
	}

	/**
	 * Get PrimeP from the key token
	 * 
	 * @return primeP
	 */
	private BigInteger getPrimeP() {
		return new BigInteger(1, primeP);
	}

	/**
	 * Get PrimeQ from the key token
	 * 
	 * @return primeQ
	 */
	private BigInteger getPrimeQ() {
		return new BigInteger(1, primeQ);
	}

	/**
	 * Get public exponent from the key token.
	 * 
	 * @return the public exponent
	 */
	public BigInteger getPublicExponentFromToken() {
		return new BigInteger(1, publicExponent);
	}

	/**
	 * To generate a RSA CRT private key from the key token.
	 * 
	 * @return a RSA private CRT key, or null if the key format security
	 *         field is not 0x40
	 * 
	 * @exception IOException
	 *                if the token type tag is not recognized.
	 * @exception ProviderException
	 *                if the key cannot be generated.
	 */
	public PrivateKey generatePrivateCrtkey() throws Exception {
		// All components are converted before the format check, so getModulus logs the modulus
		// even when null is returned.
		BigInteger primeP = getPrimeP();
		BigInteger primeQ = getPrimeQ();
		BigInteger modulus = getModulus();
		BigInteger publicExponent = getPublicExponentFromToken();
		BigInteger primeExponentP = getPrimeExponentP();
		BigInteger primeExponentQ = getPrimeExponentQ();
		BigInteger crtCoefficient = getCrtCoefficient();
		
		PrivateKey privKey = null;
		
		byte formatSecurity = getKeyFormatSecurityFromToken();
		try{
			// Only a key format security byte of 0x40 produces a key; any other value returns null
			// before the tag is checked.
			if (formatSecurity == 0x40) { 
			} else { 
				return null;
			}
			
			// The private exponent given to the spec is the constant one, alongside the token's
			// CRT values.
			BigInteger privateExponent = BigInteger.ONE;

			byte[] typeByte = new byte[1];
			typeByte[0] = 0x1E;
			// The type tag must be the single byte 0x1E; otherwise an IOException is thrown and
			// passes through the outer catch unchanged.
			if (!this.matchesTag(typeByte))
				throw new IOException(strings[29]);

			try {
				// debug dump the public components of key prior to generation.
				if (debug != null) {
					StringBuffer sb = new StringBuffer(strings[76])
							.append(privateExponent.toString())
							.append("\n")
							.append(strings[16])
							.append(publicExponent.toString())
							.append("\n")
							.append(strings[55])
							.append(modulus.toString())
							.append("\n");

					debug.text(8192L, debugClassName, strings[1], new String(sb));
				}

				RSAPrivateCrtKeySpec privateCrtKeySpec = new RSAPrivateCrtKeySpec(
						modulus, publicExponent, privateExponent, primeP,
						primeQ, primeExponentP, primeExponentQ, crtCoefficient);

				// Any failure from the factory lookup or key generation is rethrown as a
				// ProviderException that carries only the original message.
				KeyFactory kf = KeyFactory.getInstance(strings[75],
						strings[64]);
				privKey = kf.generatePrivate(privateCrtKeySpec);
			} catch (Exception e) { 
				throw new ProviderException(e.getMessage());
			}
		} catch (Exception e) {
			// wrapException returns its argument, so the IOException and the ProviderException
			// both reach the caller as they are.
			throw wrapException(e);
		}
		return privKey;
	}

	/**
	 * Parse a length field and return the integer value.
	 */
	private int parseLength(byte[] b) {
		// Reads a field as unsigned big-endian: toHex gives the digits and trim removes leading
		// and trailing whitespace before base-16 parsing. For example, {0x01, 0x00} gives digits
		// 01 and 00, which parse to 0x0100 = 256.
		return Integer.parseInt(toHex(b).trim(), 16);
	}

	/**
	 * Convert byte array to uppercase hex string, with a separator every
	 * 4 bytes and a line break every 32 bytes.
	 */
	private static String toHex(byte[] b) {
		// A separator from the table goes before each group of four bytes, and a newline before
		// every 32nd byte after the first, so a 2-byte field gets one separator and four hex
		// digits.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {

			if ((i % 32 == 0) && (i > 0))
				sb.append("\n");
			if ((i % 4) == 0) {
				sb.append(strings[57]);
			}
			sb.append(hexDigit(b[i]));
		}
		return new String(sb);
	}

	/**
	 * Convert the low byte of the input to two uppercase hex digits.
	 */
	private static String hexDigit(int i) {
		// The unsigned shift and the masks keep only the low byte, so byte -1, promoted to int
		// 0xFFFFFFFF, gives FF, and 0x0A gives 0A.
		final char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char charArray[] = new char[2];
		charArray[0] = hexDigits[(i >>> 4) & 0x0F];
		charArray[1] = hexDigits[i & 0x0F];
		return new String(charArray);
	}

	/**
	 * Dumps every header field and the private sections in one message; called only when debug is
	 * non-null, after the modulus is read and before the public section.
	 */
	private void logFields() {
		StringBuffer sb = new StringBuffer(strings[39]).append(
				toHex(typeTag)).append(strings[31]).append(toHex(versionField))
				.append(strings[68]).append(toHex(lengthField)).append(strings[9])
				.append(toHex(flagsField)).append(strings[74])
				.append(toHex(algorithmField)).append(strings[70])
				.append(toHex(modeField)).append(strings[69])
				.append(toHex(nameLengthField)).append(strings[5])
				.append(toHex(digestField)).append(strings[46])
				.append(toHex(counterField)).append(strings[12])
				.append(toHex(keyFormatSecurity)).append(strings[59])
				.append(toHex(keyFormat)).append(strings[56])
				.append(toHex(hashField)).append(strings[33])
				.append(toHex(tokenFlags)).append(strings[45])
				.append(toHex(primePLenField)).append(strings[25])
				.append(toHex(primeQLenField)).append(strings[52])
				.append(toHex(expPLenField)).append(strings[19])
				.append(toHex(expQLenField)).append(strings[34])
				.append(toHex(coefLenField)).append(strings[73])
				.append(toHex(modulusLenField)).append(strings[3])
				.append(toHex(reservedField)).append(strings[42])
				.append(toHex(extraLenField)).append(strings[61])
				.append(toHex(checksumField)).append(strings[66])
				.append(toHex(ivField)).append(strings[11])
				.append(toHex(keyField)).append(strings[36])
				.append(toHex(saltField)).append(strings[63]).append(primePLength)
				.append(strings[65]).append(primeQLength)
				.append(strings[20]).append(expPLength)
				.append(strings[4]).append(expQLength)
				.append(strings[18]).append(coefLength)
				.append(strings[6]).append(extraLength).append(strings[49])
				.append(toHex(extra)).append(strings[15]).append(modulusLength).append(strings[24])
				.append(toHex(modulus));
		debug.text(8192L, debugClassName, strings[38], new String(sb));
	}

	/**
	 * Dumps the public section after the exponent is read; countField is shown as a parsed number
	 * rather than as hex.
	 */
	private void logMoreFields() {
		StringBuffer sb = new StringBuffer(strings[13])
				.append(toHex(marker)).append(strings[7])
				.append(toHex(minorVersion)).append(strings[32])
				.append(toHex(lengthA)).append(strings[40])
				.append(toHex(lengthB)).append(strings[26])
				.append(parseLength(publicExponentLenField)).append(strings[71])
				.append(parseLength(countField)).append(strings[62])
				.append(publicExponentLength).append(strings[53])
				.append(toHex(publicExponent));
		debug.text(8192L, debugClassName, strings[27], new String(sb));
	}

	/**
	 * Logs four messages that grow step by step, each repeating the earlier tags; any tag the
	 * constructor did not reach shows as zero bytes.
	 */
	private void logTailFields() {
		StringBuffer sb = new StringBuffer(strings[8])
				.append(toHex(tagQ));
		String s = new String(sb);
		debug.text(8192L, debugClassName, strings[14], s);
		sb .append(strings[35]) .append(toHex(tagR));
		s = new String(sb);
		debug.text(8192L, debugClassName, strings[14], s);
		sb .append(strings[37]) .append(toHex(tagS));
		s = new String(sb);
		debug.text(8192L, debugClassName, strings[14], s);
		sb .append(strings[60]) .append(toHex(tagT));
		s = new String(sb);
		debug.text(8192L, debugClassName, strings[14], s);
	}

	/**
	 * Returns the exception unchanged, so callers see its original type.
	 */
	private static Exception wrapException(Exception e) {return e;}
}
