/*
 * Generates DSA domain parameters p, q and g, either from a caller-supplied spec or by searching
 * for primes from a random seed. engineInit stores the random source. It then either wraps a spec
 * in an AlgorithmParameters object, or records a key size and clears any cached result.
 * engineGenerateParameters returns the cached parameters, or runs generateDsaParams when none
 * exist. That search derives q from hashed seeds, builds candidate p values and calls
 * generateGenerator for g, then stores the triple in the shared params field through
 * initWithParams and initWithSpec.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class generates parameters for the DSA algorithm.
 *
 * @see AlgorithmParameterGeneratorSpi
 */

public class DSAParameterGenerator extends AlgorithmParameterGeneratorSpi
{ 
	/**
	 * Cached result; null means the next engineGenerateParameters call must generate fresh values
	 * using keySize and random.
	 */
	private AlgorithmParameters params;
	private java.security.SecureRandom random;
	/**
	 * Bit length L of p; 1024 unless engineInit(int, ...) sets another value, and not used when
	 * parameters come from a spec.
	 */
	private int keySize = 1024;

	/**
	 * Null when no debug handle is available, so every trace call is guarded by a null check.
	 */
	private static Debug debug;
	private static String className;
	/**
	 * These values are parsed as hexadecimal from the string table in the static initializer.
	 */
	static final BigInteger presetQ;
	static final BigInteger presetP;
	static final BigInteger presetG;

	static final BigInteger presetX;
	static final BigInteger presetY;
	static final BigInteger presetZ;
	static final BigInteger presetW;
	static final BigInteger presetV;
	static final BigInteger presetU;

	private static final BigInteger TWO;
	private static final int Q_LENGTH = 160;
	/**
	 * Seed arithmetic is reduced modulo 2^160 so that seed + k wraps within the range of the
	 * 20-byte seed.
	 */
	private static final BigInteger TWO_POW_160;
	/**
	 * Certainty for isProbablePrime: a composite passes with probability at most 2^-80.
	 */
	private static final int PRIME_CERTAINTY = 80;
	private static final String[] strings;

	public DSAParameterGenerator()
	{ 
		if(debug != null)
		{ 
			debug.entry(Debug.TYPE_FINE, className, strings[3]);
			debug.exit(Debug.TYPE_FINE, className, strings[3]);
		}
	}

	/**
	 * Generate the parameters.
	 */
	@Override
	protected AlgorithmParameters engineGenerateParameters()
	{ 
		if(debug != null)debug.entry(Debug.TYPE_FINE, className, strings[23]);

		// Parameters are generated at most once per initialisation; later calls return the same
		// object until engineInit clears or replaces it.
		if(params == null)generateDsaParams();
		if(debug != null)debug.exit(Debug.TYPE_FINE, className, strings[23], params);
		return params;
	}

	/**
	 * Initialise this object to generate parameters
	 *
	 * @param params: an object which contains the initialisation information.
	 * @param randomSource : a source of randomness.
	 * @exception InvalidAlgorithmParameterException:
	 *	If the parameters in params are not acceptable.
	 */
	@Override
	protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom randomSource)
	    throws InvalidAlgorithmParameterException
	{ 
		if(debug != null)debug.entry(Debug.TYPE_FINE, className, strings[2], new Object[] {
		    params, randomSource
	    });
		// The random source is kept even with a spec, because generation still runs if
		// initWithSpec leaves params null.
		random = randomSource;
		initWithSpec(params);
		if(debug != null)debug.exit(Debug.TYPE_FINE, className, strings[2]);
	}

	private void initWithSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{ 
		if(debug != null)debug.entry(Debug.TYPE_FINE, className, strings[6], params);
		AlgorithmParameters dsaParams;
		try
		{ 
			// If the parameters algorithm is unavailable, params becomes null instead of an error
			// being raised, so engineGenerateParameters falls back to generating values from
			// keySize.
			dsaParams = AlgorithmParameters.getInstance(strings[12]);
		}catch(NoSuchAlgorithmException e)
		{ 
			this.params = null;
			if(debug != null)debug.exit(Debug.TYPE_FINE, className, strings[6]);
			return;
		}
		try
		{ 
			// A spec rejected here is reported as InvalidAlgorithmParameterException, and params
			// keeps its previous value.
			dsaParams.init(params);
		}catch(InvalidParameterSpecException e)
		{ 
			if(debug != null)debug.exception(8192L, className, strings[6], e);
			throw new InvalidAlgorithmParameterException();
		}
		this.params = dsaParams;
		if(debug != null)debug.exit(Debug.TYPE_FINE, className, strings[6]);
	}

	/**
	 * Initialise this object to generate parameters.
	 *
	 * @param keySize : the desired key size.
	 * @param randomSource : a source of randomness.
	 */
	@Override
	protected void engineInit(int keySize, java.security.SecureRandom randomSource)
	{ 
		if(debug != null)debug.entry(Debug.TYPE_FINE, className, strings[2]);
		this.keySize = keySize;
		this.random = randomSource;
		// Clearing params forces the next engineGenerateParameters call to run a new search for
		// this key size.
		this.params = null;
		if(debug != null)debug.exit(Debug.TYPE_FINE, className, strings[2]);
	}

	/**
	 * Generate the p, q and g
	 */
	private void generateDsaParams()
	{ 
		if(debug != null)debug.entry(Debug.TYPE_FINE, className, strings[16]);
		int L, N, outlen, n, g;
		byte[] seed, seedPlusOne, U, K1;
		BigInteger V[], X, p, q;
		BigInteger two = TWO;

		L = keySize;
		N = Q_LENGTH;
		outlen = N;
		// For L = 1024: n = 1023 / 160 = 6 full 160-bit blocks and g = 1023 - 960 = 63 leftover
		// bits, so the hashes supply 1023 bits of X before its top bit is added.
		n = (L - 1) / outlen;
		g = ((L - 1) - n * outlen);
		BigInteger twoPowL_1 = two.pow(L - 1);
		BigInteger twoPowN = TWO_POW_160;
		BigInteger twoPowG = two.pow(g);
		MessageDigest H;
		BigInteger seedValue;

		// a fresh seed is chosen whenever no prime p is found within 4096 attempts
		while(true)
		{ 
			do
			{ 
				seed = new byte[20];
				random.nextBytes(seed);
				seedValue = new BigInteger(1, seed);
				try
				{ 
					// The digest provider is chosen by checking strings[19], then strings[21], and
					// otherwise requesting strings[0]; a missing algorithm or provider aborts with
					// RuntimeException.
					if(Security.getProvider(strings[19]) == null)
					{ 
						if(Security.getProvider(strings[21]) == null) H = MessageDigest.getInstance(strings[5], strings[0]);
						else H = MessageDigest.getInstance(strings[5], strings[21]);
					}
					else H = MessageDigest.getInstance(strings[5], strings[19]);
				}catch(NoSuchAlgorithmException e)
				{ 
					if(debug != null)debug.exception(8192L, className, strings[16], e);
					throw new RuntimeException(e.getMessage());
				}catch(NoSuchProviderException e)
				{ 
					if(debug != null)debug.exception(8192L, className, strings[16], e);
					throw new RuntimeException(e.getMessage());
				}

				// q comes from digest(seed) xor digest((seed + 1) mod 2^160); xorBytes needs both
				// digests to have equal length.
				H.update(seed, 0, seed.length);
				U = H.digest();
				seedValue = seedValue.add(BigInteger.ONE);
				seedPlusOne = seedValue.mod(twoPowN).toByteArray();
				H.reset();
				H.update(seedPlusOne, 0, seedPlusOne.length);
				K1 = H.digest();
				U = xorBytes(U, K1);
				q = new BigInteger(1, U);
				// Setting bit 0 makes q odd, and setting bit 159 fixes its length at exactly 160
				// bits before the primality test.
				q = q.setBit(0); 
				q = q.setBit(N - 1); 
			}while(!q.isProbablePrime(PRIME_CERTAINTY));

			// offset starts at 2 because seed and seed + 1 were used for q; each rejected p
			// advances it by n + 1 (7 when L = 1024), so no hash input repeats.
			BigInteger offset = two;
			InnerLoop: for(int counter = 0;counter < 4096;++counter)
			{ 
				V = new BigInteger[n + 1];
				seedValue = new BigInteger(1, seed);
				seedValue = seedValue.add(offset);
				for(int j = 0;j <= n;++j)
				{ 
					H.reset();
					H.update(seedValue.add(BigInteger.valueOf(j)).mod(twoPowN).toByteArray());
					V[j] = new BigInteger(1, H.digest());
				}
				X = V[0];
				for(int j = 1;j < n;++j)
				{
					// Block j fills bits from j*160 upward; only the last block is cut to g bits,
					// by the mod below.
					X = X.add(V[j].shiftLeft(j * outlen));
				}
				X = X.add(V[n].mod(twoPowG).shiftLeft(n * outlen));


				// Adding 2^(L-1) sets the top bit, giving an L-bit X.
				X = X.add(twoPowL_1);
				BigInteger twoQ = two.multiply(q);
				// Subtracting (X mod 2q) - 1 makes p congruent to 1 mod 2q, so q divides p - 1;
				// this can push p below 2^(L-1), which the next test rejects.
				BigInteger modTwoQMinusOne = X.mod(twoQ).subtract(BigInteger.ONE);
				p = X.subtract(modTwoQMinusOne);
				if(p.compareTo(twoPowL_1) < 0 || !p.isProbablePrime(PRIME_CERTAINTY))
				{
					offset = offset.add(BigInteger.valueOf(n)).add(BigInteger.ONE);
					continue InnerLoop;
				}
				BigInteger gen = generateGenerator(p, q);
				initWithParams(p, q, gen);
				if(debug != null)debug.exit(Debug.TYPE_FINE, className, strings[16]);
				return;
			}
		}

	}

	private void initWithParams(BigInteger p, BigInteger q, BigInteger g)
	{ 
		if(debug != null)debug.entry(Debug.TYPE_FINE, className, strings[9], new Object[] {
		    p, q, g
	    });

		try
		{ 
			initWithSpec(new DSAParameterSpec(p, q, g));
		}catch(InvalidAlgorithmParameterException e)
		{ 
			if(debug != null)debug.exception(8192L, className, strings[9], e);
			throw new RuntimeException(e.toString());
		}
		if(debug != null)debug.exit(Debug.TYPE_FINE, className, strings[9]);
	}

	private BigInteger generateGenerator(BigInteger p, BigInteger q)
	{ 
		if(debug != null)debug.entry(Debug.TYPE_FINE, className, strings[11], new Object[] {
		    p, q
	    });

		BigInteger pSubOne = p.subtract(BigInteger.ONE);
		// The division is exact because p - 1 is a multiple of 2q; since h^(p-1) = 1 mod p and q
		// is prime, any g = h^exp mod p other than 1 has order q.
		BigInteger exp = pSubOne.divide(q);
		BigInteger g, h;
		boolean test1, test2;
		do
		{ 
			do
			{ 
				// Rejection sampling: random values of p's bit length are redrawn until 1 < h < p.
				h = new BigInteger(p.bitLength(), random);
				test1 = h.compareTo(p) < 0;
				if(test1)
					test1 = h.compareTo(BigInteger.ONE) > 0;
			}while(!test1);

			g = h.modPow(exp, p);
			// g = 1 is the only result without order q, so it alone triggers a new h.
			test2 = g.compareTo(BigInteger.ONE) != 0;
		}while(!test2);

		if(debug != null)debug.exit(Debug.TYPE_FINE, className, strings[11], g);
		return g; 
	} 

	private byte[] xorBytes(byte[] A, byte[] B)
	{ 
		// The output length follows A, and B is read at indexes 0 to A.length - 1.
		byte[] xor = new byte[A.length];
		if(debug != null)debug.entry(Debug.TYPE_FINE, className, strings[18], new Object[] {
		    A, B
	    });

		for(int i = 0;i < xor.length;++i)
		{ 
			xor[i] = (byte)(A[i] ^ B[i]);
		}
		if(debug != null)debug.exit(Debug.TYPE_FINE, className, strings[18], xor);

		return xor; 
	} 



	/**
	 * Builds the strings table first, because every later initializer in this block reads from it.
	 */
	static
	{ 
		String[] decoded = new String[24];
		int count = 0;
		// the strings are stored as two blocks of length-prefixed, xor-masked chunks
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = '\n';
		int position = -1;
		int blockKey = 111;
		boolean lastBlock = false;
		while(true)
		{ 
			if (packed.isEmpty()) break;
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do
			{ 
				int mask;
				switch(index % 7)
				{ 
					case 0:
						mask = 26;
						break;
					case 1:
						mask = 3;
						break;
					case 2:
						mask = 35;
						break;
					case 3:
						mask = 195;
						break;
					case 4:
						mask = 71;
						break;
					case 5:
						mask = 63;
						break;
					default:
						mask = 38;
						break;
				}
				// Each char is xored with blockKey combined with a mask chosen by index mod 7; the
				// first block uses key 111 and the second block uses key 78.
				chars[index] = (char)(chars[index] ^ (blockKey ^ mask));
				index++;
			}while(index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if(position < packedLength)
			{ 
				// The char right after a chunk gives the next chunk's length; once a block is used
				// up, the loop switches to the second block and stops after it.
				chunkLength = packed.charAt(position);
				continue;
			}
			if(lastBlock)break;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0100';
			position = -1;
			blockKey = 78;
			lastBlock = true;
		}
		strings = decoded;

		// debug and className are set only after strings is assigned, since both read entries from
		// it.
		debug = Debug.getInstance(strings[17]);
		className = strings[10];
		presetQ = new BigInteger(strings[15], 16);
		presetP = new BigInteger(strings[8], 16);
		presetG = new BigInteger(strings[1], 16);
		presetX = new BigInteger(strings[14], 16);
		presetY = new BigInteger(strings[4], 16);
		presetZ = new BigInteger(strings[20], 16);
		presetW = new BigInteger(strings[13], 16);
		presetV = new BigInteger(strings[7], 16);
		presetU = new BigInteger(strings[22], 16);
		TWO = BigInteger.valueOf(2L);
		TWO_POW_160 = TWO.pow(160);

	}


}
