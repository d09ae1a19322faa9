/*
 * Holds password-based encryption parameters: a salt, an iteration count, an IV spec, a key length
 * and two object identifiers, one for the HMAC used in key derivation and one for the cipher
 * scheme. The name-taking constructor derives the HMAC identifier, cipher identifier and key
 * length from an algorithm name, and engineInit(AlgorithmParameterSpec) then supplies salt, count
 * and IV spec. Alternatively, engineInit(byte[]) fills every field, including a rebuilt name, from
 * a DER PBES2 structure via parseAlgorithm and parseIv. engineGetEncoded writes the same nesting
 * back, and a static block prepares the shared string table and identifiers before any instance
 * exists.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

abstract class CipherAlgorithmParameters extends AlgorithmParametersSpi {

    /**
     * Trace sink shared by all instances; when it is null, tracing is off, which is why every
     * trace call is guarded by a null check.
     */
    private static Debug debug;
    private static String debugClassName;
    private String algorithmName = null;
    private byte[] salt = null;
    private int iterationCount = 0;
    private AlgorithmParameterSpec parameterSpec = null;
    /**
     * Defaults to the SHA-1 HMAC identifier; the static identifiers are already built when this
     * instance initializer runs.
     */
    private ObjectIdentifier algorithmOid = hmacSHA1Oid;
    private ObjectIdentifier parametersOid = null;
    /**
     * Key length in bits; -1 means not yet known. The constructor rejects that value, and parseIv
     * later forces it to 128.
     */
    private int keyLength = -1;
    /**
     * Message and name table filled by the static block; each index is fixed by the order in which
     * segments are decoded.
     */
    private static final String[] strings;

    CipherAlgorithmParameters() {
    }

    protected CipherAlgorithmParameters(String algorithmName) throws NoSuchAlgorithmException {
        if (debug != null)
            debug.entry(16384L, debugClassName, strings[8], algorithmName);
        this.algorithmName = algorithmName;
        int i;
        // The name must start with the strings[25] prefix and contain the strings[14] separator
        // after index 8. The mode name runs from index 7 up to the separator, and the cipher part
        // starts three characters after it.
        if (algorithmName.startsWith(strings[25]) && (i = algorithmName.indexOf(strings[14], 8)) > 0) {
            String modeName = algorithmName.substring(7, i);
            String cipherName = algorithmName.substring(i + 3);
            int separator;
            // Two key-length layouts are accepted. In the first, digits come before a
            // three-character strings[26] separator and the cipher name follows it. In the second,
            // the cipher name is followed by '_' and digits. A non-numeric length makes
            // Integer.parseInt throw NumberFormatException rather than NoSuchAlgorithmException.
            if ((separator = cipherName.indexOf(strings[26])) > 0) {
                keyLength = Integer.parseInt(cipherName.substring(0, separator));
                cipherName = cipherName.substring(separator + 3);
            } else if ((separator = cipherName.indexOf('_')) > 0) {
                // An optional '/' ends the digits. Example: "ABC_128/XYZ" gives separator 3 and
                // slash 7, so the key length is 128 and the cipher name is "ABC". Without a slash,
                // everything after '_' must be digits.
                int slash = cipherName.indexOf('/', separator + 1);
                if (slash > 0)
                    keyLength = Integer.parseInt(cipherName.substring(separator + 1, slash));
                else
                    keyLength = Integer.parseInt(cipherName.substring(separator + 1));
                cipherName = cipherName.substring(0, separator);
            }
            // Five mode names are accepted, each mapped to the HMAC identifier that
            // engineGetEncoded writes as the key-derivation function; any other mode name throws.
            if (modeName.equals(strings[17])) {
                algorithmOid = hmacSHA1Oid;
            } else if (modeName.equals(strings[13])) {
                algorithmOid = hmacSHA224Oid;
            } else if (modeName.equals(strings[5])) {
                algorithmOid = hmacSHA256Oid;
            } else if (modeName.equals(strings[10])) {
                algorithmOid = hmacSHA384Oid;
            } else if (modeName.equals(strings[9])) {
                algorithmOid = hmacSHA512Oid;
            } else {
                NoSuchAlgorithmException e = new NoSuchAlgorithmException(strings[0] + modeName);
                if (debug != null) {
                    debug.text(16384L, debugClassName, strings[8], strings[0] + modeName);
                    debug.exception(16384L, debugClassName, strings[8], e);
                }
                throw e;
            }
            // Only one cipher name is accepted, and it is compared after any key-length text has
            // been stripped from it.
            if (!cipherName.equals(strings[21])) {
                NoSuchAlgorithmException e = new NoSuchAlgorithmException(strings[3] + cipherName);
                if (debug != null) {
                    debug.text(16384L, debugClassName, strings[8], strings[3] + cipherName);
                    debug.exception(16384L, debugClassName, strings[8], e);
                }
                throw e;
            }
            // Only 128 selects a cipher identifier. A name with no key-length text leaves -1 here
            // and is rejected, as is any other size.
            switch (keyLength) {
            case 128:
                parametersOid = aes128CbcOid;
                break;

            default:
                NoSuchAlgorithmException e = new NoSuchAlgorithmException(strings[3] + keyLength + strings[7] + cipherName);
                if (debug != null) {
                    debug.text(16384L, debugClassName, strings[8], strings[3] + keyLength + strings[7] + cipherName);
                    debug.exception(16384L, debugClassName, strings[8], e);
                }
                throw e;
            }
            if (debug != null)
                debug.exit(16384L, debugClassName, strings[8]);
            return;
        }
        // Reached when the prefix is missing or no separator follows index 8.
        NoSuchAlgorithmException e = new NoSuchAlgorithmException(strings[0] + algorithmName);
        if (debug != null) {
            debug.text(16384L, debugClassName, strings[8], strings[0] + algorithmName);
            debug.exception(16384L, debugClassName, strings[8], e);
        }
        throw e;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec)
            throws InvalidParameterSpecException {
        if (debug != null)
            debug.entry(16384L, debugClassName, strings[24], spec);
        // Only CipherParameterSpec is accepted. Its getKeyBytes() feeds the salt and its
        // getVersion() feeds the iteration count, while the mode, cipher and key length set by the
        // constructor stay unchanged.
        if (spec instanceof CipherParameterSpec) {
            // The salt is a clone, so later changes to the caller's array do not affect this
            // object.
            salt = ((CipherParameterSpec) spec).getKeyBytes().clone();
            iterationCount = ((CipherParameterSpec) spec).getVersion();
            parameterSpec = ((CipherParameterSpec) spec).getParameterSpec();
            if (debug != null) {
                debug.exit(16384L, debugClassName, strings[24]);
            }
        } else {
            InvalidParameterSpecException exception = new InvalidParameterSpecException(strings[1]);
            if (debug != null) {
                debug.text(16384L, debugClassName, strings[24], strings[1]);
                debug.exception(16384L, debugClassName, strings[24], exception);
            }
            throw exception;
        }
    }

    @Override
    protected void engineInit(byte[] encoded)
            throws IOException {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[24]);
        }
        // Parses the outer SEQUENCE. Each getData() read consumes the next item of that sequence's
        // contents, so the reads below must stay in encoding order.
        DerValue derValue = new DerValue(encoded);
        if (derValue.getTag() != DerValue.tag_SequenceOf) {
            IOException exception = new IOException(strings[2]);
            if (debug != null) {
                debug.text(16384L, debugClassName, strings[24], strings[2]);
                debug.exception(16384L, debugClassName, strings[24], exception);
            }
            throw exception;
        }
        // The first item must be the PBES2 identifier; the item after it is the parameter sequence
        // checked below.
        if (!pbes2Oid.equals(derValue.getData().getOID())) {
            IOException exception = new IOException(strings[23]);
            if (debug != null) {
                debug.text(16384L, debugClassName, strings[24], strings[23]);
                debug.exception(16384L, debugClassName, strings[24], exception);
            }
            throw exception;
        }
        if (derValue.getTag() != DerValue.tag_SequenceOf) {
            IOException exception = new IOException(strings[2]);
            if (debug != null) {
                debug.text(16384L, debugClassName, strings[24], strings[2]);
                debug.exception(16384L, debugClassName, strings[24], exception);
            }
            throw exception;
        }
        derValue = derValue.getData().getDerValue();
        if (derValue.getTag() != DerValue.tag_SequenceOf) {
            IOException exception = new IOException(strings[2]);
            if (debug != null) {
                debug.text(16384L, debugClassName, strings[24], strings[2]);
                debug.exception(16384L, debugClassName, strings[24], exception);
            }
            throw exception;
        }
        String modeName = parseAlgorithm(derValue.getData().getDerValue());
        if (derValue.getTag() != DerValue.tag_SequenceOf) {
            IOException exception = new IOException(strings[2]);
            if (debug != null) {
                debug.text(16384L, debugClassName, strings[24], strings[2]);
                debug.exception(16384L, debugClassName, strings[24], exception);
            }
            throw exception;
        } else {
            // Rebuilds the name in the same prefix, mode, separator, cipher layout the constructor
            // parses, so engineToString reflects the decoded contents.
            algorithmName = strings[25] + modeName + strings[14] + parseIv(derValue.getData().getDerValue());
            if (debug != null) {
                debug.exit(16384L, debugClassName, strings[24]);
            }
            return;
        }
    }

    private String parseAlgorithm(DerValue derValue)
            throws IOException {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[20]);
        }
        String modeName = null;
        DerValue element = null;
        // The key-derivation identifier must be PBKDF2; its parameter SEQUENCE follows it in the
        // same stream.
        if (!pbkdf2Oid.equals(derValue.getData().getOID())) {
            IOException exception = new IOException(strings[19]);
            if (debug != null) {
                debug.text(16384L, debugClassName, strings[20], strings[19]);
                debug.exception(16384L, debugClassName, strings[20], exception);
            }
            throw exception;
        }
        if (derValue.getTag() != DerValue.tag_SequenceOf) {
            IOException exception = new IOException(strings[2]);
            if (debug != null) {
                debug.text(16384L, debugClassName, strings[20], strings[2]);
                debug.exception(16384L, debugClassName, strings[20], exception);
            }
            throw exception;
        }
        derValue = derValue.getData().getDerValue();
        if (derValue.getTag() != DerValue.tag_SequenceOf) {
            IOException exception = new IOException(strings[2]);
            if (debug != null) {
                debug.text(16384L, debugClassName, strings[20], strings[2]);
                debug.exception(16384L, debugClassName, strings[20], exception);
            }
            throw exception;
        }
        // The salt must come first as an OCTET STRING; PBKDF2's alternative salt forms are
        // rejected.
        element = derValue.getData().getDerValue();
        if (element.getTag() == DerValue.tag_OctetString) {
            salt = element.getOctetString();
        } else {
            IOException exception = new IOException(strings[28]);
            if (debug != null) {
                debug.text(16384L, debugClassName, strings[20], strings[28]);
                debug.exception(16384L, debugClassName, strings[20], exception);
            }
            throw exception;
        }
        // The iteration count is taken with intValue(), so an INTEGER larger than 32 bits is
        // truncated rather than rejected.
        iterationCount = derValue.getData().getInteger().intValue();
        // The next element is taken as the key length when its tag is 2 (INTEGER). It is stored in
        // bits, so an encoded 16 becomes 128.
        element = derValue.getData().getDerValue();
        if (element.getTag() == 2)
            keyLength = element.getInteger().intValue() * 8;
        if (derValue.getTag() == DerValue.tag_SequenceOf) {
            // The HMAC AlgorithmIdentifier. Its identifier is stored and mapped back to the mode
            // name the constructor would accept, and an unknown identifier throws.
            element = derValue.getData().getDerValue();
            algorithmOid = element.getData().getOID();
            if (hmacSHA1Oid.equals(algorithmOid))
                modeName = strings[17];
            else if (hmacSHA224Oid.equals(algorithmOid))
                modeName = strings[13];
            else if (hmacSHA256Oid.equals(algorithmOid))
                modeName = strings[5];
            else if (hmacSHA384Oid.equals(algorithmOid))
                modeName = strings[10];
            else if (hmacSHA512Oid.equals(algorithmOid))
                modeName = strings[9];
            else {
                IOException exception = new IOException(strings[18]);
                if (debug != null) {
                    debug.text(16384L, debugClassName, strings[20], strings[18]);
                    debug.exception(16384L, debugClassName, strings[20], exception);
                }
                throw exception;
            }
            // Parameters after the HMAC identifier are optional, but if present they must be tag 5
            // (NULL), which is what engineGetEncoded writes.
            if (element.getData().available() != 0) {
                DerValue parameters = element.getData().getDerValue();
                if (parameters.getTag() != 5) {
                    IOException exception = new IOException(strings[27]);
                    if (debug != null) {
                        debug.text(16384L, debugClassName, strings[20], strings[27]);
                        debug.exception(16384L, debugClassName, strings[20], exception);
                    }
                    throw exception;
                }
            }
        }
        if (debug != null)
            debug.exit(16384L, debugClassName, strings[20], modeName);
        return modeName;
    }

    private String parseIv(DerValue derValue)
            throws IOException {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[16]);
        }
        String cipherName = null;
        // The encryption scheme must be the AES-128-CBC identifier, whose parameter is the IV as
        // an OCTET STRING.
        parametersOid = derValue.getData().getOID();
        if (aes128CbcOid.equals(parametersOid)) {
            cipherName = strings[22];
            parameterSpec = new IvParameterSpec(derValue.getData().getOctetString());
            // Overrides any key length read in parseAlgorithm, because only this cipher size is
            // supported.
            keyLength = 128;
            if (debug != null) {
                debug.exit(16384L, debugClassName, strings[16], cipherName);
            }
        } else {
            IOException exception = new IOException(strings[30]);
            if (debug != null) {
                debug.text(16384L, debugClassName, strings[16], strings[30]);
                debug.exception(16384L, debugClassName, strings[16], exception);
            }
            throw exception;
        }
        return cipherName;
    }

    @Override
    protected void engineInit(byte[] encoded, String format)
            throws IOException {
        // The format argument is ignored; DER is the only encoding.
        engineInit(encoded);
    }

    @Override
    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> specClass)
            throws InvalidParameterSpecException {
        // Accepts any class CipherParameterSpec can be assigned to, including
        // AlgorithmParameterSpec itself. Each call returns a new spec built from the current salt,
        // count and IV spec.
        if (CipherParameterSpec.class.isAssignableFrom(specClass))
            return specClass.cast(new CipherParameterSpec(salt, iterationCount, parameterSpec));
        InvalidParameterSpecException exception = new InvalidParameterSpecException(strings[1]);
        if (debug != null) {
            debug.text(16384L, debugClassName, strings[29], strings[1]);
            debug.exception(16384L, debugClassName, strings[29], exception);
        }
        throw exception;
    }

    @Override
    protected byte[] engineGetEncoded()
            throws IOException {
        if (debug != null) {
            debug.entry(16384L, debugClassName, strings[12]);
        }
        // Builds the structure inside out: SEQUENCE { PBES2 id, SEQUENCE { SEQUENCE { PBKDF2 id,
        // SEQUENCE { salt, count, key bytes, SEQUENCE { HMAC id, NULL } } }, SEQUENCE { cipher id,
        // IV } } }, which is the layout engineInit(byte[]) reads.
        DerOutputStream output = new DerOutputStream();
        DerOutputStream contentType = new DerOutputStream();
        contentType.putOID(pbes2Oid);
        DerOutputStream content = new DerOutputStream();
        DerOutputStream dataAlgorithm = new DerOutputStream();
        dataAlgorithm.putOID(pbkdf2Oid);
        DerOutputStream dataAlgorithmParameters = new DerOutputStream();
        dataAlgorithmParameters.putOctetString(salt);
        dataAlgorithmParameters.putInteger(iterationCount);
        // Stored in bits but encoded in bytes, so 128 is written as 16; parseAlgorithm multiplies
        // it back by 8.
        dataAlgorithmParameters.putInteger(keyLength / 8);
        DerOutputStream algorithm = new DerOutputStream();
        algorithm.putOID(algorithmOid);
        algorithm.putNull();
        dataAlgorithmParameters.write(DerValue.tag_SequenceOf, algorithm);
        dataAlgorithm.write(DerValue.tag_SequenceOf, dataAlgorithmParameters);
        content.write(DerValue.tag_SequenceOf, dataAlgorithm);
        DerOutputStream parameters = new DerOutputStream();
        // This requires an earlier init: parametersOid comes from the constructor or parseIv, and
        // the IV spec must already be set, or an IOException is thrown.
        parameters.putOID(parametersOid);
        if (parameterSpec instanceof IvParameterSpec)
            parameters.putOctetString(((IvParameterSpec) parameterSpec).getIV());
        else {
            IOException exception = new IOException(strings[6]);
            if (debug != null) {
                debug.text(16384L, debugClassName, strings[29], strings[6]);
                debug.exception(16384L, debugClassName, strings[29], exception);
            }
            throw exception;
        }
        content.write(DerValue.tag_SequenceOf, parameters);
        // The PBES2 identifier and the content sequence sit side by side in contentType, and the
        // outer write wraps both into the top-level SEQUENCE.
        contentType.write(DerValue.tag_SequenceOf, content);
        output.write(DerValue.tag_SequenceOf, contentType);
        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[12]);
        }
        return output.toByteArray();
    }

    @Override
    protected byte[] engineGetEncoded(String format)
            throws IOException {
        // The format argument is ignored; the DER encoding is always returned.
        return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        // Returns the constructor's name or the one rebuilt by DER init; it is null for an
        // instance made with the no-argument constructor until a DER init runs.
        if (debug != null) {
            debug.exit(16384L, debugClassName, strings[15], algorithmName);
        }
        return algorithmName;
    }

    /**
     * Gives package code the same trace sink and class label used here.
     */
    static Debug getDebug() {
        return debug;
    }

    static String getDebugClassName() {
        return debugClassName;
    }

    private static ObjectIdentifier pbkdf2Oid;
    private static ObjectIdentifier pbes2Oid;
    private static ObjectIdentifier hmacSHA1Oid;
    private static ObjectIdentifier hmacSHA224Oid;
    private static ObjectIdentifier hmacSHA256Oid;
    private static ObjectIdentifier hmacSHA384Oid;
    private static ObjectIdentifier hmacSHA512Oid;
    private static ObjectIdentifier aes128CbcOid;
    private static final int pbkdf2OidComponents[];
    private static final int pbes2OidComponents[];
    private static final int hmacSHA1OidComponents[];
    private static final int hmacSHA224OidComponents[];
    private static final int hmacSHA256OidComponents[];
    private static final int hmacSHA384OidComponents[];
    private static final int hmacSHA512OidComponents[];
    private static final int aes128CbcOidComponents[];

    static {
        // Decodes the string table; each encoded block holds segments that are
        // preceded by a length character, except for the first one.
        String[] decoded = new String[31];
        // State for the segment decoder: count is the next free slot in decoded, segmentLength is
        // the size of the current segment, and blockKey is combined with the per-position mask.
        int count = 0;
        String encoded = "";
        int end = encoded.length();
        char segmentLength = '\u001d';
        int blockKey = 7;
        boolean lastBlock = false;
        int pos = -1;
        while (true) {
            if (encoded.isEmpty()) break;
            pos++;
            char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven values by position within the segment, and each
                // character is XORed with blockKey ^ mask.
                switch (index % 7) {
                case 0:
                    mask = 25;
                    break;

                case 1:
                    mask = 29;
                    break;

                case 2:
                    mask = 126;
                    break;

                case 3:
                    mask = 5;
                    break;

                case 4:
                    mask = 168;
                    break;

                case 5:
                    mask = 125;
                    break;

                default:
                    mask = 65;
                    break;
                }
                chars[index] = (char) (chars[index] ^ (blockKey ^ mask));
                index++;
            } while (index < chars.length);
            // Decoded segments go into consecutive slots, so the index of a string equals its
            // position across both blocks.
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < end) {
                segmentLength = encoded.charAt(pos);
                continue;
            }
            // After the first block runs out, the second block is decoded with its own initial
            // length and key; the loop ends once that block is exhausted.
            if (lastBlock)
                break;
            encoded = "";
            end = encoded.length();
            segmentLength = '\u0016';
            blockKey = 106;
            lastBlock = true;
            pos = -1;
        }
        strings = decoded;
        // The trace sink and class label are looked up from the decoded table, so that table must
        // be complete before this point.
        debug = Debug.getInstance(strings[4]);
        debugClassName = strings[11];
        // Component arrays for the PBKDF2, PBES2, five HMAC and AES-128-CBC identifiers; all
        // identifier matching in this class compares against the objects built from them.
        pbkdf2OidComponents = new int[] {1, 2, 840, 113549, 1, 5, 12};
        pbes2OidComponents = new int[] {1, 2, 840, 113549, 1, 5, 13};
        hmacSHA1OidComponents = new int[] {1, 2, 840, 113549, 2, 7};
        hmacSHA224OidComponents = new int[] {1, 2, 840, 113549, 2, 8};
        hmacSHA256OidComponents = new int[] {1, 2, 840, 113549, 2, 9};
        hmacSHA384OidComponents = new int[] {1, 2, 840, 113549, 2, 10};
        hmacSHA512OidComponents = new int[] {1, 2, 840, 113549, 2, 11};
        aes128CbcOidComponents = new int[] {2, 16, 840, 1, 101, 3, 4, 1, 2};
        try {
            pbkdf2Oid = new ObjectIdentifier(pbkdf2OidComponents);
            pbes2Oid = new ObjectIdentifier(pbes2OidComponents);
            hmacSHA1Oid = new ObjectIdentifier(hmacSHA1OidComponents);
            hmacSHA224Oid = new ObjectIdentifier(hmacSHA224OidComponents);
            hmacSHA256Oid = new ObjectIdentifier(hmacSHA256OidComponents);
            hmacSHA384Oid = new ObjectIdentifier(hmacSHA384OidComponents);
            hmacSHA512Oid = new ObjectIdentifier(hmacSHA512OidComponents);
            aes128CbcOid = new ObjectIdentifier(aes128CbcOidComponents);
        } catch (IOException ioException) {
        }
    }
}
