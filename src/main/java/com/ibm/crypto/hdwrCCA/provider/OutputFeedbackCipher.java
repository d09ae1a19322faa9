package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

class OutputFeedbackCipher extends SymmetricCipher implements FeedbackCipher {
	private int blockSize = -1;
	private byte[] iv = null;
	private SymmetricCipher cipher;
	private byte[] feedbackBuffer;
	private static final String feedbackMode;

	@Override
	public String getFeedback() {
		if (OutputFeedbackCipher.debug != null) {
					OutputFeedbackCipher.debug.entry(Debug.TYPE_PUBLIC,
							OutputFeedbackCipher.debugClass,
							OutputFeedbackCipher.strings[3]);
					OutputFeedbackCipher.debug.entry(Debug.TYPE_PUBLIC,
							OutputFeedbackCipher.debugClass,
							OutputFeedbackCipher.strings[3],
							OutputFeedbackCipher.strings[14]);

		}

		return OutputFeedbackCipher.strings[14];
	}
	
	
	void setCipher(SymmetricCipher blockCipher)
			throws NoSuchAlgorithmException {
		if (OutputFeedbackCipher.debug != null) {
					OutputFeedbackCipher.debug.entry(Debug.TYPE_PUBLIC,
							OutputFeedbackCipher.debugClass,
							OutputFeedbackCipher.strings[7],
							blockCipher);

		}
		
		if ((blockCipher == null)
				|| ((blockSize = blockCipher.getBlockSize()) <= 0)) {
			if (OutputFeedbackCipher.debug != null) {
						OutputFeedbackCipher.debug.text(Debug.TYPE_PUBLIC,
								OutputFeedbackCipher.debugClass,
								OutputFeedbackCipher.strings[7],
								OutputFeedbackCipher.strings[2]);

			}

			throw new NoSuchAlgorithmException(OutputFeedbackCipher.strings[2]);
		}
		cipher = blockCipher;
		feedbackBuffer = new byte[blockSize];

		if (OutputFeedbackCipher.debug != null) {
					OutputFeedbackCipher.debug.exit(Debug.TYPE_PUBLIC,
							OutputFeedbackCipher.debugClass,
							OutputFeedbackCipher.strings[7]);

		}

	}

	
	
	@Override
	int getBlockSize() {
		if (OutputFeedbackCipher.debug != null) {
					OutputFeedbackCipher.debug.entry(Debug.TYPE_PUBLIC,
							OutputFeedbackCipher.debugClass,
							OutputFeedbackCipher.strings[8]);
					OutputFeedbackCipher.debug.exit(Debug.TYPE_PUBLIC,
							OutputFeedbackCipher.debugClass,
							OutputFeedbackCipher.strings[8],
							blockSize);

		}

		return blockSize;
	}

	@Override
	public byte[] getIV() {
		if (OutputFeedbackCipher.debug != null) {
					OutputFeedbackCipher.debug.entry(Debug.TYPE_PUBLIC,
							OutputFeedbackCipher.debugClass,
							OutputFeedbackCipher.strings[6]);
					OutputFeedbackCipher.debug.exit(Debug.TYPE_PUBLIC,
							OutputFeedbackCipher.debugClass,
							OutputFeedbackCipher.strings[6],
							iv);

		}

		return iv;
	}

	@Override
	void init(Key key) throws InvalidKeyException {
		if (OutputFeedbackCipher.debug != null) {
					OutputFeedbackCipher.debug.entry(Debug.TYPE_PUBLIC,
							OutputFeedbackCipher.debugClass,
							OutputFeedbackCipher.strings[13],
							key);

		}

		cipher.init(key);

		SecureRandom random = null;
		try {
			random = SecureRandom.getInstance(OutputFeedbackCipher.strings[1]);
		} catch (NoSuchAlgorithmException nsae) {
			if (OutputFeedbackCipher.debug != null) {
						OutputFeedbackCipher.debug.exception(Debug.TYPE_PUBLIC,
								OutputFeedbackCipher.debugClass,
								OutputFeedbackCipher.strings[13],
								nsae);

			}

			random = new SecureRandom();
		}

		iv = new byte[blockSize];
		random.nextBytes(iv);
		System.arraycopy(iv, 0, feedbackBuffer, 0, blockSize);

		if (OutputFeedbackCipher.debug != null) {
					OutputFeedbackCipher.debug.exit(Debug.TYPE_PUBLIC,
							OutputFeedbackCipher.debugClass,
							OutputFeedbackCipher.strings[13]);

		}

	}

	@Override
	void init(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (OutputFeedbackCipher.debug != null) {
					OutputFeedbackCipher.debug.entry(Debug.TYPE_PUBLIC,
							OutputFeedbackCipher.debugClass,
							OutputFeedbackCipher.strings[13],
							key, params);

		}

		cipher.init(key);
		if ((params != null) && (params instanceof IvParameterSpec)) {
			iv = ((IvParameterSpec) params).getIV();
			if ((iv != null) && (iv.length == blockSize)) {
				System.arraycopy(iv, 0, feedbackBuffer, 0, blockSize);
				if (OutputFeedbackCipher.debug != null) {
							OutputFeedbackCipher.debug.exit(
									Debug.TYPE_PUBLIC,
									OutputFeedbackCipher.debugClass,
									OutputFeedbackCipher.strings[13]);

				}

				return;
			} else {
				if (OutputFeedbackCipher.debug != null) {
							OutputFeedbackCipher.debug.text(
									Debug.TYPE_PUBLIC,
									OutputFeedbackCipher.debugClass,
									OutputFeedbackCipher.strings[13],
									OutputFeedbackCipher.strings[11]);

				}

				throw new InvalidAlgorithmParameterException(OutputFeedbackCipher.strings[11]);
			}
		}
		if (OutputFeedbackCipher.debug != null) {
					OutputFeedbackCipher.debug.text(Debug.TYPE_PUBLIC,
							OutputFeedbackCipher.debugClass,
							OutputFeedbackCipher.strings[13],
							OutputFeedbackCipher.strings[5]);

		}

		throw new InvalidAlgorithmParameterException(OutputFeedbackCipher.strings[5]);
	}

	@Override
	public void reset() {
		if (debug != null) {
					debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[0]);

		}

		System.arraycopy(iv, 0, feedbackBuffer, 0, blockSize);
		if (debug != null) {
					debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[0]);

		}

	}

	@Override
	void encrypt(byte[] input, int inOffset, int len, byte[] output, int outOffset)
			throws IllegalBlockSizeException {
		int inEnd = inOffset + len;
		if (debug != null) {
					debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[10], new Object[] {input, new Integer(inOffset), new Integer(len),output, new Integer(outOffset) });

		}

		for (; inOffset < inEnd; inOffset += blockSize) {
			cipher.encrypt(feedbackBuffer, 0, blockSize, feedbackBuffer, 0);
			for (int i = 0; i < blockSize; i++) {
				output[i + outOffset] = (byte) (input[i + inOffset] ^ feedbackBuffer[i]);
			}
			outOffset += blockSize;
		}

		if (debug != null) {
					debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[10]);

		}

	}

	@Override
	void decrypt(byte[] input, int inOffset, int len, byte[] output, int outOffset)
			throws IllegalBlockSizeException {
		int inEnd = inOffset + len;
		if (debug != null) {
					debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[12], new Object[] {input, new Integer(inOffset), new Integer(len),output, new Integer(outOffset) });

		}

		for (; inOffset < inEnd; inOffset += blockSize) {
			cipher.encrypt(feedbackBuffer, 0, blockSize, feedbackBuffer, 0);
			for (int i = 0; i < blockSize; i++) {
				output[i + outOffset] = (byte) (input[i + inOffset] ^ feedbackBuffer[i]);
			}
			outOffset += blockSize;
		}
		if (debug != null) {
					debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[12]);

		}

	}


	private static Debug debug;
	private static String debugClass;
	private static final String[] strings;
	static {
		String[] tmpStrings = new String[15];
		int idx = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkLength = '\u0005';
		int pos = -1;
		int base = 221;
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
					xorKey = 151;
					break;
				case 1:
					xorKey = 199;
					break;
				case 2:
					xorKey = 170;
					break;
				case 3:
					xorKey = 163;
					break;
				case 4:
					xorKey = 128;
					break;
				case 5:
					xorKey = 163;
					break;
				default:
					xorKey = 254;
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
			chunkLength = '\u0004';
			pos = -1;
			base = 73;
			lastPart = true;
		}
		strings = tmpStrings;
		
		
		feedbackMode = strings[14];
		debug = Debug.getInstance(strings[9]);
		debugClass = strings[4];
	}
}
