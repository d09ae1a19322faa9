/*
 * Implements a Java ECDSA signature engine that collects every update into a growing byte buffer
 * and passes the whole message to a Crypto object at sign or verify time. Crypto receives the
 * token taken from the key, not the key's numbers. An init method sets the token, the curve
 * parameters and the State, and empties the buffer. Update calls then append data, and engineSign
 * or engineVerify reads the buffer once and empties it while keeping the State, so the same key
 * can be used again. Signatures leave as a DER SEQUENCE of two INTEGERs and are turned back into
 * fixed-width r || s before verifying.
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
import java.security.SignatureException;
import java.security.spec.ECParameterSpec;

/**
 * ECDSA signature engine that buffers all input data and signs or verifies it
 * with the token of an EC key through {@link Crypto}.
 */
public final class DatawithECDSA extends java.security.SignatureSpi
{
    /**
     * Controls which operation may run. Any update needs a state other than UNINITIALIZED, signing
     * needs SIGN and verifying needs VERIFY. States are compared by identity, which works because
     * State has exactly three fixed instances.
     */
    private State state = State.UNINITIALIZED;
    /**
     * Number of valid bytes at the front of buffer. Bytes past this point are leftovers from
     * earlier messages and are never read.
     */
    private int dataLength = 0;
    private static final int BUFFER_SIZE = 256;
    /**
     * Starting capacity only. engineUpdate swaps in a larger array when needed and nothing shrinks
     * it, so after one long message the big array is kept for later ones.
     */
    private byte buffer[] = new byte[BUFFER_SIZE];
    /**
     * Curve parameters of the last key accepted. decodeSignature reads its field size, which is
     * why both init methods reject a key whose getParams returns null.
     */
    private ECParameterSpec params;
    /**
     * Verify init sets only publicToken and sign init sets only privateToken. The other token
     * keeps whatever an earlier init left in it, and state decides which one is read.
     */
    private byte[] publicToken = null;
    private byte[] privateToken = null;
    /**
     * A null debug turns off all tracing. hexEncoder is created only when debug is non-null, so
     * every use of it sits inside a debug check.
     */
    private static Debug debug;
    private static String debugComponent;
    private static HexDumpEncoder hexEncoder;
    /**
     * Filled by the static block. Exception messages, trace labels and the KeyFactory arguments
     * are all looked up in it by index.
     */
    private static final String strings[];

    /**
     * Accepts an ECPrivateHWKey as it is, or any other ECPrivateKey after converting it with a
     * KeyFactory. Any other key raises InvalidKeyException, so any type outside these two is
     * refused.
     */
    @Override
    protected void engineInitSign(java.security.PrivateKey privateKey)
        throws java.security.InvalidKeyException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[42], privateKey);
        }

        if ((privateKey instanceof ECPrivateHWKey)) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[42], strings[45]);
            }
            ECPrivateHWKey privECKey = (ECPrivateHWKey)privateKey;
            // The token is stored before params is checked, so a key that fails the check below
            // still replaces privateToken, though state and buffered data stay unchanged.
            privateToken = privECKey.getToken();
            params = privECKey.getParams();
            if (params == null) {
                InvalidKeyException invKeyExc = new java.security.InvalidKeyException(strings[2]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[42], invKeyExc);
                    debug.exit(Debug.TYPE_FINE, debugComponent, strings[42]);
                }
                throw invKeyExc;
            }
        } else if ((privateKey instanceof java.security.interfaces.ECPrivateKey)) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[42], strings[16]);
            }

            // The result of translateKey is cast to ECPrivateHWKey, so the factory must return
            // that class or a ClassCastException escapes. An InvalidKeyException from translateKey
            // goes straight to the caller without a trace entry.
            KeyFactory kf = null;
            try {
                kf = java.security.KeyFactory.getInstance(strings[29], strings[5]);
            }
            catch (java.security.NoSuchProviderException nspExc) {
                // A missing provider or algorithm is wrapped in an unchecked RuntimeException with
                // the original as cause, so callers do not see it as a key error.
                RuntimeException rtExc = new RuntimeException(strings[41], nspExc);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[42], nspExc);
                    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[42], rtExc);
                    debug.exit(Debug.TYPE_FINE, debugComponent, strings[42]);
                }
                throw rtExc;
            } catch (java.security.NoSuchAlgorithmException nsaExc) {
                RuntimeException rtExc = new RuntimeException(strings[44], nsaExc);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[42], nsaExc);
                    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[42], rtExc);
                    debug.exit(Debug.TYPE_FINE, debugComponent, strings[42]);
                }
                throw rtExc;
            }
            ECPrivateHWKey privECKey = (ECPrivateHWKey)kf.translateKey(privateKey);
            privateToken = privECKey.getToken();
            params = privECKey.getParams();
            if (params == null) {
                InvalidKeyException invKeyExc = new java.security.InvalidKeyException(strings[2]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[42], invKeyExc);
                    debug.exit(Debug.TYPE_FINE, debugComponent, strings[42]);
                }
                throw invKeyExc;
            }
        }
        else {
            InvalidKeyException invKeyExc = new java.security.InvalidKeyException(strings[32] + privateKey);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[42], invKeyExc);
                debug.exit(Debug.TYPE_FINE, debugComponent, strings[42]);
            }
            throw invKeyExc;
        }

        // Clearing the count discards data buffered under the previous init, so each signature
        // starts from an empty message. Any failure above throws before this point and leaves
        // state and data as they were.
        dataLength = 0;
        state = State.SIGN;
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[42], strings[8] + dataLength + strings[39] + buffer.length);
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[42]);
        }
    }

    /**
     * Mirrors engineInitSign for public keys: an ECPublicKey of this package is used directly, and
     * a standard ECPublicKey is first converted by the same KeyFactory lookup.
     */
    @Override
    protected void engineInitVerify(java.security.PublicKey publicKey)
        throws java.security.InvalidKeyException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[4], publicKey);
        }

        if ((publicKey instanceof ECPublicKey)) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[4], strings[40]);
            }
            ECPublicKey pubECKey = (ECPublicKey)publicKey;
            publicToken = pubECKey.getToken();
            params = pubECKey.getParams();
            if (params == null) {
                InvalidKeyException invKeyExc = new java.security.InvalidKeyException(strings[2]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[4], invKeyExc);
                    debug.exit(Debug.TYPE_FINE, debugComponent, strings[4]);
                }
                throw invKeyExc;
            }
        } else if ((publicKey instanceof java.security.interfaces.ECPublicKey)) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[4], strings[27]);
            }

            KeyFactory kf = null;
            try {
                kf = java.security.KeyFactory.getInstance(strings[29], strings[5]);
            }
            catch (java.security.NoSuchProviderException nspExc) {
                RuntimeException rtExc = new RuntimeException(strings[41], nspExc);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[4], nspExc);
                    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[4], rtExc);
                    debug.exit(Debug.TYPE_FINE, debugComponent, strings[4]);
                }
                throw rtExc;
            } catch (java.security.NoSuchAlgorithmException nsaExc) {
                RuntimeException rtExc = new RuntimeException(strings[44], nsaExc);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[4], nsaExc);
                    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[4], rtExc);
                    debug.exit(Debug.TYPE_FINE, debugComponent, strings[4]);
                }
                throw rtExc;
            }
            // As in sign init, the factory result must be this package's ECPublicKey or the cast
            // throws.
            ECPublicKey pubECKey = (ECPublicKey)kf.translateKey(publicKey);
            publicToken = pubECKey.getToken();
            params = pubECKey.getParams();
            if (params == null) {
                InvalidKeyException invKeyExc = new java.security.InvalidKeyException(strings[2]);
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[4], invKeyExc);
                    debug.exit(Debug.TYPE_FINE, debugComponent, strings[4]);
                }
                throw invKeyExc;
            }
        }
        else {
            InvalidKeyException invKeyExc = new java.security.InvalidKeyException(strings[15] + publicKey);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[4], invKeyExc);
                debug.exit(Debug.TYPE_FINE, debugComponent, strings[4]);
            }
            throw invKeyExc;
        }

        // Same reset as in sign init, so data buffered for a signature is never verified.
        dataLength = 0;
        state = State.VERIFY;
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[4], strings[8] + dataLength + strings[39] + buffer.length);
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[4]);
        }
    }

    /**
     * Wraps the byte in a one-element array so the state check and buffer growth live only in the
     * array overload.
     */
    @Override
    protected void engineUpdate(byte wholeByte) throws java.security.SignatureException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[13], new Byte(wholeByte));
        }

        engineUpdate(new byte[] { wholeByte }, 0, 1);
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[13], strings[8] + dataLength + strings[39] + buffer.length);
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[13]);
        }
    }

    @Override
    protected void engineUpdate(byte[] input, int startPosition, int length) throws java.security.SignatureException
    {
        if (debug != null) {
            Object[] invokeArgs = { input, new Integer(startPosition), new Integer(length) };
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[13], invokeArgs);
        }

        // Updates are refused until one of the init methods has run.
        if (state == State.UNINITIALIZED) {
            SignatureException sigExc = new java.security.SignatureException(strings[17]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[13], sigExc);
                debug.exit(Debug.TYPE_FINE, debugComponent, strings[13]);
            }
            throw sigExc;
        }

        if (input == null) {
            NullPointerException npExc = new NullPointerException(strings[18]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[13], npExc);
                debug.exit(Debug.TYPE_FINE, debugComponent, strings[13]);
            }
            throw npExc;
        }

        // Compares length with input.length - startPosition instead of adding the two, which could
        // overflow. For example, startPosition 10 with length Integer.MAX_VALUE would wrap to a
        // negative sum and pass, but the subtraction rejects it.
        if (startPosition < 0 || startPosition > input.length || length < 0 || length > input.length - startPosition) {
            IndexOutOfBoundsException iooExc = new IndexOutOfBoundsException(strings[12]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[13], iooExc);
                debug.exit(Debug.TYPE_FINE, debugComponent, strings[13]);
            }
            throw iooExc;
        }

        // Grows to the needed size plus BUFFER_SIZE spare bytes. Example: with 200 bytes held and
        // 100 arriving, 300 >= 256, so a 556-byte array is made and the 200 old bytes are copied
        // over. An exact fit also triggers growth because of >=.
        if (dataLength + length >= buffer.length) {
            byte[] tmp = new byte[dataLength + length + BUFFER_SIZE];
            System.arraycopy(buffer, 0, tmp, 0, dataLength);
            buffer = tmp;
        }
        System.arraycopy(input, startPosition, buffer, dataLength, length);
        dataLength += length;
        if (debug != null) {
            debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[13], strings[8] + dataLength + strings[39] + buffer.length);
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[13]);
        }
    }

    /**
     * Signs everything buffered since init or since the last signature, and returns it as DER.
     */
    @Override
    protected byte[] engineSign() throws java.security.SignatureException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[0]);
        }

        // Only an engine initialised for signing may sign. An engine set up for verifying fails
        // here.
        if (state != State.SIGN) {
            SignatureException sigExc = new java.security.SignatureException(strings[43]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[0], sigExc);
                debug.exit(Debug.TYPE_FINE, debugComponent, strings[0]);
            }
            throw sigExc;
        }

        // An empty message is refused. Because data is cleared after each signature, a second sign
        // call with no update in between fails here.
        if (dataLength <= 0) {
            SignatureException sigExc = new java.security.SignatureException(strings[25]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[0], sigExc);
                debug.exit(Debug.TYPE_FINE, debugComponent, strings[0]);
            }
            throw sigExc;
        }

        // Tracing formats every buffered byte, one String.format call per byte.
        if (debug != null)
        {
            StringBuilder buff = new StringBuilder();
            for (int i = 0; i < dataLength; i++) {
                buff.append(String.format(strings[30], new Object[] { new Byte(buffer[i]) }));
            }
            debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[0], strings[11] + buff.toString());
        }
        Crypto crypto =  new Crypto();
        // Crypto receives only the first dataLength bytes of buffer. encodeSignature treats the
        // result as raw r || s.
        byte[] signature = crypto.sign(privateToken, buffer, 0, dataLength, Crypto.Algorithm.ECDSA, false, new String());
        // the engine starts over with empty data after each signature
        dataLength = 0;

        // Encoding happens after the reset, so if it throws, the buffered data is already gone.
        signature = encodeSignature(signature);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[0], signature);
        }
        return signature;
    }

    /**
     * Verifies everything buffered since init or since the last verification against a DER or raw
     * signature.
     */
    @Override
    protected boolean engineVerify(byte[] signature) throws java.security.SignatureException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[23], signature);
        }

        if (state != State.VERIFY) {
            SignatureException sigExc = new java.security.SignatureException(strings[28]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[23], sigExc);
                debug.exit(Debug.TYPE_FINE, debugComponent, strings[23]);
            }
            throw sigExc;
        }

        // The state is checked first, so calling on a wrong-state engine reports that even for a
        // null signature.
        if (signature == null) {
            NullPointerException npExc = new NullPointerException(strings[31]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[23], npExc);
                debug.exit(Debug.TYPE_FINE, debugComponent, strings[23]);
            }
            throw npExc;
        }

        if (dataLength <= 0) {
            SignatureException sigExc = new java.security.SignatureException(strings[22]);
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[23], sigExc);
                debug.exit(Debug.TYPE_FINE, debugComponent, strings[23]);
            }
            throw sigExc;
        }

        if (debug != null) {
            StringBuilder buff = new StringBuilder();
            for (int i = 0; i < dataLength; i++) {
                buff.append(String.format(strings[30], new Object[] { new Byte(buffer[i]) }));
            }
            debug.text(Debug.TYPE_PUBLIC, debugComponent, strings[23], strings[11] + buff.toString());
        }
        // DER input becomes fixed-width r || s. Input that cannot be parsed goes to crypto.verify
        // unchanged, so the token operation decides on it.
        signature = decodeSignature(signature);
        Crypto crypto =  new Crypto();
        // Uses the length of the decoded array, which can differ from the length passed in. The
        // state stays VERIFY for the next message.
        boolean verificationResult = crypto.verify(publicToken, buffer, 0, dataLength, signature, 0, signature.length, Crypto.Algorithm.ECDSA, false, new String());
        // the engine starts over with empty data after each verification
        dataLength = 0;
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[23], verificationResult);
        }
        return verificationResult;
    }

    /**
     * Throws UnsupportedOperationException for every parameter name, not
     * InvalidParameterException.
     */
    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException
    {
        UnsupportedOperationException ops = new UnsupportedOperationException(strings[21]);
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[3], param);
            debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[3], ops);
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[3]);
        }

        throw ops;
    }

    /**
     * Refuses every name and value with UnsupportedOperationException, and changes nothing.
     */
    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException
    {
        UnsupportedOperationException ops = new UnsupportedOperationException(strings[9]);
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[1], param, value);
            debug.exception(Debug.TYPE_PUBLIC, debugComponent, strings[1], ops);
            debug.exit(Debug.TYPE_FINE, debugComponent, strings[1]);
        }
        throw ops;
    }

    /**
     * Turns a DER SEQUENCE of the two INTEGERs r and s into r || s, each padded
     * or cut to the byte size of the curve's field. Input that cannot be parsed
     * is returned unchanged.
     */
    private byte[] decodeSignature(byte[] signature)
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[20], signature);
        }
        byte[] output = null;
        try {
            DerInputStream in = new DerInputStream(signature);
            // Expects r as the first value and s as the second. A malformed or too-short sequence
            // throws inside this try and ends in the catch below.
            DerValue[] values = in.getSequence(2);
            BigInteger numR = values[0].getPositiveBigInteger();
            BigInteger numS = values[1].getPositiveBigInteger();

            // toByteArray is two's complement, so a 256-bit value whose top bit is 1 comes out as
            // 33 bytes with a leading zero. A small value can come out shorter than the field.
            byte[] inR = numR.toByteArray();
            byte[] inS = numS.toByteArray();
            int lenR = inR.length;
            int lenS = inS.length;

            int size = params.getCurve().getField().getFieldSize();
            // Rounds the field size up to whole bytes. Example: a 256-bit field gives 32, and a
            // 521-bit field gives 65.125, which rounds up to 66.
            int length = (int)Math.ceil(size / 8.0F);

            if (debug != null) {
                debug.text(8192L, debugComponent, strings[20], strings[47] + size);
                debug.text(8192L, debugComponent, strings[20], strings[35] + length);
                debug.text(8192L, debugComponent, strings[20], strings[19] + numR.bitLength());
                debug.text(8192L, debugComponent, strings[20], strings[26] + inR.length);
                debug.text(8192L, debugComponent, strings[20], strings[6]);
                debug.text(8192L, debugComponent, strings[20], hexEncoder.encode(inR));
                debug.text(8192L, debugComponent, strings[20], strings[33] + numS.bitLength());
                debug.text(8192L, debugComponent, strings[20], strings[46] + inS.length);
                debug.text(8192L, debugComponent, strings[20], strings[34]);
                debug.text(8192L, debugComponent, strings[20], hexEncoder.encode(inS));
            }

            // Two equal halves: r is right-aligned in the first and s in the second. The new array
            // starts all zero, so short values get leading zero padding.
            output = new byte[2 * length];
            // A longer r keeps only its low-order bytes; a 33-byte r is copied from index 1,
            // dropping the sign byte. A 31-byte r is copied to offset 1, leaving output[0] at
            // zero.
            if (lenR > length)
                System.arraycopy(inR, lenR - length, output, 0, length);
            else {
                System.arraycopy(inR, 0, output, length - lenR, lenR);
            }
            // Same rule for s, aligned so that its last byte lands at the end of output.
            if (lenS > length)
                System.arraycopy(inS, lenS - length, output, output.length - length, length);
            else {
                System.arraycopy(inS, 0, output, output.length - lenS, lenS);
            }
            if (debug != null) {
                debug.text(8192L, debugComponent, strings[20], strings[7] + signature.length);
                debug.text(8192L, debugComponent, strings[20], strings[36] + output.length);
                debug.text(8192L, debugComponent, strings[20], strings[37]);
                debug.text(8192L, debugComponent, strings[20], hexEncoder.encode(output));

                debug.exit(Debug.TYPE_FINE, debugComponent, strings[20], output);
            }

            return output;
        }
        catch (Exception ex) {
            if (debug != null) {
                debug.exception(8192L, debugComponent, strings[20], ex);
                debug.exit(Debug.TYPE_FINE, debugComponent, strings[20], signature);
            }
            return signature;
        }
    }

    /**
     * Turns a raw r || s signature into a DER SEQUENCE of the two INTEGERs.
     */
    private byte[] encodeSignature(byte[] signature)
        throws java.security.SignatureException
    {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugComponent, strings[38], signature);
        }
        if (debug != null) {
            debug.text(8192L, debugComponent, strings[38], strings[37]);
            debug.text(8192L, debugComponent, strings[38], hexEncoder.encode(signature));
        }
        // The first half is r and the second is s; a 64-byte input gives two 32-byte values.
        int len = signature.length / 2;
        byte[] r = new byte[len];
        byte[] s = new byte[len];

        System.arraycopy(signature, 0, r, 0, r.length);
        System.arraycopy(signature, r.length, s, 0, s.length);
        try {
            DerOutputStream out = new DerOutputStream(100);
            // The signum of 1 reads the bytes as unsigned, so a top bit of 1 does not make the
            // value negative. DER then adds a leading zero byte for such values, so an INTEGER may
            // take one byte more than its half.
            out.putInteger(new BigInteger(1, r));
            out.putInteger(new BigInteger(1, s));
            // Wraps the two INTEGERs in a SEQUENCE and returns its full encoding, tag and length
            // included.
            DerValue result = new DerValue(DerValue.tag_SequenceOf, out.toByteArray());
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, debugComponent, strings[38], result.toByteArray());
            }
            return result.toByteArray();
        }
        catch (IOException ex) {
            // An encoding failure surfaces as SignatureException with the IOException as cause.
            SignatureException sigExc = new java.security.SignatureException(strings[10], ex);
            if (debug != null) {
                debug.exception(8192L, debugComponent, strings[38], ex);
                debug.exception(8192L, debugComponent, strings[38], sigExc);
                debug.exit(Debug.TYPE_FINE, debugComponent, strings[38]);
            }
            throw sigExc;
        }
    }

    // Decodes the string table from two encoded blocks of length-prefixed chunks.
    static
    {
        // Holds 48 entries, so every index used in this class must stay below 48.
        String[] decoded = new String[48];
        int ix = 0;
        String s = "";
        int length = s.length();
        int count = 10;
        int offset = -1;
        int key = 53;
        boolean firstBlock = true;

        while (true) {
            if (s.isEmpty()) break;
            offset++;
            char[] chars = s.substring(offset, offset + count).toCharArray();
            int pos = 0;
            do {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 230;
                        break;
                    case 2:
                        mask = 213;
                        break;
                    case 3:
                        mask = 153;
                        break;
                    case 4:
                        mask = 180;
                        break;
                    case 5:
                        mask = 23;
                        break;
                    default:
                        mask = 128;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            decoded[ix++] = new String(chars).intern();

            if ((offset += count) < length) {
                count = s.charAt(offset);
                continue;
            }
            if (!firstBlock) {
                break;
            }
            firstBlock = false;
            s = "";
            length = s.length();
            count = 26;
            offset = -1;
            key = 95;
        }
        strings = decoded;

        // Tracing for the whole class is on only when this lookup returns non-null; the component
        // name used in every trace call is also set here.
        debug = Debug.getInstance(strings[24]);
        debugComponent = strings[14];
        // The hex encoder exists only while tracing, which is why every hexEncoder call is guarded
        // by a debug check.
        hexEncoder = debug != null ? new HexDumpEncoder() : null;
    }

    /**
     * Fixed set of engine states. The private constructor allows no instances beyond the three
     * constants, which makes the == comparisons in the engine valid.
     */
    public static final class State
    {
        public static final State UNINITIALIZED = new State();
        public static final State SIGN = new State();
        public static final State VERIFY = new State();

        private State() {  }
    }
}
