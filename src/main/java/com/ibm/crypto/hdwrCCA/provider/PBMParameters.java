/*
 * Holds a four-part parameter set (salt bytes, an owf algorithm identifier, an iteration count and
 * a mac algorithm identifier) and converts it between a PBMParameterSpec, a DER SEQUENCE and
 * readable text for the JCA AlgorithmParameters framework. Both engineInit paths fill the four
 * fields and then call validate, so the getters, the encoder and engineToString expect an
 * initialized object. The encoder writes the fields in the same order the decoder reads them.
 * Messages, accepted algorithm names and trace labels come from the static strings table, and
 * every trace call checks debug for null first.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class PBMParameters extends AlgorithmParametersSpi {

    /**
     * Set only by engineInit. After a successful init, validate has confirmed a non-empty salt,
     * owf and mac of the accepted names, and an iterationCount of at least 1.
     */
    private byte[] salt;
    private AlgorithmId owf;
    private int iterationCount;
    private AlgorithmId mac;

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        try {
            if (PBMParameters.debug != null)
                PBMParameters.debug.entry(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[18], paramSpec);
            // Any other spec type is rejected with entry 24, and so is null, because instanceof is
            // false for null.
            if (paramSpec instanceof PBMParameterSpec) {
                // The stored salt is a separate array from the one getSalt returned, so later
                // changes to that array do not reach this object.
                salt = ((PBMParameterSpec) paramSpec).getSalt().clone();
                owf = ((PBMParameterSpec) paramSpec).getOwf();
                iterationCount = ((PBMParameterSpec) paramSpec).getIterationCount();
                mac = ((PBMParameterSpec) paramSpec).getMac();
                validate();
            } else {
                if (PBMParameters.debug != null)
                    PBMParameters.debug.text(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[18], PBMParameters.strings[24]);
                throw new InvalidParameterSpecException(PBMParameters.strings[24]);
            }
            if (PBMParameters.debug != null)
                PBMParameters.debug.exit(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[18]);
        } catch (InvalidParameterSpecException t) {
            throw t;
        }
    }

    /**
     * Checks run in a fixed order and the first failure decides the message. For example, a valid
     * salt and owf with iterationCount 0 fails with entry 3 followed by "0". Trace calls here use
     * level 8192L, not the Debug.TYPE_PUBLIC level of the engine methods.
     */
    private void validate() throws InvalidParameterSpecException {
        try {
            if (PBMParameters.debug != null)
                PBMParameters.debug.entry(8192L, PBMParameters.debugName, PBMParameters.strings[30]);
            if (salt == null || salt.length == 0) {
                if (PBMParameters.debug != null)
                    PBMParameters.debug.text(8192L, PBMParameters.debugName, PBMParameters.strings[30], PBMParameters.strings[2]);
                throw new InvalidParameterSpecException(PBMParameters.strings[2]);
            }
            if (owf == null) {
                if (PBMParameters.debug != null)
                    PBMParameters.debug.text(8192L, PBMParameters.debugName, PBMParameters.strings[30], PBMParameters.strings[12]);
                throw new InvalidParameterSpecException(PBMParameters.strings[12]);
            }
            final String owfAlg = owf.getName();
            // Only the AlgorithmId name is compared, case-insensitively, against table entry 21.
            // Any parameters inside the identifier are not examined.
            if (!(owfAlg.equalsIgnoreCase(PBMParameters.strings[21]))) {
                if (PBMParameters.debug != null)
                    PBMParameters.debug.text(8192L, PBMParameters.debugName, PBMParameters.strings[30], PBMParameters.strings[1] + owfAlg + PBMParameters.strings[26]);
                throw new InvalidParameterSpecException(PBMParameters.strings[1] + owfAlg + PBMParameters.strings[26]);
            }
            // 1 is the smallest accepted count. Zero and negative values are rejected.
            if (iterationCount < 1) {
                if (PBMParameters.debug != null)
                    PBMParameters.debug.text(8192L, PBMParameters.debugName, PBMParameters.strings[30], PBMParameters.strings[3] + iterationCount + "");
                throw new InvalidParameterSpecException(PBMParameters.strings[3] + iterationCount + "");
            }
            if (mac == null) {
                if (PBMParameters.debug != null)
                    PBMParameters.debug.text(8192L, PBMParameters.debugName, PBMParameters.strings[30], PBMParameters.strings[14]);
                throw new InvalidParameterSpecException(PBMParameters.strings[14]);
            }
            final String macAlg = mac.getName();
            // The mac name is matched the same way as owf, against table entry 22.
            if (!(macAlg.equalsIgnoreCase(PBMParameters.strings[22]))) {
                if (PBMParameters.debug != null)
                    PBMParameters.debug.text(8192L, PBMParameters.debugName, PBMParameters.strings[30], PBMParameters.strings[5] + macAlg + PBMParameters.strings[26]);
                throw new InvalidParameterSpecException(PBMParameters.strings[5] + macAlg + PBMParameters.strings[26]);
            }
            if (PBMParameters.debug != null)
                PBMParameters.debug.exit(8192L, PBMParameters.debugName, PBMParameters.strings[30]);
        } catch (InvalidParameterSpecException t) {
            throw t;
        }
    }

    @Override
    protected void engineInit(byte[] encoded) throws IOException {
        try {
            if (PBMParameters.debug != null)
                PBMParameters.debug.entry(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[18], encoded);
            try {
                DerValue val = new DerValue(encoded);
                // DER uses tag 0x30 for both SEQUENCE and SEQUENCE OF, so this accepts an ordinary
                // SEQUENCE.
                if (val.getTag() != DerValue.tag_SequenceOf) {
                    if (PBMParameters.debug != null)
                        PBMParameters.debug.text(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[18], PBMParameters.strings[28]);
                    throw new IOException(PBMParameters.strings[28]);
                }
                // Rewinds the contents stream to the first byte so the four fields are read from
                // the start, in encoding order.
                val.getData().reset();
                // Each available() check before a read turns a missing field into an IOException
                // instead of a read past the end of the contents.
                if (val.getData().available() == 0) {
                    if (PBMParameters.debug != null)
                        PBMParameters.debug.text(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[18], PBMParameters.strings[23]);
                    throw new IOException(PBMParameters.strings[23]);
                }
                // An empty OCTET STRING parses here but is rejected later by validate.
                salt = val.getData().getOctetString();
                if (val.getData().available() == 0) {
                    if (PBMParameters.debug != null)
                        PBMParameters.debug.text(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[18], PBMParameters.strings[27]);
                    throw new IOException(PBMParameters.strings[23]);
                }
                owf = AlgorithmId.parse(val.getData().getDerValue());
                if (val.getData().available() == 0) {
                    if (PBMParameters.debug != null)
                        PBMParameters.debug.text(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[18], PBMParameters.strings[4]);
                    throw new IOException(PBMParameters.strings[23]);
                }
                // intValue keeps only the low 32 bits of the INTEGER, and validate checks the
                // resulting int. An encoded 1000 gives 1000.
                iterationCount = val.getData().getInteger().intValue();
                if (val.getData().available() == 0) {
                    if (PBMParameters.debug != null)
                        PBMParameters.debug.text(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[18], PBMParameters.strings[20]);
                    throw new IOException(PBMParameters.strings[23]);
                }
                mac = AlgorithmId.parse(val.getData().getDerValue());
                // After mac nothing may remain, so trailing elements inside the SEQUENCE are
                // rejected.
                if (val.getData().available() != 0) {
                    if (PBMParameters.debug != null)
                        PBMParameters.debug.text(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[18], PBMParameters.strings[6]);
                    throw new IOException(PBMParameters.strings[6]);
                }
                // This engineInit may only throw IOException, so a validation failure is rewrapped
                // with entry 0 followed by the original exception text.
                try {
                    validate();
                } catch (InvalidParameterSpecException e) {
                    if (PBMParameters.debug != null)
                        PBMParameters.debug.exception(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[18], e);
                    throw new IOException(PBMParameters.strings[0] + e);
                }
            } catch (NumberFormatException ne) {
                if (PBMParameters.debug != null)
                    PBMParameters.debug.exception(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[18], ne);
                throw new IOException(PBMParameters.strings[17]);
            }
            if (PBMParameters.debug != null)
                PBMParameters.debug.exit(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[18]);
        } catch (IOException t) {
            throw t;
        }
    }

    @Override
    protected void engineInit(byte[] encoded, String decodingMethod)
            throws IOException {
        // decodingMethod is ignored, so every format name is decoded as the DER SEQUENCE above.
        engineInit(encoded);
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(
            Class paramSpec) throws InvalidParameterSpecException {
        try {
            if (PBMParameters.debug != null)
                PBMParameters.debug.entry(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[10], paramSpec);
            try {
                // The requested class must be the class named by table entry 15 or a subtype of
                // it. Otherwise entry 24 is thrown.
                if (!(Class.forName(PBMParameters.strings[15]).isAssignableFrom(paramSpec))) {
                    if (PBMParameters.debug != null)
                        PBMParameters.debug.text(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[10], PBMParameters.strings[24]);
                    throw new InvalidParameterSpecException(PBMParameters.strings[24]);
                }
                // Built from the current fields, with the salt array passed as it is. The object
                // must have been initialized first.
                AlgorithmParameterSpec temp = new PBMParameterSpec(salt, owf, iterationCount, mac);
                if (PBMParameters.debug != null)
                    PBMParameters.debug.exit(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[10], temp);
                return temp;
            } catch (ClassNotFoundException ne) {
                if (PBMParameters.debug != null)
                    PBMParameters.debug.exception(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[10], ne);
                throw new InvalidParameterSpecException(PBMParameters.strings[13] + ne.getMessage());
            }
        } catch (InvalidParameterSpecException t) {
            throw t;
        }
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        // ps collects the four encoded fields, and out then wraps them in one SEQUENCE header so
        // the length covers all four.
        final DerOutputStream out = new DerOutputStream();
        final DerOutputStream ps = new DerOutputStream();
        if (PBMParameters.debug != null)
            PBMParameters.debug.entry(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[9]);
        ps.putOctetString(salt);
        owf.encode(ps);
        // BigInteger.valueOf gives minimal DER. For example, 1000 is written as INTEGER 02 02 03
        // E8.
        ps.putInteger(BigInteger.valueOf(iterationCount));
        mac.encode(ps);
        out.write(DerValue.tag_SequenceOf, ps);
        final byte[] result = out.toByteArray();
        if (PBMParameters.debug != null)
            PBMParameters.debug.exit(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[9], result);
        return result;
    }

    @Override
    protected byte[] engineGetEncoded(String encodingType) throws IOException {
        // encodingType is ignored, so every format yields the same DER bytes.
        return engineGetEncoded();
    }

    @Override
    protected String engineToString() {
        if (PBMParameters.debug != null)
            PBMParameters.debug.entry(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[8]);
        // The salt is shown as a hex dump and each field is preceded by a table label. All four
        // fields must be set, since each is dereferenced.
        String s = PBMParameters.strings[11] + (new HexDumpEncoder()).encodeBuffer(salt) + ("");
        s += PBMParameters.strings[25] + owf.toString() + ("");
        // Only the count line ends with an explicit newline here.
        s += PBMParameters.strings[7] + iterationCount + "\n";
        s += PBMParameters.strings[19] + mac.toString() + ("");
        if (PBMParameters.debug != null)
            PBMParameters.debug.exit(Debug.TYPE_PUBLIC, PBMParameters.debugName, PBMParameters.strings[8], s);
        return s;
    }

    private static Debug debug;
    private static String debugName;
    private static final String[] strings;
    static {
        // Decodes the string table: two encoded blocks of length-prefixed parts, each part XORed with a block key and a 7-entry mask.
        String[] decoded = new String[31];
        // count is the next free slot in decoded, which holds 31 entries, and entries up to index
        // 30 are read elsewhere.
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        // The first part's length is fixed. Each later part's length is read from the character
        // just before it.
        int partLength = 30;
        // pos starts at -1 so the pos++ below lands on 0 for the first part. Later that increment
        // steps over the length character.
        int pos = -1;
        int key = 246;
        boolean secondBlock = false;
        while (true) {
            if (encoded.isEmpty()) break;
            pos++;
            // With partLength 30, the first part spans indexes 0 to 29, its length character for
            // the next part sits at 30, and the next part starts at 31.
            String part = encoded.substring(pos, pos + partLength);
            char[] chars = part.toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 156;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 253;
                        break;
                    case 3:
                        mask = 220;
                        break;
                    case 4:
                        mask = 76;
                        break;
                    case 5:
                        mask = 104;
                        break;
                    default:
                        mask = 160;
                        break;
                }
                // Every character is XORed with the block key combined with the mask chosen by
                // index % 7, so the mask sequence repeats every seven characters.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            // Entries are stored in the order the parts appear, which fixes the indexes used
            // throughout the class.
            decoded[count++] = new String(chars).intern();
            pos += partLength;
            // If more input remains in the block, the character at pos gives the next part's
            // length and the loop continues with that part.
            if (pos < encodedLength) {
                partLength = encoded.charAt(pos);
                continue;
            }
            // When a block's input runs out, the loop moves to the second block. Once the second
            // block is exhausted, it stops.
            if (secondBlock) {
                break;
            }
            // The second block starts over from position -1 with its own first length of 9 and key
            // 172, and keeps appending to the same array.
            encoded = "";
            encodedLength = "".length();
            partLength = 9;
            pos = -1;
            key = 172;
            secondBlock = true;
        }
        strings = decoded;
        // The trace instance and its label come from table entries 29 and 16. They are set only
        // after strings is assigned, because both read from it.
        PBMParameters.debug = Debug.getInstance(PBMParameters.strings[29]);
        PBMParameters.debugName = PBMParameters.strings[16];
    }
}
