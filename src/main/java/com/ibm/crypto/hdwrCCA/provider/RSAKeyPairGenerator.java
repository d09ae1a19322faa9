/*
 * Provides an RSA key pair generator whose keys are built by KeyPairUtils with hardware key
 * attributes and an optional token. The constructor sets the largest allowed key size from
 * HardwareCapabilities. Either initialize method checks a requested size (at least 512, at most
 * that limit, a multiple of 8) and stores it with attributes, token and random source.
 * generateKeyPair fills in a missing random source or attributes before handing everything to
 * KeyPairUtils. Debug tracing runs only when the static initializer obtained a Debug instance.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;

/** 
 * This class generates private/public keys for an RSA key.
 * 
 */
public final class RSAKeyPairGenerator extends KeyPairGenerator {
    
    /**
     * Used as-is when generateKeyPair is called before any initialize.
     */
    private int keySize = 1024;
    /**
     * Left null until an initialize call supplies one; generateKeyPair creates a SecureRandom if
     * it is still null.
     */
    java.security.SecureRandom random = null; 
    private RSAKeyHWAttributes attributes = null;
    /**
     * Passed to KeyPairUtils.initialize; the size-only initialize clears it to null.
     */
    private byte[] token;
    private boolean is4096RNGLSupported = false;
	/**
	 * Upper bound checked by both initialize methods; raised to 4096 in the constructor when the
	 * hardware reports that support.
	 */
	private int maxKeySize = 2048;

    // Tracing and debugging variables
    private static Debug debug = null;
    private static String sourceClass;

    private static final String strings[];

    public RSAKeyPairGenerator () {
        super(strings[7]);
        
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, sourceClass, strings[11]);
        try {
        	// Any InvalidParameterException from the capability query is rethrown, so construction
        	// fails and maxKeySize stays at its default.
        	is4096RNGLSupported = HardwareCapabilities.getIs4096RNGLSupported();
        	if(true == is4096RNGLSupported){
        		maxKeySize = 4096;
        	}
        }
		catch (InvalidParameterException e) {
			throw e;
		}
        
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, sourceClass, strings[11], new String(new StringBuilder().append(HardwareCapabilities.getICSFlevel()).append(strings[0]).append(is4096RNGLSupported).toString()));
    }

    /**
     * Initializes the generator from an RSAKeyParameterSpec.
     *
     * @param params  An RSAKeyParameterSpec with the key size, attributes and token.
     * @param random  SecureRandom, optional.
     *
     * @exception InvalidAlgorithmParameterException if the given parameters are inappropriate for this key pair generator.
     * @exception InvalidParameterException if the key size is below 512 bits.
     */
    @Override
    public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidParameterException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, sourceClass, strings[10], params, random);


        // Only RSAKeyParameterSpec carries the attributes and token this generator needs, so any
        // other spec type, including null, is rejected.
        if (!(params instanceof RSAKeyParameterSpec)) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[10], strings[9]);
            throw new InvalidAlgorithmParameterException(strings[4]);
        }
        attributes = ((RSAKeyParameterSpec)params).getAttributes();
        keySize = ((RSAKeyParameterSpec)params).getKeySize();

        // A spec size of 511 fails here, and 520 passes this check; a size above the limit then
        // throws IllegalArgumentException rather than InvalidParameterException.
        if (keySize < 512) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[10], strings[1]);
            throw new InvalidParameterException(strings[1]);
        }
        if (keySize > maxKeySize) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[10], strings[6] + maxKeySize);
            throw new IllegalArgumentException(strings[6] + maxKeySize);
        }
        // Sizes must be whole bytes: 1000 passes because 1000 % 8 is 0, while 1020 is rejected
        // because 1020 % 8 is 4.
        if (keySize % 8 !=0) {
            throw new InvalidAlgorithmParameterException(strings[5]);
        }

        // The token is stored only after every size check passes, so a rejected spec leaves the
        // previous token in place.
        token = ((RSAKeyParameterSpec)params).getToken();
        this.random = random;

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, sourceClass, strings[10]);
    }

    /**
     * Initializes the generator for a given key size.
     *
     * @param size      The strength of the key in bits.
     * @param random    SecureRandom, optional.
     *
     * @exception InvalidParameterException if there is something wrong with the input.
     */
    @Override
    public void initialize(int size, java.security.SecureRandom random) throws InvalidParameterException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, sourceClass, strings[10], new Integer(size), random);

        // Same range and multiple-of-8 rules as the spec path; with the default limit, 3072 is
        // rejected unless the hardware raised maxKeySize to 4096.
        if (size < 512) {
            throw new InvalidParameterException(strings[1]);
        }
        if (size > maxKeySize) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, sourceClass, strings[10], strings[6] + maxKeySize);
            throw new InvalidParameterException(strings[2] + maxKeySize);
        }
        if (size % 8 !=0) {
            throw new InvalidParameterException(strings[5]);
        }

        // Without a spec, default attributes are built and any token from an earlier spec-based
        // initialize is dropped.
        attributes = new RSAKeyHWAttributes((byte) 2, (byte) 4);
        this.keySize = size;
        token = null;
        this.random = random;

        if (debug != null)
            debug.exit(Debug.TYPE_FINE, sourceClass, strings[10]);
    }

    /**
     * Generates a key pair.
     *
     * @return The RSAKeyPair.
     */
    @Override
    public KeyPair generateKeyPair() {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, sourceClass, strings[8]);
        KeyPairUtils keyPairUtils = new KeyPairUtils();

        if (random == null)
            random = new java.security.SecureRandom();

        // Gives the same default attributes as the size-only initialize when neither initialize
        // method was called.
        if (attributes == null)
            attributes = new RSAKeyHWAttributes((byte) 2, (byte) 4);

        keyPairUtils.initialize(keySize, random, attributes, token);

        // Generation runs as a chain: generateKey with a null argument, then buildKeys, then
        // toKeyPair on the result.
        KeyPair keyPair = keyPairUtils.toKeyPair(keyPairUtils.buildKeys(keyPairUtils.generateKey(null)));
		
		if (debug != null)
		    debug.exit(Debug.TYPE_FINE, sourceClass, strings[8], keyPair);
        return keyPair;
    }

    // Decodes the string table (two segments of length-prefixed entries) and initializes the debugger
    static {
        // Fills the string table used for the superclass algorithm name, exception messages and
        // trace text.
        String[] decoded = new String[13];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char entryLength = '\u0016';
        int position = -1;
        // Each segment is read as entries: entryLength gives the length of the current entry, and
        // the character after each entry gives the next entry's length.
        int key = 122;
        boolean lastSegment = false;
        while (true) {
            if (data.isEmpty()) break;
            // Steps past the length character (from -1 to 0 for the first entry), so the substring
            // starts at the entry's first character.
            position++;
            char[] chars = data.substring(position, position + entryLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 133;
                        break;
                    case 1:
                        mask = 107;
                        break;
                    case 2:
                        mask = 3;
                        break;
                    case 3:
                        mask = 178;
                        break;
                    case 4:
                        mask = 83;
                        break;
                    case 5:
                        mask = 16;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                // Each character is XORed with the segment key combined with one of seven masks,
                // chosen by index % 7.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // After an entry, position points at the next length character; once the segment is
            // used up, the loop moves to the second segment with its own key and starting length.
            if ((position += entryLength) < dataLength) {
                entryLength = data.charAt(position);
                continue;
            }
            if (lastSegment) {
                break;
            }
            data = "";
            dataLength = "".length();
            entryLength = '\u0013';
            position = -1;
            key = 67;
            lastSegment = true;
        }
        strings = decoded;
        // The Debug instance may be null, which is why every trace call is guarded.
        debug = Debug.getInstance(strings[12]);
        sourceClass = strings[3];
    }

}
