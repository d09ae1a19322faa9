/*
 * Implements ECDSA signing and verification as a JCA SignatureSpi that hashes message data locally
 * and hands the finished digest, together with a key token, to Crypto. An init call must come
 * first: it takes the token and curve parameters from the key, converting other EC keys through a
 * KeyFactory, and sets the state that the update, sign and verify methods check. Crypto's
 * signature is handled as a raw r-then-s byte array, which is converted to and from a DER SEQUENCE
 * of two INTEGERs for callers. The nested final subclasses each fix one digest algorithm.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * Package-private base class, so callers reach it only through the public nested subclasses, which
 * supply the digest algorithm name.
 */
class HardwareECDSASignature extends SignatureSpi {

	/**
	 * Tracks which init method ran last; update needs any init, engineSign needs SIGN and
	 * engineVerify needs VERIFY.
	 */
	private DatawithECDSA.State state = DatawithECDSA.State.UNINITIALIZED;
	/**
	 * Curve parameters from the current key; derToRaw reads the field size from them to size the
	 * raw signature.
	 */
	private ECParameterSpec params = null;
	/**
	 * Key token passed to Crypto.verify; set only by engineInitVerify.
	 */
	private byte[] publicToken = null;
	/**
	 * Key token passed to Crypto.sign; set only by engineInitSign.
	 */
	private byte[] privateToken = null;
	/**
	 * Passed unchanged to Crypto on every sign and verify; all nested subclasses supply null.
	 */
	private String digestInfoName = null;
	private String digestAlgorithm = null;
	/**
	 * Accumulates the message between init and sign or verify; MessageDigest.digest() also resets
	 * it, so the next message starts empty.
	 */
	private MessageDigest digest = null;
	
	/**
	 * Null when tracing is off; every trace call and the hexEncoder use are guarded by a null
	 * check on it.
	 */
	private static Debug debug = null;
	private static String sourceName = null;
	private static HexDumpEncoder hexEncoder = null;
	/**
	 * Table of message and trace strings indexed by position, filled once by the static
	 * initializer.
	 */
	private static final String[] strings;

	static {
		// The table size fixes how many strings the two decode calls may write.
		String[] decoded = new String[43];
		// The second call continues writing at the index returned by the first.
		int count = decodeStrings("", '$', 107, decoded, 0);
		decodeStrings("", '0', 156, decoded, count);
		strings = decoded;

		debug = Debug.getInstance(strings[23]);
		sourceName = strings[33];
		// The encoder is created only when tracing is on, matching the debug guard in derToRaw.
		hexEncoder = debug != null ? new HexDumpEncoder() : null;
	}

	// Unpacks length-prefixed segments of a packed literal into the string table
	private static int decodeStrings(String packed, int firstLength, int key, String[] out, int count) {
		if (packed.isEmpty()) return count;
		int length = firstLength;
		int pos = -1;
		while (true) {
			// The pre-increment skips the length char that precedes every segment after the first.
			pos++;
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 133;
					break;
				case 1:
					mask = 135;
					break;
				case 2:
					mask = 30;
					break;
				case 3:
					mask = 232;
					break;
				case 4:
					mask = 194;
					break;
				case 5:
					mask = 136;
					break;
				default:
					mask = 143;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			out[count++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			// The char value itself is used as the length of the next segment.
			length = packed.charAt(pos);
		}
	}
	
	/**
	 * Fetches the MessageDigest from a named provider. A missing provider becomes an unchecked
	 * RuntimeException, while an unknown algorithm propagates as NoSuchAlgorithmException.
	 */
	HardwareECDSASignature(String digestInfoName, String digestAlgorithm) throws NoSuchAlgorithmException {
		final String methodName = strings[1];
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, sourceName, methodName, digestInfoName, digestAlgorithm);
		
		this.digestInfoName = digestInfoName;
		this.digestAlgorithm = digestAlgorithm;
		
		try {
			digest = MessageDigest.getInstance(this.digestAlgorithm, strings[12]);
		} catch(NoSuchProviderException e) {
			RuntimeException ex = new RuntimeException(strings[17], e);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
				debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, ex);
				debug.exit(Debug.TYPE_FINE, sourceName, methodName);
			}			
			throw ex;
		}
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, sourceName, methodName);
	}
	
	/**
	 * An ECPrivateHWKey is used directly. Any other ECPrivateKey is first translated through a
	 * KeyFactory, and the result is cast to ECPrivateHWKey. Keys of other types, and keys without
	 * curve parameters, are rejected with InvalidKeyException before the state changes.
	 */
	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		final String methodName = strings[6];
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, sourceName, methodName, privateKey);
		
		if (privateKey instanceof ECPrivateHWKey) {
			ECPrivateHWKey hwKey = (ECPrivateHWKey) privateKey;
			privateToken = hwKey.getToken();
			this.params = hwKey.getParams();
			if (this.params == null) {
				InvalidKeyException e = new InvalidKeyException(strings[24]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
					debug.exit(Debug.TYPE_FINE, sourceName, methodName);
					debug.exit(Debug.TYPE_FINE, sourceName, methodName);
				}
				throw e;
			}			
		}
		else if (privateKey instanceof ECPrivateKey) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, sourceName, methodName, strings[11]);
			KeyFactory factory = null;
			try {
				factory = KeyFactory.getInstance(strings[5], strings[12]);
			} catch (NoSuchProviderException e) {
				RuntimeException ex = new RuntimeException(strings[17], e);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
					debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, ex);
					debug.exit(Debug.TYPE_FINE, sourceName, methodName);
				}
				throw ex;
			} catch (NoSuchAlgorithmException e) {
				RuntimeException ex = new RuntimeException(strings[42], e);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
					debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, ex);
					debug.exit(Debug.TYPE_FINE, sourceName, methodName);
				}
				throw ex;
			}
			// Relies on the factory returning an ECPrivateHWKey; any other result fails the cast
			// with ClassCastException.
			ECPrivateHWKey hwKey = (ECPrivateHWKey) factory.translateKey(privateKey);
			privateToken = hwKey.getToken();
			this.params = hwKey.getParams();
			if (this.params == null) {
				InvalidKeyException e = new InvalidKeyException(strings[24]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
					debug.exit(Debug.TYPE_FINE, sourceName, methodName);
				}
				throw e;
			}			

		}
		else {
			InvalidKeyException e = new InvalidKeyException(strings[41] + privateKey);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
				debug.exit(Debug.TYPE_FINE, sourceName, methodName);
			}
			throw e;
		}
		// The state is set only after a token and non-null params are stored. Resetting the digest
		// drops any data fed under an earlier init.
		state = DatawithECDSA.State.SIGN;
		digest.reset();
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, sourceName, methodName);
	}
	
	/**
	 * The unqualified ECPublicKey resolves to a type in this package, since only the
	 * java.security.interfaces version is written in full. That package type is used as is. A
	 * standard ECPublicKey is translated through the same KeyFactory as in engineInitSign.
	 */
	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		final String methodName = strings[31];
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, sourceName, methodName, publicKey);
		
		if (publicKey instanceof ECPublicKey) {
			ECPublicKey hwKey = (ECPublicKey) publicKey;
			publicToken = hwKey.getToken();
			this.params = hwKey.getParams();
			if (this.params == null) {
				InvalidKeyException e = new InvalidKeyException(strings[24]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
					debug.exit(Debug.TYPE_FINE, sourceName, methodName);
				}
				throw e;
			}			
		}
		else if (publicKey instanceof java.security.interfaces.ECPublicKey) {
			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, sourceName, methodName, strings[15]);
			KeyFactory factory = null;
			try {
				factory = KeyFactory.getInstance(strings[5], strings[12]);
			} catch (NoSuchProviderException e) {
				RuntimeException ex = new RuntimeException(strings[17], e);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
					debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, ex);
					debug.exit(Debug.TYPE_FINE, sourceName, methodName);
				}
				throw ex;
			} catch (NoSuchAlgorithmException e) {
				RuntimeException ex = new RuntimeException(strings[42], e);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
					debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, ex);
					debug.exit(Debug.TYPE_FINE, sourceName, methodName);
				}
				throw ex;
			}
			// The cast assumes translateKey yields the package's ECPublicKey type.
			ECPublicKey hwKey = (ECPublicKey) factory.translateKey(publicKey);
			publicToken = hwKey.getToken();
			this.params = hwKey.getParams();
			if (this.params == null) {
				InvalidKeyException e = new InvalidKeyException(strings[24]);
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
					debug.exit(Debug.TYPE_FINE, sourceName, methodName);
				}
				throw e;
			}			

		}
		else {
			InvalidKeyException e = new InvalidKeyException(strings[36] + publicKey);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
				debug.exit(Debug.TYPE_FINE, sourceName, methodName);
			}
			throw e;
		}
		// As in engineInitSign, a new init discards any partly hashed message.
		state = DatawithECDSA.State.VERIFY;
		digest.reset();
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, sourceName, methodName);
	}

	/**
	 * Only the UNINITIALIZED state is rejected, so data may be fed after either kind of init.
	 */
	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		final String methodName = strings[35];
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, sourceName, methodName, Byte.valueOf(b));
		
		if(state == DatawithECDSA.State.UNINITIALIZED) {
			SignatureException e = new SignatureException(strings[22]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
				debug.exit(Debug.TYPE_FINE, sourceName, methodName);
			}
			throw e;
		}
		digest.update(b);
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, sourceName, methodName);
	}

	@Override
	protected void engineUpdate(byte[] data, int offset, int length) throws SignatureException {
		final String methodName = strings[35];
		if (debug != null) {
			Object[] args = new Object[3];
			args[0] = data;
			args[1] = Integer.valueOf(offset);
			args[2] = Integer.valueOf(length);
			debug.entry(Debug.TYPE_FINE, sourceName, methodName, args);
		}
		
		if(state == DatawithECDSA.State.UNINITIALIZED) {
			SignatureException e = new SignatureException(strings[22]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
				debug.exit(Debug.TYPE_FINE, sourceName, methodName);
			}			
			throw e;
		}
		if(data == null) {
			NullPointerException e = new NullPointerException(strings[13]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
				debug.exit(Debug.TYPE_FINE, sourceName, methodName);
			}
			throw e;
		}
		// Comparing length with data.length - offset avoids the int overflow that offset + length
		// could hit. For example, length 10, offset 4 and count 7 is rejected because 7 > 6.
		if (offset < 0 || offset > data.length || length < 0 || length > (data.length - offset)) {
			IndexOutOfBoundsException e = new IndexOutOfBoundsException(strings[28]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
				debug.exit(Debug.TYPE_FINE, sourceName, methodName);
			}
			throw e;
		}
		digest.update(data,offset,length);
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, sourceName, methodName);
	}

	/**
	 * After a successful sign the state stays SIGN. Since digest() resets the hash, the object can
	 * sign another message without a new init.
	 */
	@Override
	protected byte[] engineSign() throws SignatureException {
		final String methodName = strings[8];
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, sourceName, methodName);
		
		if (state != DatawithECDSA.State.SIGN) {
			SignatureException e = new SignatureException(strings[10]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
				debug.exit(Debug.TYPE_FINE, sourceName, methodName);
			}
			throw e;
		}
		// Finishes the hash and resets the digest, so the bytes signed are exactly those passed to
		// update since init or the last sign.
		byte[] digBytes = digest.digest();
		if (debug != null) {
			StringBuilder sb = new StringBuilder();
			for(byte b : digBytes) {
				sb.append(String.format(strings[18], b));
			}
			debug.text(Debug.TYPE_PUBLIC, sourceName, methodName, strings[25] + sb.toString());
		}
		Crypto cryptoObj = new Crypto();
		// Crypto receives the complete digest and returns r and s as one raw array, which is then
		// DER-encoded for the caller.
		byte[] signature = cryptoObj.sign(privateToken, digBytes, 0, digBytes.length, Crypto.Algorithm.ECDSA, true, digestInfoName);
		signature = rawToDer(signature);
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, sourceName, methodName, signature);
		return signature;
	}

	/**
	 * The DER signature from the caller is turned back into raw r-then-s form before Crypto checks
	 * it against the freshly computed digest. A Crypto result of false is returned as false.
	 */
	@Override
	protected boolean engineVerify(byte[] signature) throws SignatureException {
		final String methodName = strings[4];
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, sourceName, methodName, signature);
		
		if (state != DatawithECDSA.State.VERIFY) {
			SignatureException e = new SignatureException(strings[19]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
				debug.exit(Debug.TYPE_FINE, sourceName, methodName);
			}
			throw e;
		}
		if (signature == null) {
			NullPointerException e = new NullPointerException(strings[34]);
			if (debug != null) {
				debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
				debug.exit(Debug.TYPE_FINE, sourceName, methodName);
			}
			throw e;
		}
		// The digest is computed before derToRaw runs, so the hash is reset whether or not the
		// signature parses.
		byte[] digBytes = digest.digest();
		if (debug != null) {
			StringBuilder sb = new StringBuilder();
			for(byte b : digBytes) {
				sb.append(String.format(strings[18], b));
			}
			debug.text(Debug.TYPE_PUBLIC, sourceName, methodName, strings[25] + sb.toString());
		}
		// If parsing fails, derToRaw returns the input bytes unchanged, and Crypto receives them
		// as they are.
		signature = derToRaw(signature);
		Crypto cryptoObj = new Crypto();
		boolean verSig = cryptoObj.verify(publicToken, digBytes, 0, digBytes.length, signature, 0, signature.length, Crypto.Algorithm.ECDSA, true, digestInfoName);
		if (debug != null)
			debug.exit(Debug.TYPE_FINE, sourceName, methodName, verSig);
		return verSig;
	}

	/**
	 * Both parameter accessors always throw UnsupportedOperationException.
	 */
	@Override
    @Deprecated
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		final String methodName = strings[9];
		UnsupportedOperationException e = new UnsupportedOperationException(strings[16]);
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, methodName, param);
			debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
			debug.exit(Debug.TYPE_FINE, sourceName, methodName);
		}
		throw e;
	}

	@Override
    @Deprecated
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		final String methodName = strings[40];
		UnsupportedOperationException e = new UnsupportedOperationException(strings[3]);
		if (debug != null) {
			debug.entry(Debug.TYPE_FINE, sourceName, methodName, param, value);
			debug.exception(Debug.TYPE_PUBLIC, sourceName, methodName, e);
			debug.exit(Debug.TYPE_FINE, sourceName, methodName);
		}
		throw e;
	}

	/**
	 * Splits the raw array into equal halves, r first and s second, and writes them as SEQUENCE {
	 * INTEGER r, INTEGER s }. Each half is read as an unsigned magnitude, so a leading high bit
	 * does not make the value negative. With an odd length, the last byte falls in neither half.
	 */
	private byte[] rawToDer(byte[] raw) throws SignatureException {
		final String methodName = strings[2];
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, sourceName, methodName, raw);
		try {
			// create an R object and an S object
			// divide the raw array into a halves and assign the halves to the R and S objects
			byte[] compr = new byte[raw.length / 2];
			// For example, a 64-byte raw array from a 256-bit curve gives two 32-byte halves.
			byte[] comps = new byte[raw.length / 2];
			System.arraycopy(raw, 0, compr, 0, compr.length);
			System.arraycopy(raw, compr.length, comps, 0, comps.length);

			// create an array to receive the DER encoding
			DerOutputStream out = new DerOutputStream(100);
			// put the R and S objects into the array
			out.putInteger(new BigInteger(1, compr));
			out.putInteger(new BigInteger(1, comps));
			// shove the DER encoded component objects into a packed sequence
			DerValue seqDERValue = new DerValue(DerValue.tag_SequenceOf, out.toByteArray());
			byte[] result = seqDERValue.toByteArray();

			if (debug != null)
				debug.exit(Debug.TYPE_FINE, sourceName, methodName, result);

			return result;
		} catch (IOException e) {
			SignatureException ex = new SignatureException(strings[21], e);
			if (debug != null) {
				debug.exception(8192, sourceName, methodName, e);
				debug.exception(8192, sourceName, methodName, ex);
				debug.exit(Debug.TYPE_FINE, sourceName, methodName);
			}
			throw ex;
		}
	}
	
	/**
	 * Parses a two-element DER sequence and writes r and s as fixed-width big-endian fields, each
	 * one field-size in bytes, into a single array. Any exception, in parsing or in copying,
	 * returns the input unchanged rather than throwing.
	 */
	private byte[] derToRaw(byte[] der) {
		final String methodName = strings[30];
		if (debug != null)
			debug.entry(Debug.TYPE_FINE, sourceName, methodName, der);
        try {
            // get DerValue objects corresponding to integer structures following initial sequence tag
            DerInputStream inStream = new DerInputStream(der);
            // getSequence(2) reads the outer SEQUENCE; its elements are expected to be the r and s
            // INTEGERs.
            DerValue[] seq = inStream.getSequence(2);
            
            // put the results of the tag removal operation into two BigInteger objects
            final BigInteger r = seq[0].getPositiveBigInteger();
            final BigInteger s = seq[1].getPositiveBigInteger();
            
            // retrieve the lengths of the two integers
            byte[] rbytes = r.toByteArray();
            // toByteArray is two's-complement, so a value with its top bit set gains a leading
            // zero byte. For example, a 256-bit r can come out as 33 bytes.
            byte[] sbytes = s.toByteArray();
            int rLen = rbytes.length;
            int sLen = sbytes.length;
            // compute the key length as an integer and create an array of that length to receive results
            // note that the key length needs to be computed dynamically from the elliptic curve parameters
    		int keyLen = params.getCurve().getField().getFieldSize();
        	// Rounds bits up to whole bytes: 256 gives 32 and 521 gives 66.
        	int numberOfBytes = (int) Math.ceil((float) keyLen / Byte.SIZE);
        	try {
	            if (debug != null) {
	            	debug.text(8192, sourceName, methodName, strings[14] + keyLen);
	            	debug.text(8192, sourceName, methodName, strings[32] + numberOfBytes);
	            	debug.text(8192, sourceName, methodName, strings[20] +r.bitLength());
	            	debug.text(8192, sourceName, methodName, strings[7] + rbytes.length);
	            	debug.text(8192, sourceName, methodName, strings[38]);
	            	debug.text(8192, sourceName, methodName, hexEncoder.encode(rbytes));
	            	debug.text(8192, sourceName, methodName, strings[37] + s.bitLength());
	            	debug.text(8192, sourceName, methodName, strings[29] + sbytes.length);
	            	debug.text(8192, sourceName, methodName, strings[39]);
	            	debug.text(8192, sourceName, methodName, hexEncoder.encode(sbytes));
	            }
	        	// numberOfBytes * 8 / 4 equals twice numberOfBytes: room for r followed by s. A
	        	// 32-byte field gives 64 bytes.
	        	byte[] result = new byte[numberOfBytes * Byte.SIZE / (Byte.SIZE / 2)];

                // left-pad or truncate each integer to the field size in bytes
                if (rLen > numberOfBytes) {
                    // A longer r keeps only its low-order bytes. A 33-byte r with a zero sign byte
                    // and a 32-byte field copies from index 1, dropping the sign byte.
                    System.arraycopy(rbytes, rLen - numberOfBytes, result, 0, numberOfBytes);
                } else {
                    // A shorter r is right-aligned in the first half, and the remaining leading
                    // bytes stay zero. A 31-byte r starts at index 1.
                    System.arraycopy(rbytes, 0, result, numberOfBytes - rLen, rLen);
                }

                // s follows the same rule, but is aligned to the end of the whole array, which is
                // also the end of its half.
                if (sLen > numberOfBytes) {
                    System.arraycopy(sbytes, sLen - numberOfBytes, result, result.length - numberOfBytes, numberOfBytes);
                } else {
                    System.arraycopy(sbytes, 0, result, result.length - sLen, sLen);
                }
	            if (debug != null) {
	            	debug.text(8192, sourceName, methodName, strings[0] + der.length);
	            	debug.text(8192, sourceName, methodName, strings[27] + result.length);
	            	debug.text(8192, sourceName, methodName, strings[26]);
	            	debug.text(8192, sourceName, methodName, hexEncoder.encode(result));
	            	debug.exit(Debug.TYPE_FINE, sourceName, methodName, result);
	            }
	            return result;
        	} catch (Exception e) {
 	            if (debug != null) {
	            	debug.exception(8192, sourceName, methodName, e);
	            	debug.exit(Debug.TYPE_FINE, sourceName, methodName, der);
	            }
	            return der;
            }
        } catch (Exception e) {
        	if (debug != null) {
	            debug.exception(8192, sourceName, methodName, e);
	            debug.exit(Debug.TYPE_FINE, sourceName, methodName, der);
        	}
        	return der;
        }
    }

    /**
     * Uses SHA-1 as the message digest.
     */
    public static final class SHA1withECDSA extends HardwareECDSASignature {
        public SHA1withECDSA() throws NoSuchAlgorithmException {
            super(null, "SHA-1");
        }
    }

    /**
     * Uses SHA-224 as the message digest.
     */
    public static final class SHA224withECDSA extends HardwareECDSASignature {
        public SHA224withECDSA() throws NoSuchAlgorithmException {
            super(null, "SHA-224");
        }
    }

    /**
     * Uses SHA-256 as the message digest.
     */
    public static final class SHA256withECDSA extends HardwareECDSASignature {
        public SHA256withECDSA() throws NoSuchAlgorithmException {
            super(null, "SHA-256");
        }
    }

    /**
     * Uses SHA-384 as the message digest.
     */
    public static final class SHA384withECDSA extends HardwareECDSASignature {
        public SHA384withECDSA() throws NoSuchAlgorithmException {
            super(null, "SHA-384");
        }
    }

    /**
     * Uses SHA-512 as the message digest.
     */
    public static final class SHA512withECDSA extends HardwareECDSASignature {
        public SHA512withECDSA() throws NoSuchAlgorithmException {
            super(null, "SHA-512");
        }
    }
}
