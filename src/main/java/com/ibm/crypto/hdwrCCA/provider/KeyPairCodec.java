/*
 * Builds hardware key tokens for elliptic-curve key pairs and turns public-key tokens back into
 * key objects. It does this by passing byte arrays and mutable length holders to native CCA verbs
 * through HIKM. buildKeyPairToken packs the curve type, field size, lengths, private scalar and
 * encoded public point into a key-value block, and buildKeyToken submits that block to CSNDPKBJ.
 * decodePublicKey runs a token through CSNDPKXJ in extractPublicKeyToken, then reads the curve and
 * point fields at fixed offsets. Every method shares the static debug, hexEncoder, string table
 * and bufferSize set once at class load, and buffers that held key material are overwritten with
 * 0x20 once copied.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidParameterSpecException;

final class KeyPairCodec {
    /**
     * Null when tracing is off; every trace call in the class sits behind a null check on this
     * field, so tracing never changes the results.
     */
    private static Debug debug = null;
    private static String debugClass;
    /**
     * Created only when debug is non-null, so the hex dumps inside debug-guarded branches never
     * dereference null.
     */
    private static HexDumpEncoder hexEncoder = null;
    /**
     * Capacity of every scratch buffer and the starting in/out length handed to the native verbs;
     * a token longer than this cannot be returned.
     */
    private static final int bufferSize;
    /**
     * Initialized before the static block below because static initializers run in text order, and
     * that block already indexes this table.
     */
    private static final String[] strings = decrypt();

    static {
        debug = Debug.getInstance(strings[55]);
        debugClass = strings[60];
        hexEncoder = debug != null ? new HexDumpEncoder() : null;

        boolean is4096RNGLSupported = HardwareCapabilities.getIs4096RNGLSupported();

        // Larger hardware support raises the capacity from 2500 to 3500 bytes; the value is fixed
        // for the life of the class.
        bufferSize = is4096RNGLSupported ? 3500 : 2500;

        if (debug != null) {
            debug.text(
                Debug.TYPE_PUBLIC | 0x8000L,
                debugClass,
                strings[47],
                new StringBuilder()
                    .append(HardwareCapabilities.getICSFlevel())
                    .append(strings[66])
                    .append(is4096RNGLSupported)
                    .toString()
            );
        }
    }

    /**
     * Only static methods exist, so no instances are created.
     */
    private KeyPairCodec() {
    }

    /**
     * Packs the pair into a key-value block, gets a token for it from buildKeyToken, wipes the
     * block and returns the token; a null spec throws NullPointerException before any buffer is
     * allocated.
     */
    static byte[] buildKeyPairToken(
        ECPublicKeySpec ecpks,
        ECPrivateKeySpec ecpvks,
        ECHWKeyAttributes ecka
    ) {
        if (debug != null) {
            final Object[] params = {ecpks, ecpvks, ecka};

            debug.entry(
                Debug.TYPE_PUBLIC,
                debugClass,
                strings[37],
                params
            );
        }

        if (ecpks == null || ecpvks == null) {
            final NullPointerException ex = new NullPointerException(strings[54]);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[37], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[37]);
            }

            throw ex;
        }

        final Charset latin1 = StandardCharsets.ISO_8859_1;
        // Passed unchanged to the native verb alongside the rule array; it stays 2 on every usage
        // path below.
        final hikmNativeInteger ruleArrayCount = new hikmNativeInteger(2);
        final byte[] keyValueBuffer = new byte[bufferSize];
        // Stays 0 until the block is fully packed, then carries the packed length into both
        // truncation and the native call.
        final hikmNativeInteger keyValueLength = new hikmNativeInteger(0);
        int len = 0;

        final ECParameterSpec ecParams = ecpks.getParams();
        // Field size in bits, such as 256 for a 256-bit prime field; it is written into the block
        // and logged.
        final int fieldSize = ecParams.getCurve().getField().getFieldSize();
        final String name = CurveRegistry.getCurveName(ecParams);
        // The curve name from the registry selects the type whose code fills the first byte of the
        // block.
        final ECNamedCurve.CurveType type = CurveRegistry.getCurveType(name);

        if (debug != null) {
            debug.text(
                Debug.TYPE_PUBLIC,
                debugClass,
                strings[37],
                new StringBuilder()
                    .append(strings[16])
                    .append(name)
                    .append(strings[63])
                    .append(fieldSize)
                    .append(strings[18])
                    .append(type)
                    .toString()
            );
        }

        byte[] ruleArray;

        // Usage 3 and usage 4 select different rule-array keywords; any other value falls back to
        // whichever of the two DEFAULT_USAGE names.
        switch (ecka.getKeyUsage()) {
            case 3: {
                ruleArray = new String(strings[35]).getBytes(latin1);
                break;
            }
            case 4: {
                // Usage 4 requires hardware support, and without it the method fails instead of
                // falling back to usage 3.
                if (HardwareCapabilities.isKeyManagementUsageSupported()) {
                    ruleArray = new String(strings[51]).getBytes(latin1);
                    break;
                }

                final InternalError err = new InternalError(strings[53]);

                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[37], err);
                    debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[37]);
                }

                throw err;
            }
            default: {
                // Only the two known keywords can result, so the default path never throws.
                ruleArray = ECHWKeyAttributes.DEFAULT_USAGE == 3
                    ? new String(strings[35]).getBytes(latin1)
                    : new String(strings[51]).getBytes(latin1);
                break;
            }
        }

        if (debug != null) {
            debug.text(
                Debug.TYPE_PUBLIC,
                debugClass,
                strings[37],
                strings[57] + new String(ruleArray, latin1)
            );
        }

        // Layout: curve type, field size, private key length, public key length,
        // followed by the private key bytes and the encoded public point.
        final ByteBuffer temp = ByteBuffer.allocate(2);

        // The type code goes in the high byte and zero in the low byte; getShort reads big-endian,
        // so writeShort stores the code first and 00 second.
        temp.put(type.getCode());
        temp.put((byte) 0);
        // Each writeShort stores two bytes at len, so len advances by 2 after each call and the
        // four header fields fill bytes 0 through 7.
        writeShort(temp.getShort(0), keyValueBuffer, len);
        len += 2;
        writeShort((short) fieldSize, keyValueBuffer, len);
        len += 2;

        // BigInteger.toByteArray adds a 0x00 sign byte when the top bit is set, so a 32-byte
        // scalar such as 0x8F... arrives as 33 bytes and is cut back to 32 here.
        final byte[] skBytes = stripLeadingZeros(ecpvks.getS().toByteArray());

        writeShort((short) skBytes.length, keyValueBuffer, len);
        len += 2;

        byte[] ekBytes;

        try {
            // An encoding failure becomes an unchecked exception, so callers of this method see no
            // checked IOException.
            ekBytes = ECParameters.encodePoint(ecpks.getW(), ecParams.getCurve());
        } catch (IOException ex) {
            final RuntimeException err = new RuntimeException(strings[56], ex);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[37], ex);
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[37], err);
                debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[37]);
            }

            throw err;
        }

        // The public length is written only after the point is encoded successfully, and the
        // header lengths must match the byte runs copied after them.
        writeShort((short) ekBytes.length, keyValueBuffer, len);
        len += 2;
        System.arraycopy(skBytes, 0, keyValueBuffer, len, skBytes.length);
        len += skBytes.length;
        System.arraycopy(ekBytes, 0, keyValueBuffer, len, ekBytes.length);
        len += ekBytes.length;
        // Worked example: an 8-byte header, a 32-byte scalar and a 65-byte point give len = 8 + 32
        // + 65 = 105.
        keyValueLength.setValue(len);

        // truncateArray also overwrites keyValueBuffer with 0x20, so from here on only keyValue
        // holds the key bytes.
        final byte[] keyValue = truncateArray(keyValueBuffer, keyValueLength.getValue());
        final byte[] keyToken = buildKeyToken(
            ruleArray,
            ruleArrayCount,
            keyValue,
            keyValueLength
        );

        // The packed private key is wiped once the token exists; if buildKeyToken throws, this
        // line is not reached.
        fillArray(keyValue, (byte) 0x20);

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[37], keyToken);
        }

        return keyToken;
    }

    /**
     * Reads a public key out of a token: extracts the public part natively, checks a marker, reads
     * the curve type, field size and point length at fixed offsets, then rebuilds the point and
     * the key object.
     */
    static ECPublicKey decodePublicKey(byte[] encKeyValue) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, debugClass, strings[13], encKeyValue);
        }

        int offset = 0;
        // Offsets below refer to the extracted token, not to the token passed in.
        byte[] encKeyEx = extractPublicKeyToken(encKeyValue);

        // Byte 8 must be 0x21 and byte 9 must be 0; any other pair is rejected before any field is
        // parsed.
        if (encKeyEx[8] != 0x21 || encKeyEx[9] != 0) {
            final InvalidKeyException ex = new InvalidKeyException(
                new StringBuilder(strings[65])
                    .append(encKeyEx[8])
                    .append(strings[44])
                    .append(encKeyEx[9])
                    .toString()
            );

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[13], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[13]);
            }

            throw ex;
        }

        // The curve section starts at offset 16, with its type code in the first byte.
        offset += 16;

        final ECNamedCurve.CurveType curveType = ECNamedCurve.CurveType.fromCode(encKeyEx[offset]);

        // Skips the type byte and the byte after it, putting offset at 18.
        offset += 2;

        if (debug != null) {
            debug.text(
                Debug.TYPE_PUBLIC,
                debugClass,
                strings[13],
                new StringBuilder()
                    .append(strings[29])
                    .append(curveType)
                    .toString()
            );
        }

        // Bytes 18 and 19 form the field size in big-endian order, ByteBuffer's default; for
        // example 0x01 0x00 gives 256.
        final ByteBuffer bb1 = ByteBuffer.allocate(2);

        bb1.put(encKeyEx[offset++]);
        bb1.put(encKeyEx[offset++]);

        final short fieldSize = bb1.getShort(0);

        if (debug != null) {
            debug.text(
                Debug.TYPE_PUBLIC,
                debugClass,
                strings[13],
                new StringBuilder()
                    .append(strings[40])
                    .append(fieldSize)
                    .toString()
            );
        }

        // Bytes 20 and 21 give the point length the same way, so the point starts at offset 22.
        final ByteBuffer bb2 = ByteBuffer.allocate(2);

        bb2.put(encKeyEx[offset++]);
        bb2.put(encKeyEx[offset++]);

        final short ekLen = bb2.getShort(0);

        if (debug != null) {
            debug.text(
                Debug.TYPE_PUBLIC,
                debugClass,
                strings[13],
                new StringBuilder()
                    .append(strings[64])
                    .append(ekLen)
                    .toString()
            );
        }

        byte[] ekBytes = new byte[ekLen];

        // Copies exactly ekLen bytes from offset 22; a token shorter than 22 + ekLen makes
        // arraycopy throw.
        System.arraycopy(encKeyEx, offset, ekBytes, 0, ekLen);

        // The parameters come from the type-and-size pair, so a curve the registry lacks produces
        // null and the InvalidKeyException below.
        final ECParameterSpec ecParams = CurveRegistry.getParameterSpec(curveType, fieldSize);

        if (ecParams == null) {
            final InvalidKeyException ex = new InvalidKeyException(
                new StringBuilder()
                    .append(strings[9])
                    .append(curveType)
                    .append(strings[21])
                    .append(fieldSize)
                    .toString()
            );

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[13], ex);
                debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[13]);
            }

            throw ex;
        }

        ECPoint ek;

        try {
            ek = ECParameters.decodePoint(ekBytes, ecParams.getCurve());
        } catch (IOException ex) {
            final InvalidKeyException err = new InvalidKeyException(strings[12], ex);

            if (debug != null) {
                // The hex dump is safe here because hexEncoder exists whenever debug does.
                debug.text(
                    Debug.TYPE_PUBLIC,
                    debugClass,
                    strings[13],
                    strings[28] + hexEncoder.encodeBuffer(ekBytes)
                );
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[13], ex);
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[13], err);
                debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[13]);
            }

            throw err;
        }

        ECPublicKey ecPublicKey;

        try {
            // The key keeps the whole extracted token as well as the decoded point and parameters.
            ecPublicKey = new ECPublicKey(encKeyEx, ek, ecParams);
        } catch (InvalidParameterSpecException ex) {
            final InvalidKeyException err = new InvalidKeyException(strings[69], ex);

            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[13], ex);
                debug.exception(Debug.TYPE_PUBLIC, debugClass, strings[13], err);
                debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[13]);
            }

            throw err;
        }

        if (debug != null) {
            debug.exit(Debug.TYPE_PUBLIC, debugClass, strings[13], ecPublicKey);
        }

        return ecPublicKey;
    }

    /**
     * Calls CSNDPKBJ with the rule array and key value and returns the token cut to the length the
     * verb reports; a nonzero return code becomes JCECCARuntimeException carrying the return and
     * reason codes.
     */
    private static byte[] buildKeyToken(
        byte[] ruleArray,
        hikmNativeInteger ruleArrayCount,
        byte[] keyValue,
        hikmNativeInteger keyValueLength
    ) {
        if (debug != null) {
            final Object[] params = {ruleArray, ruleArrayCount, keyValue, keyValueLength};

            debug.entry(
                8192L,
                debugClass,
                strings[43],
                params
            );
        }

        // Every call creates a new HIKM and new holders, so calls do not share any native state.
        final HIKM hikm = new HIKM();

        // The optional inputs are empty arrays with zero lengths, so the verb receives only the
        // rule array and key value.
        byte[] reserved5 = new byte[0];
        byte[] exitData = new byte[0];
        byte[] reserved4 = new byte[0];
        byte[] privateKeyName = new byte[0];
        byte[] userDefined = new byte[0];
        byte[] keyDerivation = new byte[0];
        byte[] reserved3 = new byte[0];
        byte[] keyTokenBuffer = new byte[bufferSize];
        // Return and reason code holders start at 0 and are set by the native call.
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger reserved4Length = new hikmNativeInteger(0);
        hikmNativeInteger privateKeyNameLength = new hikmNativeInteger(0);
        hikmNativeInteger userDefinedLength = new hikmNativeInteger(0);
        hikmNativeInteger keyDerivationLength = new hikmNativeInteger(0);
        hikmNativeInteger reserved3Length = new hikmNativeInteger(0);
        hikmNativeInteger reserved5Length = new hikmNativeInteger(0);
        // In/out holder: it goes in as the buffer capacity and comes back as the real token
        // length.
        hikmNativeInteger keyTokenLength = new hikmNativeInteger(bufferSize);
        // The native call receives a copy of the rule array, not the caller's array.
        byte[] input = ruleArray.clone();

        if (null != debug) {
            String inputHex = '\n' + hexEncoder.encodeBuffer(input);
            String keyValueLengthText = "\n" + keyValue.length;
            String privateKeyNameHex = '\n' + hexEncoder.encodeBuffer(privateKeyName);
            String userDefinedHex = hexEncoder.encodeBuffer(userDefined);
            // Trace of every input before the call; it never changes the arguments passed.
            final String msg = new StringBuilder(strings[30])
                .append(rc.getValue())
                .append(strings[17])
                .append(rs.getValue())
                .append(strings[59])
                .append(ruleArrayCount.getValue())
                .append(strings[15])
                .append(inputHex)
                .append(strings[46])
                .append(keyValueLength.getValue())
                .append(strings[6])
                .append(keyValueLengthText)
                .append(strings[45])
                .append(privateKeyNameLength.getValue())
                .append(strings[38])
                .append(privateKeyNameHex)
                .append(strings[26])
                .append(userDefinedLength)
                .append(strings[50])
                .append(userDefinedHex)
                .append(strings[62])
                .append(keyTokenLength.getValue())
                .append("\n")
                .toString();

            debug.text(
                Debug.TYPE_FINEST,
                debugClass,
                strings[43],
                msg
            );
        }

        // Native CCA call; the resulting token is written to keyTokenBuffer, its length to keyTokenLength.
        try {
            // An IllegalArgumentException from the call becomes a RuntimeException with the
            // original cause attached.
            hikm.CSNDPKBJ(rc, rs, exitDataLength, exitData, ruleArrayCount, input, keyValueLength, keyValue,
                privateKeyNameLength, privateKeyName, userDefinedLength, userDefined, keyDerivationLength, keyDerivation,
                reserved3Length, reserved3, reserved4Length, reserved4, reserved5Length, reserved5, keyTokenLength, keyTokenBuffer);
        } catch (IllegalArgumentException ex) {
            final RuntimeException err = new RuntimeException(
                new StringBuilder(strings[19])
                    .append(ex)
                    .toString(),
                ex
            );

            if (debug != null) {
                debug.exception(8192L, debugClass, strings[43], ex);
                debug.exception(8192L, debugClass, strings[43], err);
                debug.exit(8192L, debugClass, strings[43]);
            }

            throw err;
        }

        if (debug != null) {
            debug.text(
                Debug.TYPE_FINE,
                debugClass,
                strings[43],
                new StringBuilder(strings[34])
                    .append(rc.getValue())
                    .append(strings[25])
                    .append(rs.getValue())
                    .toString()
            );
        }

        // Truncation runs before the return code check, so keyTokenBuffer is wiped even on
        // failure; a reported length of 0 returns the whole buffer unwiped.
        byte[] keyToken = truncateArray(keyTokenBuffer, keyTokenLength.getValue());

        if (debug != null) {
            final String msg = new StringBuilder(strings[8])
                .append(rc.getValue())
                .append(strings[17])
                .append(rs.getValue())
                .append(strings[62])
                .append(keyTokenLength.getValue())
                .append(strings[0])
                .append('\n')
                .append(hexEncoder.encodeBuffer(keyToken))
                .append("\n")
                .toString();

            debug.text(
                Debug.TYPE_FINEST,
                debugClass,
                strings[43],
                msg
            );
        }

        // A nonzero return code throws here even when some token bytes were returned.
        if (rc.getValue() != 0) {
            final JCECCARuntimeException ex = new JCECCARuntimeException(
                1,
                strings[58],
                new StringBuilder(strings[48])
                    .append(rc.getValue())
                    .append(strings[31])
                    .append(rs.getValue())
                    .toString(),
                rc.getValue(),
                rs.getValue()
            );

            if (debug != null) {
                debug.exception(8192L, debugClass, strings[43], ex);
                debug.exit(8192L, debugClass, strings[43]);
            }

            throw ex;
        }

        if (debug != null) {
            debug.exit(8192L, debugClass, strings[43], keyToken);
        }

        return keyToken;
    }

    /**
     * Calls CSNDPKXJ on a copy of keyToken and returns the token it writes, cut to the reported
     * length; the caller's array is left untouched.
     */
    private static byte[] extractPublicKeyToken(byte[] keyToken) {
        if (debug != null) {
            debug.entry(
                8192L,
                debugClass,
                strings[7],
                keyToken
            );
        }

        final HIKM hikm = new HIKM();

        byte[] exitData = new byte[0];
        // An empty rule array with count 0 makes the verb run with no keywords.
        byte[] ruleArray = new byte[0];
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger ruleArrayCount = new hikmNativeInteger(0);
        // The source length always equals the full token length, so the whole token is submitted.
        hikmNativeInteger sourceKeyLength = new hikmNativeInteger(keyToken.length);
        byte[] sourceKey = keyToken.clone();
        byte[] targetKeyBuffer = new byte[bufferSize];
        // In/out like keyTokenLength in buildKeyToken: it starts as the capacity and the verb
        // replaces it with the real length.
        hikmNativeInteger targetKeyLength = new hikmNativeInteger(bufferSize);

        if (null != debug) {
            final String exitDataHex = '\n' + hexEncoder.encodeBuffer(exitData);
            final String ruleArrayHex = '\n' + hexEncoder.encodeBuffer(ruleArray);
            final String sourceKeyHex = '\n' + hexEncoder.encodeBuffer(sourceKey);
            final String msg = new StringBuilder(strings[61])
                .append(rc.getValue())
                .append(strings[49])
                .append(rs.getValue())
                .append(strings[10])
                .append(exitDataLength.getValue())
                .append(strings[52])
                .append(exitDataHex)
                .append(strings[14])
                .append(ruleArrayCount.getValue())
                .append(strings[42])
                .append(ruleArrayHex)
                .append(strings[27])
                .append(sourceKeyLength.getValue())
                .append(strings[68])
                .append(sourceKeyHex)
                .append(strings[22])
                .append(targetKeyLength.getValue())
                .append("\n")
                .toString();

            debug.text(
                Debug.TYPE_FINEST,
                debugClass,
                strings[7],
                msg
            );
        }

        // Native CCA call; the result is written to targetKeyBuffer, its length to targetKeyLength.
        try {
            hikm.CSNDPKXJ(rc, rs, exitDataLength, exitData, ruleArrayCount, ruleArray, sourceKeyLength, sourceKey,
                targetKeyLength, targetKeyBuffer);
        } catch (IllegalArgumentException ex) {
            final RuntimeException err = new RuntimeException(
                new StringBuilder(strings[11])
                    .append(ex)
                    .toString(),
                ex
            );

            if (debug != null) {
                debug.exception(8192L, debugClass, strings[7], ex);
                debug.exception(8192L, debugClass, strings[7], err);
                debug.exit(8192L, debugClass, strings[7]);
            }

            throw err;
        }

        if (debug != null) {
            debug.text(
                Debug.TYPE_FINE,
                debugClass,
                strings[7],
                new StringBuilder(strings[67])
                    .append(rc.getValue())
                    .append(strings[25])
                    .append(rs.getValue())
                    .toString()
            );
        }

        // truncateArray wipes targetKeyBuffer after copying, before the return code is checked.
        byte[] publicKeyToken = truncateArray(targetKeyBuffer, targetKeyLength.getValue());

        if (null != debug) {
            final String exitDataHex = '\n' + hexEncoder.encodeBuffer(exitData);
            final String sourceKeyHex = '\n' + hexEncoder.encodeBuffer(sourceKey);
            final String targetKeyHex = '\n' + hexEncoder.encodeBuffer(publicKeyToken);
            final String msg = new StringBuilder(strings[20])
                .append(rc.getValue())
                .append(strings[49])
                .append(rs.getValue())
                .append(strings[10])
                .append(exitDataLength.getValue())
                .append(strings[52])
                .append(exitDataHex)
                .append(strings[27])
                .append(sourceKeyLength.getValue())
                .append(strings[68])
                .append(sourceKeyHex)
                .append(strings[22])
                .append(targetKeyLength.getValue())
                .append(strings[2])
                .append(targetKeyHex)
                .append("\n")
                .toString();

            debug.text(
                Debug.TYPE_FINEST,
                debugClass,
                strings[7],
                msg
            );
        }

        // As in buildKeyToken, a nonzero return code throws with both codes, and the copy in
        // sourceKey is left unwiped on that path.
        if (rc.getValue() != 0) {
            final JCECCARuntimeException ex = new JCECCARuntimeException(
                1,
                strings[5],
                new StringBuilder(strings[24])
                    .append(rc.getValue())
                    .append(strings[31])
                    .append(rs.getValue())
                    .toString(),
                rc.getValue(),
                rs.getValue()
            );

            if (debug != null) {
                debug.exception(8192L, debugClass, strings[7], ex);
                debug.exit(8192L, debugClass, strings[7]);
            }

            throw ex;
        }

        // Only the local copy is overwritten; keyToken, which the caller owns, keeps its bytes.
        fillArray(sourceKey, (byte) 0x20);

        if (debug != null) {
            debug.exit(8192L, debugClass, strings[7], publicKeyToken);
        }

        return publicKeyToken;
    }

    /**
     * Returns a new array with the first len bytes and overwrites the source with 0x20, so callers
     * must read only the result afterwards.
     */
    private static byte[] truncateArray(byte[] fullArray, int len) {
        if (debug != null) {
            Object[] params = {fullArray, new Integer(len)};

            debug.entry(
                8192L,
                debugClass,
                strings[41],
                params
            );
        }

        // len must lie in 0..fullArray.length; for example a 2500-byte buffer accepts 0 to 2500.
        if (len > fullArray.length || len < 0) {
            final RuntimeException ex = new RuntimeException(
                new StringBuilder(strings[3])
                    .append(fullArray.length)
                    .append(strings[1])
                    .append(len)
                    .toString()
            );

            if (debug != null) {
                debug.exception(8192L, debugClass, strings[41], ex);
                debug.exit(8192L, debugClass, strings[41]);
            }

            throw ex;
        }

        // A length of 0 returns the source array itself, neither copied nor wiped.
        if (len == 0) {
            if (debug != null) {
                debug.text(
                    8192L,
                    debugClass,
                    strings[41],
                    strings[33]
                );
                debug.exit(8192L, debugClass, strings[41], fullArray);
            }

            return fullArray;
        }

        final byte[] truncatedArray = new byte[len];

        if (debug != null) {
            debug.text(
                8192L,
                debugClass,
                strings[41],
                new StringBuilder()
                    .append(strings[32])
                    .append(fullArray.length)
                    .toString()
            );
        }

        System.arraycopy(fullArray, 0, truncatedArray, 0, len);

        if (debug != null) {
            debug.text(
                8192L,
                debugClass,
                strings[41],
                new StringBuilder()
                    .append(strings[4])
                    .append(truncatedArray.length)
                    .toString()
            );
        }

        // The source is wiped only after the copy completes, so the returned bytes are intact.
        fillArray(fullArray, (byte) 0x20);

        if (debug != null) {
            debug.exit(8192L, debugClass, strings[41], truncatedArray);
        }

        return truncatedArray;
    }

    /**
     * Overwrites every element in place; an empty array is left as it is.
     */
    private static void fillArray(byte[] fullArray, byte value) {
        if (debug != null) {
            Object[] params = {fullArray, new Byte(value)};

            debug.entry(
                8192L,
                debugClass,
                strings[39],
                params
            );
        }

        for (int i = 0; i < fullArray.length; i++) {
            fullArray[i] = value;
        }

        if (debug != null) {
            debug.exit(8192L, debugClass, strings[39]);
        }
    }

    /**
     * Writes a short as two bytes starting at offset, most significant byte first, with no bounds
     * check beyond what array indexing does.
     */
    private static void writeShort(short sToWrite, byte[] byteArray, int offset) {
        if (debug != null) {
            Object[] params = {new Short(sToWrite), byteArray, new Integer(offset)};

            debug.entry(
                8192L,
                debugClass,
                strings[23],
                params
            );
        }

        int index = offset;
        // toByteArray gives the shortest two's-complement form: 1 byte for -128..127 and 2 bytes
        // for other short values.
        BigInteger bigIntegerToWrite = new BigInteger(Short.valueOf(sToWrite).toString());

        // A 1-byte form gets a 0x00 before it to fill two bytes; for example 32 becomes 00 20,
        // while 256 is already 01 00 and is copied as is.
        if (bigIntegerToWrite.toByteArray().length != 2) {
            byteArray[index++] = (byte) 0x00;
        }

        System.arraycopy(bigIntegerToWrite.toByteArray(), 0, byteArray, index, bigIntegerToWrite.toByteArray().length);

        if (debug != null) {
            debug.exit(8192L, debugClass, strings[23]);
        }
    }

    /**
     * Drops leading 0x00 bytes but always keeps at least one byte; it returns the same array when
     * nothing is removed.
     */
    private static byte[] stripLeadingZeros(byte[] barray) {
        if (debug != null) {
            debug.entry(8192L, debugClass, strings[36], barray);
        }

        int offset = 0;

        // The loop stops one short of the end, so {0x00} stays {0x00} and {0x00, 0x00, 0x05}
        // becomes {0x05}.
        while (offset < barray.length - 1 && barray[offset] == 0) {
            offset++;
        }

        if (offset == 0) {
            if (debug != null) {
                debug.exit(8192L, debugClass, strings[36], barray);
            }

            return barray;
        }

        // The result is a new array; the input is not changed.
        byte[] reduced = new byte[barray.length - offset];

        System.arraycopy(barray, offset, reduced, 0, reduced.length);

        if (debug != null) {
            debug.exit(8192L, debugClass, strings[36], reduced);
        }

        return reduced;
    }

    /*
     * The string table is stored in two masked segments. Each segment is a run of
     * length-prefixed chunks; every character is XORed with the segment seed and
     * a seven-step key cycle.
     */
    private static String[] decrypt() {
        // There are seventy slots, and the second segment starts writing at the index where the
        // first one stopped.
        final String[] decrypted = new String[70];
        final int count = decryptSegment("", '\u0016', 83, decrypted, 0);

        decryptSegment("", '\u0019', 248, decrypted, count);

        return decrypted;
    }

    /**
     * Walks data chunk by chunk: the first chunk is firstLength characters long, and each later
     * chunk is preceded by one character holding its length. It returns the next free slot in out.
     */
    private static int decryptSegment(String data, int firstLength, int seed, String[] out, int index) {
        // A segment with no characters writes nothing and returns index unchanged.
        if (data.isEmpty()) return index;
        final int[] cycle = {20, 250, 36, 106, 55, 171, 55};
        int length = firstLength;
        int pos = 0;

        while (true) {
            // Each chunk is read from pos, and a length running past the end of data makes
            // substring throw.
            final char[] chars = data.substring(pos, pos + length).toCharArray();

            for (int j = 0; j < chars.length; j++) {
                // The key depends only on the seed and the position within the chunk, so it
                // restarts at the first character of every chunk.
                chars[j] = (char) (chars[j] ^ (seed ^ cycle[j % 7]));
            }

            // Interned, so equal entries share one String instance.
            out[index++] = new String(chars).intern();
            pos += length;

            if (pos >= data.length()) {
                return index;
            }

            // The length character sits right after the chunk that was just read; pos then moves
            // past it to the start of the next chunk.
            length = data.charAt(pos);
            pos++;
        }
    }
}
