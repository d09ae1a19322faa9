/*
 * Turns encoded key bytes into Java key objects: PKCS#8 bytes become a private key, X.509 bytes a
 * public key, and raw bytes a SecretKeySpec. The two asymmetric builders share one path. They take
 * a KeyFactory from one of two named providers, chosen by whether the first is installed. If that
 * provider lacks the algorithm, they retry with any installed provider, and they rethrow spec
 * errors as InvalidKeyException. Provider names, message parts and tracing labels all come from
 * the string table that the static initializer fills. The three build methods report entry,
 * exceptions and exit to the tracer whenever one is set.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class ConstructKeys {
    /**
     * Filled once by the static initializer. Indices 0, 3 and 4 are the method tags passed to
     * tracing, 1 and 2 wrap the error message, 5 and 8 name providers, and 6 and 7 set up tracing.
     */
    private static final String[] strings;
    private static String debugComponent = null;
    /**
     * Each trace call is guarded by a null check, so a null instance turns tracing off without
     * changing results.
     */
    private static Debug debug = null;
    private static final NoSuchAlgorithmException passThrough(NoSuchAlgorithmException e) {
	return e;
    }

    /**
     * The caller sees InvalidKeyException for bad encodings and NoSuchAlgorithmException only when
     * no installed provider offers the algorithm.
     */
    static final PrivateKey buildPrivateKey(byte[] encoded, String algorithm)
	throws InvalidKeyException, NoSuchAlgorithmException
    {
	if (debug != null) {
	    debug.entry(Debug.TYPE_PUBLIC, debugComponent, strings[0],
			encoded, algorithm);
	}
	PrivateKey key = null;
	try {
	    KeyFactory factory;
	    // The provider at index 8 is asked for only when the one at index 5 is not registered; the
	    // index 5 provider wins whenever it is present.
	    if (Security.getProvider(strings[5]) == null) {
		factory = KeyFactory.getInstance(algorithm,
						 strings[8]);
	    } else {
		factory = KeyFactory.getInstance(algorithm,
						 strings[5]);
	    }
	    key = factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
	} catch (NoSuchAlgorithmException e1) {
	    if (debug != null) {
		debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[0],
				e1);
	    }
	    // This single-argument getInstance searches all installed providers in preference order,
	    // so the key may come from a provider other than either named one.
	    try {
		KeyFactory factory = KeyFactory.getInstance(algorithm);
		key = factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
	    } catch (NoSuchAlgorithmException e2) {
		if (debug != null) {
		    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[0],
				    e2);
		}
		// The message is built as strings[2] + algorithm + strings[1]; e2 is only traced, not
		// chained as the cause.
		throw new NoSuchAlgorithmException(strings[2] +
						   algorithm +
						   strings[1]);
	    } catch (InvalidKeySpecException ikse) {
		if (debug != null) {
		    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[0],
				    ikse);
		}
		throw new InvalidKeyException(ikse);
	    }
	} catch (InvalidKeySpecException ikse) {
	    if (debug != null) {
		debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[0],
				ikse);
	    }
	    // The spec failure is kept as the cause, so callers can still see why the encoding was
	    // rejected.
	    throw new InvalidKeyException(ikse);
	} catch (NoSuchProviderException nspe) {
	    // Nothing is rethrown here, so key stays null and the method returns null.
	    if (debug != null) {
		debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[0],
				nspe);
	    }
	}
	if (debug != null) {
	    debug.exit(Debug.TYPE_PUBLIC, debugComponent, strings[0], key);
	}
	return key;
    }

    /**
     * Follows the same provider choice, fallback and exception mapping as buildPrivateKey, using
     * an X509EncodedKeySpec and trace tag index 3.
     */
    static final PublicKey buildPublicKey(byte[] encoded, String algorithm)
	throws InvalidKeyException, NoSuchAlgorithmException
    {
	if (debug != null) {
	    debug.entry(Debug.TYPE_PUBLIC, debugComponent, strings[3],
			encoded, algorithm);
	}
	PublicKey key = null;
	try {
	    KeyFactory factory;
	    if (Security.getProvider(strings[5]) == null) {
		factory = KeyFactory.getInstance(algorithm,
						 strings[8]);
	    } else {
		factory = KeyFactory.getInstance(algorithm,
						 strings[5]);
	    }
	    key = factory.generatePublic(new X509EncodedKeySpec(encoded));
	} catch (NoSuchAlgorithmException e1) {
	    if (debug != null) {
		debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[3],
				e1);
	    }
	    try {
		KeyFactory factory = KeyFactory.getInstance(algorithm);
		key = factory.generatePublic(new X509EncodedKeySpec(encoded));
	    } catch (NoSuchAlgorithmException e2) {
		if (debug != null) {
		    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[3],
				    e2);
		}
		throw new NoSuchAlgorithmException(strings[2] +
						   algorithm +
						   strings[1]);
	    } catch (InvalidKeySpecException ikse) {
		if (debug != null) {
		    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[3],
				    ikse);
		}
		throw new InvalidKeyException(ikse);
	    }
	} catch (InvalidKeySpecException ikse) {
	    if (debug != null) {
		debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[3],
				ikse);
	    }
	    throw new InvalidKeyException(ikse);
	} catch (NoSuchProviderException nspe) {
	    if (debug != null) {
		debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[3],
				nspe);
	    }
	}
	if (debug != null) {
	    debug.exit(Debug.TYPE_PUBLIC, debugComponent, strings[3], key);
	}
	return key;
    }

   static final SecretKey buildSecretKey(byte[] keyBytes,
	 				String algorithm)
   {
     if (debug != null) {
         debug.entry(Debug.TYPE_PUBLIC, debugComponent, strings[4], keyBytes, algorithm);
     }  

      // SecretKeySpec throws IllegalArgumentException for null or empty key bytes or a null
      // algorithm; no provider lookup is made.
      SecretKey secret = new SecretKeySpec(keyBytes, algorithm);

      if (debug != null) {
          debug.exit(Debug.TYPE_PUBLIC, debugComponent, strings[4], secret);
      }

      return secret;
   } 


    static {
	// Decode the string table: two encoded blocks, each split into
	// length-prefixed parts and XOR-masked with a per-block key
	String[] decoded = new String[9];
	int count = 0;
	String data = "";
	int dataLength = ""
		.length();
	// The first part's length is fixed here; each later part's length is the char found just after
	// the previous part.
	int partLength = 19;
	int pos = -1;
	int key = 236;
	boolean lastBlock = false;
	while (true) {
	    if (data.isEmpty()) break;
	    pos++;
	    // pos was advanced past the length char, so the part starts right after it.
	    char[] chars = data.substring(pos, pos + partLength).toCharArray();
	    int index = 0;
	    do {
		int mask;
		switch (index % 7) {
		case 0: mask = 136;
		    break;
		case 1: mask = 2;
		    break;
		case 2: mask = 121;
		    break;
		case 3: mask = 41;
		    break;
		case 4: mask = 251;
		    break;
		case 5: mask = 196;
		    break;
		default: mask = 48;
		}
		// The mask repeats every 7 chars. At index 8, 8 % 7 = 1 gives mask 2, and with key 236
		// each char is XORed with 236 ^ 2 = 238.
		chars[index] = (char) (chars[index] ^ (key ^ mask));
		index++;
	    } while (index < chars.length);
	    // Parts are stored in order, so their table index is their position across both blocks.
	    decoded[count++] = new String(chars).intern();
	    pos += partLength;
	    // Remaining data in the block means the char at pos gives the next part's length.
	    if (pos < dataLength) {
		partLength = data.charAt(pos);
		continue;
	    }
	    if (lastBlock) {
		break;
	    }
	    // Switching to the second block resets pos and uses key 73 with a first length of '-'
	    // (45); lastBlock makes the loop end after it.
	    data = "";
	    dataLength = ""
		    .length();
	    partLength = '-';
	    pos = -1;
	    key = 73;
	    lastBlock = true;
	}
	strings = decoded;

	// Tracing needs the decoded table, so it can only be set up after decoding finishes.
	debug = Debug.getInstance(strings[6]);

	debugComponent = strings[7];
    }

}
