/*
 * Signs and verifies RSA, DSA and ECDSA signatures by passing keys, data and signatures to the
 * HIKM service calls CSNDDSGJ and CSNDDSVJ. The package-private sign and verify methods do the
 * algorithm-specific encoding: for RSA they can wrap a digest in a DER DigestInfo, for DSA they
 * convert between a DER SEQUENCE of two INTEGERs and a 40-byte r||s block, and for ECDSA they pass
 * data straight through. They then delegate to signRaw or verifyRaw, which build the rule array,
 * copy inputs into fresh buffers, make the call and map its return and reason codes to a result or
 * an exception. Both raw methods write the call's in/out values into instance fields, so each call
 * overwrites what the previous call on the same object left there.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SignatureException;

final class Crypto
{
	/**
	 * Chooses the rule array passed to the service call and, in sign and verify, the branch that
	 * encodes or decodes the signature.
	 */
	enum Algorithm { RSA, DSA, ECDSA }

	/**
	 * These hikmNativeInteger holders are passed to every service call and read back through
	 * getValue afterwards, so they carry the outcome of whichever call ran last on this instance.
	 */
	private hikmNativeInteger returnCode = new hikmNativeInteger(0);
	private hikmNativeInteger reasonCode = new hikmNativeInteger(0);
	/**
	 * Exit data buffer handed to each call; its contents are only read for the hex dumps in the
	 * debug output.
	 */
	private byte exitData[] = new byte[4];
	private hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
	private hikmNativeInteger signatureBitLength = new hikmNativeInteger(0);
	/**
	 * Reassigned at the start of every signRaw and verifyRaw call: verifyRaw copies the caller's
	 * signature into it, while signRaw allocates an empty buffer of maxSignatureLength for the
	 * call to fill.
	 */
	private hikmNativeInteger signatureFieldLength;
	private byte[] signatureField;
	private boolean longBuffers = false;
	/**
	 * Capacity in bytes of the buffer signRaw offers for the signature: 256 bytes is 2048 bits,
	 * and 512 bytes (4096 bits) when the constructor finds longBuffers support.
	 */
	private int maxSignatureLength = 256;
	/**
	 * Upper bound in bytes on the digest that RSA DigestInfo wrapping copies from the caller's
	 * data; any longer input is truncated to this length.
	 */
	private final int MAX_DIGEST_LENGTH = 64;

	private static Debug debug = null;
	private static String className = null;
	/**
	 * Created only when debug is non-null, and every encodeBuffer call sits inside a debug != null
	 * check, so it is never dereferenced while null.
	 */
	private	static HexDumpEncoder encoder = null;
	private static final String[] decodedStrings;

	static {
		// The string table is stored as two blocks of length-prefixed chunks,
		// each chunk XOR-masked with a key specific to its block.
		String[] strings = new String[66];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		// The first chunk in a block has no length prefix and uses this length; each later chunk's
		// length is read from the single character that precedes it.
		int chunkLength = 13;
		int key = 205;
		boolean lastBlock = false;
		// Starting at -1 means the pos++ below lands on index 0 for the first chunk, and on later
		// passes it steps over the length character.
		int pos = -1;
		while (true) {
			if (encoded.isEmpty()) break;
			pos++;
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int mask;
				// Each character is XORed with the block key combined with a mask chosen by its
				// position modulo 7, so the masks repeat every seven characters within a chunk.
				switch (j % 7) {
					case 0:
						mask = 238;
						break;
					case 1:
						mask = 15;
						break;
					case 2:
						mask = 61;
						break;
					case 3:
						mask = 161;
						break;
					case 4:
						mask = 241;
						break;
					case 5:
						mask = 61;
						break;
					default:
						mask = 187;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			// Decoded entries fill the table in order, so an entry's index is its chunk's
			// position, counting first-block chunks before second-block chunks.
			strings[count++] = new String(chars).intern();
			pos += chunkLength;
			// Example: a first chunk of 13 characters occupies indices 0 to 12, pos becomes 13,
			// and the character at 13 gives the next chunk's length; the pos++ above then moves
			// the read to index 14.
			if (pos < encodedLength) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			// Reached when the current block has no characters left; after the second block,
			// decoding ends.
			if (lastBlock)
				break;
			encoded = "";
			encodedLength = encoded.length();
			// The second block restarts at position -1 with its own first-chunk length and key.
			chunkLength = 7;
			key = 27;
			pos = -1;
			lastBlock = true;
		}
		decodedStrings = strings;

		// These lookups index into the table, so they must run only after the loop has filled it.
		debug = Debug.getInstance(decodedStrings[21]);
		className = decodedStrings[30];
		encoder = (debug != null ? new HexDumpEncoder() : null);
	}

	public Crypto()
	{
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[2]);
		// Turns on the larger 512-byte signature buffer only when HardwareCapabilities reports the
		// feature; otherwise the 256-byte default from the field initializer stays.
		longBuffers = HardwareCapabilities.getIs4096RNGLSupported();
		if (true == longBuffers)
			maxSignatureLength = 512;

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[2], HardwareCapabilities.getICSFlevel() + decodedStrings[34] + longBuffers);
		}

	}
	
	/**
	 * Copies the data and signature ranges into new arrays, calls CSNDDSVJ, and reports the
	 * result: true for return code 0, false for the specific no-match codes, and an exception for
	 * any other nonzero code. Ranges that run past either array make the System.arraycopy calls
	 * throw before the service is called.
	 */
	private boolean verifyRaw(byte[] key, byte[] aData, int dataOffset, int dataLength, byte[] signature, int offset, int length, Algorithm algorithm)
	{
		if (debug != null) {
			Object[] aobj = { key, aData,  new Integer(dataOffset), new Integer(dataLength), signature, new Integer(offset), new Integer(length), algorithm };
			debug.entry(8192L, className, decodedStrings[8], aobj);
		}

		if (debug != null) {
			debug.text(8192L, className, decodedStrings[8], decodedStrings[65] + key.length);

			debug.text(8192L,
					   className, 
					   decodedStrings[8], 
					   decodedStrings[16] + encoder.encodeBuffer(key));
		}
		HIKM csndmgr = new HIKM();

		hikmNativeInteger publicKeyLength = new hikmNativeInteger(key.length);
		hikmNativeInteger hashLength = new hikmNativeInteger(dataLength);
		// The hash buffer is exactly dataLength bytes, and the same value is passed as hashLength,
		// so the call sees only the requested slice of aData.
		byte[] buffer = new byte[dataLength];
		System.arraycopy(aData, dataOffset, buffer, 0, hashLength.getValue());
		hikmNativeInteger ruleArrayCount;
		byte ruleArray[];
		
		// DSA sends no rule-array entry (count 0); RSA and ECDSA each send one entry, taken from
		// the string table and encoded with the charset named at index 29.
		if (algorithm == Algorithm.DSA) {
			if (debug != null)
				debug.text(8192L, className, decodedStrings[8], decodedStrings[10]);
			ruleArrayCount = new hikmNativeInteger(0);
			ruleArray = new byte[0];
		} else if (algorithm == Algorithm.RSA) {
			if (debug != null)
				debug.text(8192L, className, decodedStrings[8], decodedStrings[56]);
			ruleArrayCount = new hikmNativeInteger(1);
			try {
				ruleArray = decodedStrings[24].getBytes(decodedStrings[29]);
			} catch (UnsupportedEncodingException usee) {
				if (debug != null)
					debug.exception(8192L, className, decodedStrings[8], usee);
				throw new InternalError(decodedStrings[1]);
			}
		} else {
			if (debug != null)
				debug.text(8192L, className, decodedStrings[8], decodedStrings[41]);
			ruleArrayCount = new hikmNativeInteger(1);
			try {
				ruleArray = decodedStrings[33].getBytes(decodedStrings[29]);
			} catch (UnsupportedEncodingException usee) {
				InternalError ie = new InternalError(decodedStrings[1]);
				if (debug != null) {
					debug.exception(8192L, className, decodedStrings[8], usee);
					debug.exception(8192L, className, decodedStrings[8], ie);
					debug.exit(8192L, className, decodedStrings[8]);
				}
				throw ie;
			}
		}

		// The signature length passed to the service equals the length argument, and
		// signatureField holds exactly that many bytes copied from signature at offset.
		signatureFieldLength = new hikmNativeInteger(length);
		signatureField = new byte[signatureFieldLength.getValue()];
		System.arraycopy(signature, offset, signatureField, 0, signatureFieldLength.getValue());

		if (null != debug) {
			String exitDataDump = '\n' + encoder.encodeBuffer(exitData);
			String ruleArrayDump = '\n' + encoder.encodeBuffer(ruleArray);
			String keyDump = '\n' + encoder.encodeBuffer(key);
			String signatureDump = '\n' + encoder.encodeBuffer(signatureField);
			StringBuilder debugInfo = new StringBuilder(1024);
			debugInfo.append(decodedStrings[48])
				.append(returnCode.getValue())
				.append(decodedStrings[4])
				.append(reasonCode.getValue())
				.append(decodedStrings[60])
				.append(exitDataLength.getValue())
				.append(decodedStrings[15])
				.append(exitDataDump)
				.append(decodedStrings[42])
				.append(ruleArrayCount.getValue())
				.append(decodedStrings[35])
				.append(ruleArrayDump)
				.append(decodedStrings[40])
				.append(publicKeyLength.getValue())
				.append(decodedStrings[51])
				.append(keyDump)
				.append(decodedStrings[61])
				.append(hashLength.getValue())
				.append(decodedStrings[47])
				.append(decodedStrings[63])
				.append(decodedStrings[26])
				.append(signatureFieldLength.getValue())
				.append(decodedStrings[3])
				.append(signatureDump)
				.append('\n');
			debug.text(Debug.TYPE_FINEST, className, decodedStrings[8], debugInfo.toString());
		}

		// Only IllegalArgumentException from the call is caught and rethrown as an unchecked
		// RuntimeException; any status the call reports comes back through returnCode and
		// reasonCode instead.
		try {
			csndmgr.CSNDDSVJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, publicKeyLength, key, hashLength, buffer, signatureFieldLength, signatureField);
		} catch (IllegalArgumentException iae) {
			if (debug != null)
				debug.exception(8192L, className, decodedStrings[8], iae);
			throw new RuntimeException(decodedStrings[44] + iae);
		}

		if (debug != null)
			debug.text(Debug.TYPE_FINE, className, decodedStrings[8], decodedStrings[38] + returnCode.getValue() + decodedStrings[32] + reasonCode.getValue());

		if (null != debug) {
			String exitDataDump = '\n' + encoder.encodeBuffer(exitData);
			StringBuilder debugInfo = new StringBuilder(1024);
			debugInfo.append(decodedStrings[5])
				.append(returnCode.getValue())
				.append(decodedStrings[4])
				.append(reasonCode.getValue())
				.append(decodedStrings[60])
				.append(exitDataLength.getValue())
				.append(decodedStrings[15])
				.append(exitDataDump)
				.append('\n');
			debug.text(Debug.TYPE_FINEST, className, decodedStrings[8], debugInfo.toString());
		}

		// Return code 4 with these reason codes means the signature did not verify.
		if ((returnCode.getValue() == 4) &&
		    ((reasonCode.getValue() == 11000) ||
		     (reasonCode.getValue() == 429))) {
			if (debug != null) {
				debug.exit(8192L, className, decodedStrings[27], false);
			}
			return false;
		}
		// Any nonzero return code that is not one of the no-match combinations above becomes a
		// JCECCARuntimeException that carries both codes.
		if (returnCode.getValue() != 0) {
			if (debug != null) {
				debug.text(8192L,
						className,
						decodedStrings[8],
						decodedStrings[50] + returnCode.getValue() + decodedStrings[0] + reasonCode.getValue());
			}
			throw new JCECCARuntimeException(1, decodedStrings[54], decodedStrings[22] + returnCode.getValue() + decodedStrings[25] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
		}
		if (debug != null) {
			debug.exit(8192L, className, decodedStrings[55], new Boolean(true));
		}
		return true;
	}
	
	/**
	 * Calls CSNDDSGJ with copies of the key and data and returns a new array trimmed to the
	 * signature length the call leaves in signatureFieldLength. A nonzero return code throws
	 * JCECCARuntimeException. The key is also copied here, unlike in verifyRaw.
	 */
	private byte[] signRaw(byte[] key, byte[] aData, int dataOffset, int dataLength, Algorithm algorithm)
	{
		if (debug != null) {
			Object[] aobj = { key, aData,  new Integer(dataOffset), new Integer(dataLength), algorithm };
			debug.entry(8192L, className, decodedStrings[45], aobj);
		}

		if (debug != null)
			debug.text(8192L, className, decodedStrings[45], decodedStrings[65] + key.length);
		HIKM csndmgr = new HIKM();

		hikmNativeInteger privateKeyLength = new hikmNativeInteger(key.length);
		hikmNativeInteger hashLength = new hikmNativeInteger(dataLength);
		byte[] buffer = new byte[dataLength];
		// clearKey is a full-length copy of key, so the array passed to the call is separate from
		// the caller's key array.
		byte[] clearKey = new byte[privateKeyLength.getValue()];
		System.arraycopy(key, 0, clearKey, 0, privateKeyLength.getValue());
		System.arraycopy(aData, dataOffset, buffer, 0, hashLength.getValue());
		hikmNativeInteger ruleArrayCount;
		byte ruleArray[];
		
		if (algorithm == Algorithm.DSA) {
			ruleArrayCount = new hikmNativeInteger(0);
			ruleArray = new byte[0];
		} else if (algorithm == Algorithm.RSA) {
			ruleArrayCount = new hikmNativeInteger(1);
			try {
				ruleArray = decodedStrings[24].getBytes(decodedStrings[29]);
			} catch (UnsupportedEncodingException usee) {
				if (debug != null)
					debug.exception(8192L, className, decodedStrings[45], usee);
				throw new InternalError(decodedStrings[1]);
			}
		} else {
			ruleArrayCount = new hikmNativeInteger(1);
			try {
				ruleArray = decodedStrings[33].getBytes(decodedStrings[29]);
			} catch (UnsupportedEncodingException usee) {
				InternalError ie = new InternalError(decodedStrings[1]);
				if (debug != null) {
					debug.exception(8192L, className, decodedStrings[45], usee);
					debug.exception(8192L, className, decodedStrings[45], ie);
					debug.exit(8192L, className, decodedStrings[45]);
				}
				throw ie;
			}
		}

		if (debug != null)
			debug.text(8192L, className, decodedStrings[45], decodedStrings[11]);

		// Offers the largest buffer this instance allows; the call is given this capacity in
		// signatureFieldLength and signatureField.
		signatureFieldLength = new hikmNativeInteger(maxSignatureLength);
		signatureField = new byte[maxSignatureLength];
		
		if (null != debug) {
			String exitDataDump = '\n' + encoder.encodeBuffer(exitData);
			String ruleArrayDump = '\n' + encoder.encodeBuffer(ruleArray);
			StringBuilder debugInfo = new StringBuilder(1024);
			debugInfo.append(decodedStrings[31])
				.append(returnCode.getValue())
				.append(decodedStrings[4])
				.append(reasonCode.getValue())
				.append(decodedStrings[60])
				.append(exitDataLength.getValue())
				.append(decodedStrings[15])
				.append(exitDataDump)
				.append(decodedStrings[42])
				.append(ruleArrayCount.getValue())
				.append(decodedStrings[35])
				.append(ruleArrayDump)
				.append(decodedStrings[40])
				.append(privateKeyLength.getValue())
				.append(decodedStrings[61])
				.append(hashLength.getValue())
				.append(decodedStrings[47])
				.append(decodedStrings[63])
				.append(decodedStrings[7])
				.append(signatureFieldLength.getValue())
				.append('\n');
			debug.text(Debug.TYPE_FINEST, className, decodedStrings[45], debugInfo.toString());
		}

		try {
			csndmgr.CSNDDSGJ(returnCode, reasonCode, exitDataLength, exitData, ruleArrayCount, ruleArray, privateKeyLength, clearKey, hashLength, buffer, signatureFieldLength, signatureBitLength, signatureField);
		} catch (IllegalArgumentException iae) {
			if (debug != null)
				debug.exception(8192L, className, decodedStrings[45], iae);
			throw new RuntimeException(decodedStrings[13] + iae);
		}

		if (debug != null)
			debug.text(Debug.TYPE_FINE, className, decodedStrings[45], decodedStrings[23] + returnCode.getValue() + decodedStrings[32] + reasonCode.getValue());
		if (null != debug) {
			String exitDataDump = '\n' + encoder.encodeBuffer(exitData);
			String signatureDump = '\n' + encoder.encodeBuffer(signatureField);
			StringBuilder debugInfo = new StringBuilder(1024);
			debugInfo.append(decodedStrings[52])
				.append(returnCode.getValue())
				.append(decodedStrings[4])
				.append(reasonCode.getValue())
				.append(decodedStrings[60])
				.append(exitDataLength.getValue())
				.append(decodedStrings[15])
				.append(exitDataDump)
				.append(decodedStrings[7])
				.append(signatureFieldLength.getValue())
				.append(decodedStrings[17])
				.append(signatureBitLength.getValue())
				.append(decodedStrings[3])
				.append(signatureDump)
				.append('\n');
			debug.text(Debug.TYPE_FINEST, className, decodedStrings[45], debugInfo.toString());
		}

		// Unlike verifyRaw, every nonzero return code is an error here; no return code is treated
		// as a normal outcome.
		if (returnCode.getValue() != 0) {
			if (debug != null) {
				debug.text(8192L,
						className,
						decodedStrings[45],
						decodedStrings[19] + returnCode.getValue() + decodedStrings[0] + reasonCode.getValue());
			}
			throw new JCECCARuntimeException(1, decodedStrings[36], decodedStrings[6] + returnCode.getValue() + decodedStrings[25] + reasonCode.getValue(), returnCode.getValue(), reasonCode.getValue());
		}
		if (debug != null) {
			debug.text(8192L, className, decodedStrings[45], decodedStrings[62] + signatureFieldLength.getValue());
			debug.text(8192L, className, decodedStrings[45], decodedStrings[12] + signatureField);
		}
		// Example: with a 512-byte buffer and 256 left in signatureFieldLength, only the first 256
		// bytes are copied out, so the caller does not receive unused buffer space.
		byte signature[] = new byte[signatureFieldLength.getValue()];
		System.arraycopy(signatureField, 0, signature, 0, signature.length);

		if (debug != null)
			debug.exit(8192L, className, decodedStrings[45], signature);
		return signature;
	}

	/**
	 * Produces a signature in the form each algorithm needs: for DSA, a DER SEQUENCE of two
	 * INTEGERs built from the raw 40-byte output; for RSA, a raw signature over either the data or
	 * a DigestInfo wrapping it; for ECDSA, signRaw's output unchanged. Encoding failures raise
	 * SignatureException; service errors surface as JCECCARuntimeException from signRaw.
	 */
	byte[] sign(byte[] key, byte[] aData, int dataOffset, int dataLength, Algorithm algorithm, boolean prependDigestInfo, String digestInfoString)
		throws SignatureException
	{
		if (debug != null) {
			Object[] aobj = { key, aData,  new Integer(dataOffset), new Integer(dataLength), algorithm, prependDigestInfo, digestInfoString };
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[49], aobj);
		}

		// The MAX_DIGEST_LENGTH cap applies only when prependDigestInfo is set. For example,
		// dataLength 80 gives byteCount 64, and only the RSA branch reads byteCount.
		int byteCount = dataLength;
		if (prependDigestInfo){
			if (dataLength > MAX_DIGEST_LENGTH) {
				byteCount = MAX_DIGEST_LENGTH;
				if (debug != null)
					debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[49], decodedStrings[39] + dataLength + decodedStrings[59] + MAX_DIGEST_LENGTH);
			}
		}

		if (algorithm == Algorithm.DSA) {
			byte component[] = new byte[20];

			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[49], decodedStrings[20]);

			// DSA passes the caller's data through unwrapped; the raw result must hold at least 40
			// bytes, otherwise the copies below throw.
			byte binarySignature[] = signRaw(key, aData, dataOffset, dataLength, algorithm);

			try {
				DerOutputStream out = new DerOutputStream(100);
				// Bytes 0 to 19 become r and bytes 20 to 39 become s. BigInteger with signum 1
				// reads each as unsigned, so a leading byte of 0x80 or above does not make it
				// negative.
				System.arraycopy(binarySignature, 0, component, 0, component.length);
				out.putInteger(new BigInteger(1, component));
				System.arraycopy(binarySignature, 20, component, 0, component.length);
				out.putInteger(new BigInteger(1, component));
				// Wraps the two INTEGERs in a SEQUENCE tag, giving the SEQUENCE { r, s } form that
				// verify parses with getSequence(2).
				DerValue der = new DerValue(DerValue.tag_SequenceOf, out.toByteArray());

				if (debug != null)
					debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[43], der.toByteArray());

				return der.toByteArray();
			} catch (IOException e) {
				if (debug != null)
					debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[49], e);

				throw new SignatureException(decodedStrings[46]);
			}
		} else if (algorithm == Algorithm.RSA) {
			int msgLength = 0;
			byte[] msgBuffer = null;
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[49], decodedStrings[9]);
			// DigestInfo is SEQUENCE { AlgorithmIdentifier looked up by digestInfoString, OCTET
			// STRING of the first byteCount data bytes }. An unknown algorithm name, or any other
			// exception here, becomes a SignatureException.
			if (prependDigestInfo) {
				byte[] digest = new byte[byteCount]; // digest to wrap in a DigestInfo sequence
				System.arraycopy(aData, dataOffset, digest, 0, digest.length);
				try {
					AlgorithmId algid = AlgorithmId.get(digestInfoString);
					DerOutputStream out = new DerOutputStream();
					algid.encode(out);
					DerValue[] value = new DerValue[2];
					value[0] = new DerValue(out.toByteArray());
					value[1] = new DerValue(DerValue.tag_OctetString, digest);
					DerOutputStream out2 = new DerOutputStream();
					out2.putSequence(value);
					msgBuffer = out2.toByteArray();
					msgLength = msgBuffer.length;
				} catch (Exception e) {
					if (debug != null)
						debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[49], e);

					throw new SignatureException(decodedStrings[46]);
				}
			} else {
				// Without wrapping, the whole data range is copied, so signRaw is always called
				// with offset 0 and the new buffer's length.
				msgLength = dataLength;
				msgBuffer = new byte[msgLength];
				System.arraycopy(aData,dataOffset, msgBuffer, 0, msgLength);
			}
			
			byte[] signature = signRaw(key, msgBuffer, 0, msgLength, algorithm);
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[14], signature);
			}
			return signature;
		} else {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[49], decodedStrings[58]);
			byte signature[] = signRaw(key, aData, dataOffset, dataLength, algorithm);
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[53], signature);
			return signature;
		}
	}
	
	/**
	 * Mirror of sign: decodes a DER DSA signature into 40 fixed-width bytes, rebuilds the RSA
	 * DigestInfo when asked so it matches what sign signed, or passes ECDSA input through, and
	 * then returns verifyRaw's result. A DSA signature that is not valid DER causes a
	 * SignatureException.
	 */
	boolean verify(byte[] key, byte[] aData, int dataOffset, int dataLength, byte[] signature, int offset, int length, Algorithm algorithm, boolean prependDigestInfo, String digestInfoString)
		throws SignatureException
	{
		if (debug != null) {
			Object[] aobj = { key, aData,  new Integer(dataOffset), new Integer(dataLength), signature, new Integer(offset), new Integer(length), algorithm, prependDigestInfo, digestInfoString };
			debug.entry(Debug.TYPE_PUBLIC, className, decodedStrings[37], aobj);
		}
		if (algorithm == Algorithm.DSA) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[37], decodedStrings[10]);
			// verifyRaw expects r and s as two right-aligned 20-byte halves; any bytes not written
			// by the copies below stay zero.
			byte binarySignature[] = new byte[40];
			try {
				DerInputStream in = new DerInputStream(signature);
				DerValue[] values = in.getSequence(2);
				// BigInteger.toByteArray is signed two's complement, so a 20-byte r whose top bit
				// is set comes back as 21 bytes with a leading zero.
				byte[] r = values[0].getInteger().toByteArray();
				byte[] s = values[1].getInteger().toByteArray();
				int rLen = r.length;
				// Keeping only the last 20 bytes drops that sign byte. For example, rLen 21 copies
				// from index 1.
				if (rLen > 20) {
					System.arraycopy(r, rLen - 20, binarySignature, 0, 20);
				} else {
					// A shorter value is right-aligned with zero padding. For example, rLen 19 is
					// copied to indices 1 to 19, leaving index 0 zero.
					System.arraycopy(r, 0, binarySignature, 20 - rLen, rLen);
				}
				int sLen = s.length;
				if (sLen > 20) {
					System.arraycopy(s, sLen - 20, binarySignature, 20, 20);
				} else {
					// Same alignment for s within indices 20 to 39. For example, sLen 18 starts at
					// index 22.
					System.arraycopy(s, 0, binarySignature, 40 - sLen, sLen);
				}
			} catch (IOException e) {
				if (debug != null)
					debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[37], e);
				throw new SignatureException(decodedStrings[57] + e);
			}
			boolean verified = verifyRaw(key, aData, dataOffset, dataLength, binarySignature, 0, binarySignature.length, algorithm);
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[28], verified);
			}
			return verified;
		} else if (algorithm == Algorithm.RSA) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[37], decodedStrings[56]);

			byte[] msgBuffer = null;
			int msgLength = 0;
                       	// Truncation to MAX_DIGEST_LENGTH matches sign's, so verify wraps the same
                       	// digest bytes that sign wrapped for the same input.
                       	int byteCount = dataLength;
                       	if (prependDigestInfo){
                               	if (dataLength > MAX_DIGEST_LENGTH) {
                                       	byteCount = MAX_DIGEST_LENGTH;
					if (debug != null)
                                        	debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[37], decodedStrings[39] + dataLength + decodedStrings[59] + MAX_DIGEST_LENGTH);
				}
			}

			if (prependDigestInfo) {
				byte[] digest = new byte[byteCount]; // digest to wrap in a DigestInfo sequence
				System.arraycopy(aData, dataOffset, digest, 0, digest.length);
				try {
					AlgorithmId algid = AlgorithmId.get(digestInfoString);
					DerOutputStream out = new DerOutputStream();
					algid.encode(out);
					DerValue[] value = new DerValue[2];
					value[0] = new DerValue(out.toByteArray());
					value[1] = new DerValue(DerValue.tag_OctetString, digest);
					DerOutputStream out2 = new DerOutputStream();
					out2.putSequence(value);
					msgBuffer = out2.toByteArray();
					msgLength = msgBuffer.length;
				} catch (Exception e) {
					if (debug != null)
						debug.exception(Debug.TYPE_PUBLIC, className, decodedStrings[37], e);
					throw new SignatureException(decodedStrings[46]);
				}
			} else {
				msgLength = dataLength;
				msgBuffer = new byte[msgLength];
				System.arraycopy(aData, dataOffset, msgBuffer, 0, msgLength);
			}
			
			// The signature is passed through unchanged; only the data side is rewritten for RSA,
			// and msgBuffer is read from offset 0.
			boolean verified = verifyRaw(key, msgBuffer, 0, msgLength, signature, offset, length, algorithm);
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[18], verified);
			}
			return verified;
		} else {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className, decodedStrings[37], decodedStrings[41]);
			// ECDSA hands both data and signature to verifyRaw exactly as received.
			boolean verified = verifyRaw(key, aData, dataOffset, dataLength, signature, offset, length, algorithm);
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, decodedStrings[64], verified);
			return verified;
		}
	}

}
