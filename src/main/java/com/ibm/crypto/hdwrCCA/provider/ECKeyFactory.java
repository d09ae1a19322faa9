/*
 * Implements a key factory for elliptic-curve keys that moves between key specifications and this
 * package's key classes, where private keys are held as key tokens. Public keys come from an X.509
 * encoding, a curve point with its parameters, or a label that `KeyPairCodec` decodes. Private
 * keys come from PKCS#8 bytes, a clear scalar, a label, or a hardware-key spec; the clear-scalar
 * path derives the public point, builds an external token and imports it to get an internal token.
 * `engineGetKeySpec` reverses these paths, choosing by the key's type attribute (0 for label keys,
 * 2 for keys built from a clear value), and `engineTranslateKey` rebuilds foreign keys through the
 * same constructors and `engineGeneratePrivate`. Every method shares the static `MESSAGES`,
 * `DEBUG` and `CLASS_NAME` values set once by the static initializer, and every trace call is
 * skipped while `DEBUG` is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * `DEBUG` is the tracer; null turns tracing off, so every trace call below is guarded by a null
 * check.
 */
public final class ECKeyFactory extends KeyFactorySpi { private static Debug DEBUG;
	/**
	 * Passed as the class argument of every trace call.
	 */
	private static String CLASS_NAME;
	/**
	 * Indexed text table used for trace arguments, log and exception messages, and the charset
	 * name at index 11; each method passes one fixed index as its trace method argument (25, 29,
	 * 17 and 7 in the four methods, in order).
	 */
	private static final String MESSAGES[];

	// Decodes the message table: entries of the first block use key 152, entries of the second block use key 24.
	static {
		// Holds 34 slots, matching indexes 0 to 33 read by the methods.
		String SOURCE[] = new String[34];
		int SRC_INDEX = 0;
		String THE_ENCODED_STRING = "";
		int ENCODED_LEN = THE_ENCODED_STRING.length();
		// `THE_KEY` is the length of the entry about to be cut out; the first entry's length is
		// fixed here, and each later length is read from the character that follows the previous
		// entry.
		char THE_KEY = 68;
		int DECODE_INDEX = -1;
		label99: do {
			// A block with no text ends decoding at once; `MESSAGES` is published before
			// `Debug.getInstance` reads entry 6 from it.
			if (THE_ENCODED_STRING.isEmpty()) { MESSAGES = SOURCE; DEBUG = Debug.getInstance(MESSAGES[6]); CLASS_NAME = MESSAGES[27]; break label99; }
			int iKey = 152;
			DECODE_INDEX++;
			// The increment skips the length character (or moves from -1 to 0 at the start), so
			// the entry is the `THE_KEY` characters after it.
			String SOURCE_STR = THE_ENCODED_STRING.substring(DECODE_INDEX, DECODE_INDEX + THE_KEY);
			int iWORK = -1;
			do {
				char chars[] = SOURCE_STR.toCharArray();
				int i = 0;
				do {
					// Each character is XORed with `iKey` XOR one of seven constants picked by its
					// position mod 7, so the mask repeats every seven characters; index 9, for
					// example, uses the position-2 constant.
					int pos = i % 7;
					chars[i] = (char) (chars[i] ^ (iKey ^ (pos == 0 ? 67
							: pos == 1 ? 154
							: pos == 2 ? 135
							: pos == 3 ? 100
							: pos == 4 ? 26
							: pos == 5 ? 66
							: 116)));
					i++;
				} while (chars.length > i);

				// Interning makes equal decoded texts share one String instance.
				String MESSAGE = (new String(chars)).intern();
				// `iWORK` tells the blocks apart: -1 (default branch) while decoding the first
				// block, 0 once the second block has begun.
				switch (iWORK) {
				default:
					SOURCE[SRC_INDEX++] = MESSAGE;
					// Moves past the entry just stored; if text remains, the next length is read
					// and the outer loop restarts with key 152.
					if ((DECODE_INDEX += THE_KEY) < ENCODED_LEN) {
						THE_KEY = THE_ENCODED_STRING.charAt(DECODE_INDEX);
						continue label99;
					}
					// First block done: load the second block, whose first entry has length 43;
					// breaking out of the switch reaches the key-24 decode below.
					THE_ENCODED_STRING = "";
					ENCODED_LEN = THE_ENCODED_STRING.length();
					THE_KEY = 43;
					DECODE_INDEX = -1;
					break;

				case 0: // '\0'
					SOURCE[SRC_INDEX++] = MESSAGE;
					// In the second block, a remaining entry breaks out of the switch to decode it
					// with key 24; otherwise the table is finished.
					if ((DECODE_INDEX += THE_KEY) < ENCODED_LEN) {
						THE_KEY = THE_ENCODED_STRING.charAt(DECODE_INDEX);
						break;
					}
					// Same publish order as the early exit: `MESSAGES` must be set before entries
					// 6 and 27 are read from it.
					MESSAGES = SOURCE;
					DEBUG = Debug.getInstance(MESSAGES[6]);
					CLASS_NAME = MESSAGES[27];
					break label99;
				}
				iKey = 24;
				DECODE_INDEX++;
				SOURCE_STR = THE_ENCODED_STRING.substring(DECODE_INDEX, DECODE_INDEX + THE_KEY);
				iWORK = 0;
			} while (true);
		} while (true);
	}
	
		/**
		 * Tries spec types in a fixed order (X.509, point plus parameters, label) and rejects any
		 * other type with `MESSAGES[8]`; parameter and key errors from the constructors or the
		 * decoder are rethrown as `InvalidKeySpecException`, prefixed with `MESSAGES[30]` and
		 * chained to the cause.
		 */
		@Override
		protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
			if (DEBUG != null)
				DEBUG.entry(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[25], keySpec);
			try {
				// The ECPublicKey constructor parses the encoded bytes itself; it can throw either
				// of the exceptions caught at the end.
				if (keySpec instanceof X509EncodedKeySpec) {
					ECPublicKey result = new ECPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
					if (DEBUG != null) {
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[25], MESSAGES[9]);
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[25], result);
					}
					return result;
				}
				if (keySpec instanceof ECPublicKeySpec) {
					ECPoint w = ((ECPublicKeySpec)keySpec).getW();
					ECParameterSpec params = ((ECPublicKeySpec)keySpec).getParams();
					ECPublicKey result = new ECPublicKey(w, params);
					if (DEBUG != null) {
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[25], MESSAGES[23]);
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[25], result);
					}
					return result;
				}
				// A label is turned into text with the charset named by `MESSAGES[11]`, then
				// turned back into bytes one per character through ISO-8859-1 before decoding.
				if (keySpec instanceof KeyLabelKeySpec) {
					byte labelBytes[] = ((KeyLabelKeySpec)keySpec).getLabelBytes();
					String label = null;
					try {
						label = new String(labelBytes, MESSAGES[11]);
					} catch(UnsupportedEncodingException ex) {
						InvalidKeySpecException result = new InvalidKeySpecException(MESSAGES[18], ex);
						if (DEBUG != null) {
							DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[25], ex);
							DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[25], result);
							DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[25]);
						}
						throw result;
					}
					if (DEBUG != null) {
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[25], MESSAGES[19]);
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[25], (new StringBuilder()).append(MESSAGES[21]).append(label).toString());
					}
					ECPublicKey result = KeyPairCodec.decodePublicKey(label.getBytes(StandardCharsets.ISO_8859_1));
					if (DEBUG != null)
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[25], result);
					return result;
				}
				// Reached only when no branch above matched the spec's class.
				InvalidKeySpecException result = new InvalidKeySpecException(MESSAGES[8]);
				if (DEBUG != null) {
					DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[25], result);
					DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[25]);
				}
				throw result;
			} catch(InvalidParameterSpecException ex) {
				InvalidKeySpecException result = new InvalidKeySpecException((new StringBuilder()).append(MESSAGES[30]).append(ex.getMessage()).toString(), ex);
				if (DEBUG != null) {
					DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[25], ex);
					DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[25], result);
					DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[25]);
				}
				throw result;
			} catch(InvalidKeyException ex) {
				InvalidKeySpecException result = new InvalidKeySpecException((new StringBuilder()).append(MESSAGES[30]).append(ex.getMessage()).toString(), ex);
				if (DEBUG != null) {
					DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[25], ex);
					DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[25], result);
					DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[25]);
				}
				throw result;
			}
		}

		/**
		 * Checks spec types in a fixed order (PKCS#8, clear scalar, label, hardware-key spec) and
		 * rejects the rest with `MESSAGES[3]`; caught parameter and key errors are wrapped with
		 * the `MESSAGES[22]` prefix.
		 */
		@Override
		protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
			if (DEBUG != null)
				DEBUG.entry(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[29], keySpec);
			try {
				if (keySpec instanceof PKCS8EncodedKeySpec) {
					PrivateKey result = new ECPrivateHWKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
					if (DEBUG != null) {
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[29], MESSAGES[14]);
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[29], result);
					}
					return result;
				}
				if (keySpec instanceof ECPrivateKeySpec) {
					if (DEBUG != null)
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[29], MESSAGES[5]);
					// The token needs both halves of the pair, so the public point W = d·G is
					// computed from the scalar and the curve's generator.
					BigInteger d = ((ECPrivateKeySpec)keySpec).getS();
					ECParameterSpec params = ((ECPrivateKeySpec)keySpec).getParams();
					ECPoint w = ECPointMath.multiplyPoint(d, params.getGenerator(), params.getCurve());
					ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(w, params);
					// Type 2 marks a key made from a clear value; `engineGetKeySpec` exports an
					// ECPrivateKeySpec only for this type.
					ECHWKeyAttributes privKeyAttrs = new ECHWKeyAttributes((byte) 2, ECHWKeyAttributes.DEFAULT_USAGE);
					byte externalToken[] = KeyPairCodec.buildKeyPairToken(ecPublicKeySpec,(ECPrivateKeySpec) keySpec, privKeyAttrs);
					// The external token is imported to obtain the internal token, and the key
					// keeps both; `engineGetKeySpec` later hands back the external one for
					// non-zero types.
					byte internalToken[] = (new KeyPairUtils()).importExternalToken(externalToken);
					ECPrivateHWKey result = new ECPrivateHWKey(externalToken, internalToken, params, privKeyAttrs);
					if (DEBUG != null)
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[29], result);
					return result;
				}
				if (keySpec instanceof KeyLabelKeySpec) {
					if (DEBUG != null)
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[29], MESSAGES[19]);
					// Type 0 marks a label-based key, which `engineGetKeySpec` turns back into a
					// KeyLabelKeySpec.
					ECHWKeyAttributes privKeyAttrs = new ECHWKeyAttributes((byte) 0, ECHWKeyAttributes.DEFAULT_USAGE);
					byte labelBytes[] = ((KeyLabelKeySpec)keySpec).getLabelBytes();
					String label = null;
					byte keyTokenBT[] = null;
					try {
						label = new String(labelBytes, MESSAGES[11]);
					} catch(UnsupportedEncodingException ex) {
						InvalidKeySpecException result = new InvalidKeySpecException(MESSAGES[31], ex);
						if (DEBUG != null) {
							DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[29], ex);
							DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[29], result);
							DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[29]);
						}
						throw result;
					}
					if (DEBUG != null)
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[29], (new StringBuilder()).append(MESSAGES[16]).append(label).toString());
					// The same ISO-8859-1 bytes become the stored token and the decoder input; the
					// decoded public key is used only for its curve parameters.
					keyTokenBT = label.getBytes(StandardCharsets.ISO_8859_1);
					ECPublicKey keyInfo = KeyPairCodec.decodePublicKey(keyTokenBT);
					PrivateKey result = new ECPrivateHWKey(keyTokenBT, keyInfo.getParams(), privKeyAttrs);
					if (DEBUG != null)
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[29], result);
					return result;
				}
				// A hardware-key spec already carries token, parameters and attributes, so they go
				// to the key unchanged.
				if (keySpec instanceof ECPrivateHWKeySpec) {
					if (DEBUG != null)
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[29], MESSAGES[26]);
					ECPrivateHWKeySpec ecHWKeySpec = (ECPrivateHWKeySpec)keySpec;
					PrivateKey result = new ECPrivateHWKey(ecHWKeySpec.getToken(), ecHWKeySpec.getParams(), ecHWKeySpec.getAttributes());
					if (DEBUG != null)
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[29], result);
					return result;
				}
				InvalidKeySpecException result = new InvalidKeySpecException(MESSAGES[3]);
				if (DEBUG != null) {
					DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[29], result);
					DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[29]);
				}
				throw result;
			} catch(InvalidParameterSpecException ex) {
				InvalidKeySpecException result = new InvalidKeySpecException((new StringBuilder()).append(MESSAGES[22]).append(ex.getMessage()).toString(), ex);
				if (DEBUG != null) {
					DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[29], ex);
					DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[29], result);
					DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[29]);
				}
				throw result;
			} catch(InvalidKeyException ex) {
				InvalidKeySpecException result = new InvalidKeySpecException((new StringBuilder()).append(MESSAGES[22]).append(ex.getMessage()).toString(), ex);
				if (DEBUG != null) {
					DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[29], ex);
					DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[29], result);
					DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[29]);
				}
				throw result;
			}
		}

		/**
		 * Answers for this package's key shapes only: any EC public key, or an ECPrivateHWKey;
		 * everything else fails with `MESSAGES[13]`. Because `isAssignableFrom` is used, asking
		 * for a supertype such as KeySpec.class matches the first branch tested, e.g.
		 * ECPublicKeySpec for a public key.
		 */
		@Override
		protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
			if (DEBUG != null)
				DEBUG.entry(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[17], key, keySpec);
			// Accepts any implementation of the standard interface, not only this provider's
			// public key class.
			if (key instanceof java.security.interfaces.ECPublicKey) {
				if (keySpec.isAssignableFrom(ECPublicKeySpec.class)) {
					ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(((java.security.interfaces.ECPublicKey)key).getW(), ((java.security.interfaces.ECPublicKey)key).getParams());
					if (DEBUG != null) {
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[17], MESSAGES[10]);
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[17], ecPublicKeySpec);
					}
					return keySpec.cast(ecPublicKeySpec);
				}
				if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
					X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(key.getEncoded());
					if (DEBUG != null) {
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[17], MESSAGES[15]);
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[17], x509KeySpec);
					}
					return keySpec.cast(x509KeySpec);
				}
				InvalidKeySpecException result = new InvalidKeySpecException(MESSAGES[13]);
				if (DEBUG != null) {
					DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[17], result);
					DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[17]);
				}
				throw result;
			}
			if (key instanceof ECPrivateHWKey) {
				if (keySpec.isAssignableFrom(ECPrivateHWKeySpec.class)) {
					ECPrivateHWKeySpec ecPrivateHWKeySpec = null;
					// Label keys (type 0) export their stored token; other types export the
					// external token, which `engineGeneratePrivate` can take back through its
					// hardware-key-spec branch.
					if (((ECPrivateHWKey)key).getType() == 0) {
						ecPrivateHWKeySpec = new ECPrivateHWKeySpec(((ECPrivateHWKey)key).getToken(), ((ECPrivateHWKey)key).getParams(), ((ECPrivateHWKey)key).getType(), ((ECPrivateHWKey)key).getUsage());
					} else {
						ecPrivateHWKeySpec = new ECPrivateHWKeySpec(((ECPrivateHWKey)key).getExternalKeyToken(), ((ECPrivateHWKey)key).getParams(), ((ECPrivateHWKey)key).getType(), ((ECPrivateHWKey)key).getUsage());
					}
					if (DEBUG != null) {
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[17], MESSAGES[28]);
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[17], ecPrivateHWKeySpec);
					}
					return keySpec.cast(ecPrivateHWKeySpec);
				}
				if (keySpec.isAssignableFrom(KeyLabelKeySpec.class)) {
					if (DEBUG != null)
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[17], MESSAGES[20]);
					// Only label keys have a label; other types are refused with `MESSAGES[4]`.
					if (((ECPrivateHWKey)key).getType() != 0) {
						InvalidKeySpecException result = new InvalidKeySpecException(MESSAGES[4]);
						if (DEBUG != null) {
							DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[17], result);
							DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[17]);
						}
						throw result;
					}
					byte keyTokenBT[] = ((ECPrivateHWKey)key).getToken();
					// ISO-8859-1 maps each byte to one character, mirroring `getBytes` in
					// `engineGeneratePrivate`, so the token bytes survive the round trip
					// unchanged.
					String label = new String(keyTokenBT, StandardCharsets.ISO_8859_1);
					KeyLabelKeySpec ecKeyLabelKeySpec = new KeyLabelKeySpec(label);
					if (DEBUG != null)
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[17], ecKeyLabelKeySpec);
					return keySpec.cast(ecKeyLabelKeySpec);
				}
				if (keySpec.isAssignableFrom(ECPrivateKeySpec.class)) {
					if (DEBUG != null)
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[17], MESSAGES[32]);
					// A clear value can be exported only for type 2, the type given to keys built
					// from an ECPrivateKeySpec.
					if (((ECPrivateHWKey)key).getType() != 2) {
						InvalidKeySpecException result = new InvalidKeySpecException(MESSAGES[1]);
						if (DEBUG != null) {
							DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[17], result);
							DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[17]);
						}
						throw result;
					}
					ECPrivateKeySpec ecPrivateKeySpec = null;
					try {
						// Conversion failures come back as `InvalidKeyException` and are rewrapped
						// with the `MESSAGES[12]` prefix.
						ecPrivateKeySpec = ECPrivateKeyConverter.toKeySpec((ECPrivateHWKey)key);
					} catch(InvalidKeyException ex) {
						InvalidKeySpecException result = new InvalidKeySpecException((new StringBuilder()).append(MESSAGES[12]).append(ex.getMessage()).toString(), ex);
						if (DEBUG != null) {
							DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[17], ex);
							DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[17], result);
							DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[17]);
						}
						throw result;
					}
					if (DEBUG != null)
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[17], ecPrivateKeySpec);
					return keySpec.cast(ecPrivateKeySpec);
				}
				// An ECPrivateHWKey was given, but the requested spec class matched none of the
				// three above.
				InvalidKeySpecException result = new InvalidKeySpecException(MESSAGES[13]);
				if (DEBUG != null) {
					DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[17], result);
					DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[17]);
				}
				throw result;
			} else {
				// Covers every other key, including private keys from other providers.
				InvalidKeySpecException result = new InvalidKeySpecException(MESSAGES[13]);
				if (DEBUG != null) {
					DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[17], result);
					DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[17]);
				}
				throw result;
			}
		}

		/**
		 * Returns this package's own key objects as they are and rebuilds other EC keys: public
		 * keys from W and parameters, private keys through `engineGeneratePrivate`, which yields
		 * an imported type-2 key. Failures become `InvalidKeyException` with the `MESSAGES[2]`
		 * prefix; non-EC keys fail with `MESSAGES[33]`.
		 */
		@Override
		protected Key engineTranslateKey(Key key) throws InvalidKeyException {
			if (DEBUG != null)
				DEBUG.entry(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[7], key);
			if (key instanceof java.security.interfaces.ECPublicKey) {
				// The unqualified ECPublicKey here is this package's class, not the
				// java.security.interfaces type tested just above.
				if (key instanceof ECPublicKey) {
					if (DEBUG != null) {
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[7], MESSAGES[24]);
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[7], key);
					}
					return key;
				}
				ECPublicKey publicKey = null;
				try {
					publicKey = new ECPublicKey(((java.security.interfaces.ECPublicKey)key).getW(), ((java.security.interfaces.ECPublicKey)key).getParams());
				} catch(InvalidParameterSpecException ex) {
					InvalidKeyException result = new InvalidKeyException((new StringBuilder()).append(MESSAGES[2]).append(ex.getMessage()).toString(), ex);
					if (DEBUG != null) {
						DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[7], ex);
						DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[7], result);
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[7]);
					}
					throw result;
				}
				if (DEBUG != null)
					DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[7], publicKey);
				return publicKey;
			}
			if (key instanceof ECPrivateKey) {
				if (key instanceof ECPrivateHWKey) {
					if (DEBUG != null) {
						DEBUG.text(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[7], MESSAGES[0]);
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[7], key);
					}
					return key;
				}
				// The foreign key must expose its clear scalar through `getS`.
				ECPrivateKeySpec pkSpec = new ECPrivateKeySpec(((ECPrivateKey)key).getS(), ((ECPrivateKey)key).getParams());
				PrivateKey privateKey = null;
				try {
					// Reuses the clear-scalar branch, so the new key gets a freshly built external
					// token and an imported internal token.
					privateKey = engineGeneratePrivate(pkSpec);
				} catch(InvalidKeySpecException ex) {
					InvalidKeyException result = new InvalidKeyException((new StringBuilder()).append(MESSAGES[2]).append(ex.getMessage()).toString(), ex);
					if (DEBUG != null) {
						DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[7], ex);
						DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[7], result);
						DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[7]);
					}
					throw result;
				}
				if (DEBUG != null)
					DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[7], privateKey);
				return privateKey;
			} else {
				// Neither an EC public key nor an EC private key.
				InvalidKeyException result = new InvalidKeyException(MESSAGES[33]);
				if (DEBUG != null) {
					DEBUG.exception(Debug.TYPE_PUBLIC, CLASS_NAME, MESSAGES[7], result);
					DEBUG.exit(Debug.TYPE_FINE, CLASS_NAME, MESSAGES[7]);
				}
				throw result;
			}
		}
	}
