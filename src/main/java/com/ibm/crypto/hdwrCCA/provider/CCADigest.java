/*
 * Computes SHA-family message digests by passing data to a native cryptographic interface through
 * HIKM calls, with one nested subclass per digest size that fixes the algorithm name and digest
 * length. Bytes from engineUpdate collect in a 2048-byte buffer. Each time the buffer fills,
 * processBlock sends the whole buffer as an intermediate segment, and engineDigest sends whatever
 * remains as the final segment and then resets. Between calls the running hash lives in
 * per-instance arrays: chainState is the chaining vector, hashState receives hash output
 * (hashStateWide for two sizes), and firstUse decides whether a call opens a new chain. Each
 * per-size hash method uses the crypto-assist routine when HardwareCapabilities reports it and
 * CSNBOWHJ otherwise, turning a non-zero return code into JCECCARuntimeException.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;

import java.security.DigestException;
import java.security.MessageDigestSpi;

/**
 * Works as a MessageDigestSpi engine whose behaviour is chosen once, in the constructor, by
 * mapping the algorithm name to a mode code. The nested subclasses at the end supply the name and
 * length pairs. A name the constructor does not recognise throws before any buffers are allocated.
 * Implementing Cloneable lets clone rely on Object.clone for the shallow copy before it replaces
 * the arrays.
 */
class CCADigest extends MessageDigestSpi implements Cloneable
{
    /**
     * Number of bytes engineDigest returns and the size of hashState. For example, the SHA256
     * subclass sets it to 32, so hashState is 32 bytes and each final result is 32 bytes.
     */
    private int digestLength = 0;
    /**
     * Name given at construction. It is only compared against table entries to pick the mode and
     * is carried over by clone.
     */
    private String algorithm = null;
    /**
     * Dispatch code read by processBlock: 1, 2, 224, 3 and 5 route to hashSha1, hashSha256,
     * hashSha224, hashSha384 and hashSha512. init and engineReset also test for 3 and 224 to
     * decide whether hashStateWide exists.
     */
    private int mode = 0;
    /**
     * Size of every intermediate segment. An intermediate call always carries exactly this many
     * bytes, while the final call carries the 0 to 2047 bytes left over.
     */
    private static final int BUFFER_SIZE = 2048;
    /**
     * Pending input not yet sent to the native call. Only the first bufferLength bytes are
     * meaningful.
     */
    private byte[] buffer;
    /**
     * Count of pending bytes at the front of buffer. Between calls it stays below BUFFER_SIZE,
     * because a buffer that becomes full is sent at once.
     */
    private int bufferLength;
    /**
     * Free room in buffer, kept as BUFFER_SIZE minus bufferLength. engineUpdate recomputes it on
     * entry and after each copy.
     */
    private int bufferSpace;
    /**
     * True until the first intermediate segment of a message has been sent. Together with whether
     * a call is final, it selects one of four rule arrays. Only the intermediate-and-first path
     * clears it; init and engineReset set it back to true.
     */
    private boolean firstUse = true;
    /**
     * Chaining vector passed in and out of every native call, so each segment continues from the
     * state left by the one before. Its 128 bytes match the chaining vector length of 1024 / 8
     * that each hash method reports.
     */
    private byte[] chainState;
    /**
     * Digest-sized receiver of hash output. The SHA1, SHA256 and SHA512 paths write it directly.
     * The 224 and 384 paths copy the leading bytes of hashStateWide into it on the final call.
     */
    private byte[] hashState;
    /**
     * Wider output area used only by modes 3 and 224, allocated by init at 64 and 32 bytes
     * respectively. For every other mode it stays null, which is why clone, reset and the copy
     * constructor test the mode before touching it.
     */
    private byte[] hashStateWide;
    /**
     * Output length passed as hashLength in hashSha224, four bytes more than the 28-byte digest.
     * The final result takes the leading 28 bytes of the 32 written.
     */
    private static int sha224StateLength;
    /**
     * Output length used by hashSha384: 64 bytes are written, and the 48-byte digest is the
     * leading part of them.
     */
    private static int sha384StateLength;
    /**
     * Trace sink. When it is null, every trace call in the class is skipped, because each one is
     * guarded by a null test.
     */
    private static Debug debug;
    /**
     * Source label passed with every trace entry, exit and text call.
     */
    private static String debugSource;
    /**
     * Table filled by the static block. Indices into it supply algorithm names, the charset for
     * rule arrays, exception messages and trace text.
     */
    private static final String[] strings;
    /**
     * Runs once when the class loads. It fills the string table, sets the two wide state lengths,
     * obtains the trace sink, and constructs HIKM and hikmNativeInteger once.
     */
    static
    {
        // Decodes the string table from its two encoded blocks.
        String[] table = new String[101];
        // Next free slot in the table. Each decoded entry takes the next slot in order, so the
        // indices used throughout the class follow the decode order.
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // Length of the first entry in the block. Each later length is read from the character
        // that follows the previous entry.
        int chunkLength = 36;
        // Starts at -1 because the loop increments before each substring. The first entry
        // therefore starts at 0, and each later entry starts just past its length character.
        int position = -1;
        // Combined with each per-position key before the XOR. The second block switches to a
        // different mask.
        int mask = 192;
        // False while the first block is read. It is set once the loop moves to the second block,
        // so the loop ends when that block runs out.
        boolean lastBlock = false;
        while (true)
        {
            if (encoded.isEmpty()) break;
            position++;
            // Takes exactly chunkLength characters from the current position as the encoded form
            // of one entry.
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do
            {
                int key;
                // The key cycles with the character's index modulo 7, so the same seven keys
                // repeat along each entry.
                switch (index % 7)
                {
                    case 0:
                        key = 171;
                        break;
                    case 1:
                        key = 205;
                        break;
                    case 2:
                        key = 162;
                        break;
                    case 3:
                        key = 244;
                        break;
                    case 4:
                        key = 143;
                        break;
                    case 5:
                        key = 1;
                        break;
                    default:
                        key = 28;
                        break;
                }
                // Each character is XORed with mask ^ key. Applying the same XOR again would
                // restore the input, so decoding and encoding are the same step.
                chars[index] = (char) (chars[index] ^ (mask ^ key));
                index++;
            }
            while (index < chars.length);
            // Interning makes equal entries share one String instance. The constructor still
            // compares names with equals.
            table[count++] = new String(chars).intern();
            // Moves past the entry just read. If characters remain, the one at this position holds
            // the next entry's length.
            position += chunkLength;
            if (position < encodedLength)
            {
                chunkLength = encoded.charAt(position);
                continue;
            }
            // Ends after the second block. After the first block it falls through to load the
            // second.
            if (lastBlock)
            {
                break;
            }
            // Sets up the second block with a fixed first length of 16 and its own mask, then
            // marks it as the last.
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = 16;
            position = -1;
            mask = 80;
            lastBlock = true;
        }
        strings = table;
        // State lengths used for the two truncated sizes. They must be in place before any
        // instance calls init, and a static initialiser guarantees that.
        sha224StateLength = 32;
        sha384StateLength = 64;
        // May yield null, which turns every trace call off through the guards.
        debug = Debug.getInstance(strings[81]);
        debugSource = strings[46];
        // Both constructors run during class initialisation, so any exception from them is raised
        // when the class loads, before any digest object exists.
        new HIKM();
        new hikmNativeInteger(0);
    }

    /**
     * Records the name and length, maps the name to a mode, then calls init to allocate buffers. A
     * name matching none of the five entries throws RuntimeException. The trace entry is written
     * before the check, so a rejected name is still logged.
     */
    public CCADigest(String algorithm, int digestLength)
    {
        if (debug != null)
        {
            Object[] args = new Object[2];
            args[0] = algorithm;
            args[1] = Integer.valueOf(digestLength);
            debug.entry(Debug.TYPE_FINE, debugSource, strings[37], args);
        }
        this.algorithm = algorithm;
        this.digestLength = digestLength;
        // Each branch compares the given name against one table entry. The mode set here decides
        // which hash method processBlock calls for the life of the object.
        if (strings[37].equals(algorithm))
        {
            mode = 1;
        }
        else if (strings[54].equals(algorithm))
        {
            mode = 2;
        }
        else if (strings[33].equals(algorithm))
        {
            mode = 224;
        }
        else if (strings[5].equals(algorithm))
        {
            mode = 3;
        }
        else
        {
            if (strings[20].equals(algorithm))
            {
                mode = 5;
            }
            else
            {
                // Unknown names stop construction here. init has not run yet, so no buffers exist
                // for a rejected object.
                throw new RuntimeException(strings[84]);
            }
        }
        // Must follow mode selection, because init reads mode to decide whether to allocate
        // hashStateWide and at which size.
        init();
    }
    /**
     * Builds a digest that continues the source's message. It chains to the public constructor,
     * which selects the mode and allocates fresh arrays, then replaces those arrays and counters
     * with copies of the source's. The source must be of the same algorithm, since hashStateWide
     * is copied only when this object's mode is 3 or 224 and the copied arrays keep the source's
     * sizes.
     */
    protected CCADigest(String algorithm, int digestLength,CCADigest source)
    {
        this(algorithm,digestLength);
        if (debug != null)
        {
            Object[] args = new Object[3];
            args[0] = algorithm;
            args[1] = Integer.valueOf(digestLength);
            args[2] = source;
            debug.entry(Debug.TYPE_FINE, debugSource, strings[37],
                args);
        }
        this.algorithm = algorithm;
        this.digestLength = digestLength;
        if (strings[37].equals(algorithm))
        {
            mode = 1;
        }
        else if (strings[54].equals(algorithm))
        {
            mode = 2;
        }
        else if (strings[33].equals(algorithm))
        {
            mode = 224;
        }
        else if (strings[5].equals(algorithm))
        {
            mode = 3;
        }
        else
        {
            if (strings[20].equals(algorithm))
            {
                mode = 5;
            }
            else {
                throw new RuntimeException(strings[84]);
            }
        }
        // Each array is cloned rather than shared, so later updates to either object leave the
        // other's pending bytes and chaining state untouched.
        buffer = source.buffer.clone();
        bufferLength = source.bufferLength;
        bufferSpace = source.bufferSpace;
        chainState = source.chainState.clone();
        hashState = source.hashState.clone();
        // Only modes 3 and 224 have a wide buffer. For other modes hashStateWide is null in the
        // source.
        if((mode==3)||(mode==224))
        {
            hashStateWide = source.hashStateWide.clone();
        }
        // Copying firstUse makes the copy's next segment use the same open-or-continue rule the
        // source would have used.
        firstUse = source.firstUse;
    }
    /**
     * Allocates every working array afresh and clears the counters, so any earlier message state
     * is dropped. The constructor calls it after the mode is known. Unlike engineReset, which
     * zeroes the existing arrays, it replaces them.
     */
    public void init()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[67]);
        }
        // The buffer starts empty with all BUFFER_SIZE bytes free, matching the invariant that
        // bufferSpace equals BUFFER_SIZE minus bufferLength.
        buffer = new byte[BUFFER_SIZE];
        bufferLength = 0;
        bufferSpace = BUFFER_SIZE;
        // 128 bytes, the same value each hash method passes as the chaining vector length (1024 /
        // 8).
        chainState = new byte[128];
        // Sized to the digest, for example 20 bytes for SHA1 or 48 for SHA384.
        hashState = new byte[digestLength];
        // Mode 3 gets a 64-byte wide buffer and mode 224 a 32-byte one. Other modes leave
        // hashStateWide unset, which is null on a new object.
        if (mode == 3)
        {
            hashStateWide = new byte[sha384StateLength];
        }
        else
        {
            if (mode == 224)
            {
                hashStateWide = new byte[sha224StateLength];
            }
        }
        firstUse = true;
    }
    /**
     * Zeroes the arrays in place instead of reallocating them, so their sizes stay as init made
     * them. It clears the pending count and sets firstUse, so the next segment opens a new chain.
     * Both digest methods call it after extracting the result, which lets the object be reused for
     * another message.
     */
    @Override
    protected void engineReset()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[31]);
        }
        bufferLength = 0;
        bufferSpace = BUFFER_SIZE;
        java.util.Arrays.fill(chainState, (byte)0);
        java.util.Arrays.fill(hashState, (byte)0);
        // Guarded by mode because hashStateWide is null for the three modes that hash straight
        // into hashState.
        if ((mode == 3)||(mode == 224))
        {
            java.util.Arrays.fill(hashStateWide, (byte)0);
        }
        firstUse = true;
    }
    /**
     * Returns the length fixed at construction. No native call is involved.
     */
    @Override
    protected int engineGetDigestLength()
    {
        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[38],
                digestLength);
        }
        return digestLength;
    }
    /**
     * Wraps the byte in a one-element array and reuses the range path, so all buffering logic
     * lives in one method. Calling the other synchronized method from here is allowed because Java
     * monitors are reentrant.
     */
    @Override
    protected synchronized void engineUpdate(byte input)
    {
        byte[] buf = new byte[1];
        buf[0] = input;
        engineUpdate(buf, 0, 1);
    }
    /**
     * Appends input to buffer. Whenever the buffer reaches exactly BUFFER_SIZE bytes, it sends the
     * whole buffer as an intermediate segment and starts again empty. For example, with 2000 bytes
     * pending and 100 arriving: 48 bytes fill the buffer, 2048 are sent, and the remaining 52
     * become the new pending bytes. A length of zero leaves everything unchanged.
     */
    @Override
    protected synchronized void engineUpdate(byte[] input,final int offset,final int length)
    {
        int consumed = 0;
        // Derived from bufferLength on entry, so the loop starts from the true free space.
        bufferSpace = (BUFFER_SIZE - bufferLength);
        while (consumed < length)
        {
            // The strict comparison sends input that fills the buffer exactly at once. With 2000
            // pending and 48 arriving, 48 is not greater than 48, so the else branch sends the
            // full 2048 bytes and the buffer is left empty rather than full.
            if (bufferSpace > (length - consumed))
            {
                // Everything left fits with room to spare, so it is only appended and the loop
                // ends.
                System.arraycopy(input, offset + consumed, buffer, bufferLength,length - consumed);
                bufferLength += length - consumed;
                bufferSpace = (BUFFER_SIZE - bufferLength);
                consumed = length;
            }
            else
            {
                // Copies just enough to fill the buffer. The remaining input is handled by later
                // iterations.
                System.arraycopy(input, offset + consumed, buffer, bufferLength,bufferSpace);
                // Sends the full buffer with a null output, which the hash methods treat as a
                // non-final segment. They update chainState but return no digest.
                processBlock(buffer, 0, buffer.length, null);
                consumed += bufferSpace;
                // The whole buffer has been consumed by the native call, so pending bytes start
                // again from zero.
                bufferLength = 0;
                bufferSpace = BUFFER_SIZE;
            }
        }
    }
    /**
     * Sends the 0 to 2047 pending bytes as the final segment and returns a new array holding the
     * digest. For example, a 5000-byte message goes out as two 2048-byte intermediate segments and
     * a final 904-byte one. A message under 2048 bytes never cleared firstUse, so it goes out in
     * one call using the single-call rule array.
     */
    @Override
    protected byte[] engineDigest()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[55]);
        }
        byte[] retval = new byte[digestLength];
        // The non-null output marks this call as final. The hash method fills retval with
        // digestLength bytes.
        processBlock(buffer, 0, bufferLength, retval);
        // Reset happens only after the result has been copied into retval, so clearing hashState
        // cannot affect the returned array.
        engineReset();
        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[55],
                retval);
        }
        return retval;
    }
    /**
     * Writes the digest into the caller's array at offset and returns the number of bytes written.
     * Both checks run before any native call, so a rejected request leaves the pending data and
     * chain intact.
     */
    @Override
    protected int engineDigest(byte[] output, int offset, int len)
        throws java.security.DigestException
    {
        if (debug != null)
        {

            Object[] args = new Object[3];
            args[0] = output;
            args[1] = new Integer(offset);
            args[2] = new Integer(len);
            debug.entry(Debug.TYPE_FINE, debugSource, strings[55],
                args);
        }
        // The caller must allow at least digestLength bytes. For example, asking for 20 bytes of a
        // 32-byte digest throws here.
        if (len < digestLength)
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[55],
                    strings[28]);
            }
            throw new DigestException(strings[11]);
        }
        // Checks the room actually available after offset. With digestLength 32, an output of
        // length 40 and offset 10, only 30 bytes remain, so it throws.
        if ((output.length - offset) < digestLength)
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[55],
                    strings[57]);
            }
            throw new DigestException(strings[73]);
        }
        // Hashes into a scratch array first, because each hash method copies output.length bytes
        // starting at index 0. Passing the caller's array directly would ignore offset and copy
        // the wrong length.
        byte[] digest = new byte[digestLength];
        processBlock(buffer, 0, bufferLength, digest);
        System.arraycopy(digest, 0, output, offset, digestLength);
        engineReset();
        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[55],
                digestLength);
        }
        // Only digestLength bytes are written, even when len allows more.
        return digestLength;
    }
    /**
     * Produces an independent copy of an in-progress digest. Object.clone copies the fields
     * shallowly, then each array is replaced by its own clone so the two objects never share
     * buffers. If CloneNotSupportedException is thrown, it is traced and null is returned.
     */
    @Override
    public Object clone()
    {
        if (debug != null)
        {
            debug.entry(Debug.TYPE_FINE, debugSource, strings[7]);
        }
        CCADigest result = null;
        try
        {
            result = (CCADigest)super.clone();
            result.buffer = buffer.clone();
            result.bufferLength = bufferLength;
            result.bufferSpace = bufferSpace;
            result.chainState = chainState.clone();
            result.hashState = hashState.clone();
            // The wide buffer exists only in these two modes. In the others, both objects keep
            // null.
            if((mode==3)||(mode==224))
            {
                result.hashStateWide = hashStateWide.clone();
            }
            result.digestLength = digestLength;
            result.algorithm = algorithm;
            result.mode = mode;
        }
        catch (CloneNotSupportedException e)
        {
            if (debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, debugSource, strings[7],
                    e);
            }
        }
        return result;
    }
    /**
     * Routes one segment to the hash method for this object's mode. A null output means an
     * intermediate segment and a non-null output means the final one, which receives the digest.
     * The default branch does nothing, but no constructor leaves mode outside the five handled
     * values, since unknown names throw.
     */
    private void processBlock(byte[] input,final int offset,final int length,byte[] output) throws RuntimeException
    {
        switch(mode)
        {
            case 1:
                hashSha1(input,offset,length,output);
                break;

            case 2:
                hashSha256(input,offset,length,output);
                break;

            case 5:
                hashSha512(input,offset,length,output);
                break;

            case 3:
                hashSha384(input,offset,length,output);
                break;

            case 224:
                hashSha224(input,offset,length,output);
                break;

            default:
                break;
        }
        return;
    }
    /**
     * Sends one segment to the native hash for mode 1. It builds the call parameters, picks a rule
     * array from firstUse and whether the call is final, copies the segment, and calls the
     * crypto-assist routine or CSNBOWHJ. It then checks the return code and, on the final call,
     * copies hashState into output. chainState and hashState are updated in place, so the next
     * segment continues from them.
     */
    private void hashSha1(byte[] input,final int offset,final int length,byte[] output) throws RuntimeException
    {
        if (debug != null)
        {

            Object[] args = new Object[4];
            args[0] = input;
            args[1] = new Integer(offset);
            args[2] = new Integer(length);
            args[3] = output;
            debug.entry(Debug.TYPE_FINE, debugSource, strings[29],
                args);
        }

        // A new HIKM is created for every segment. No native handle object is kept between calls.
        HIKM hikm = new HIKM();
        // Return and reason codes are output parameters that the native call writes. They start at
        // zero.
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] extendedRCDiagArea = new byte[4];
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        // Count of rule entries supplied with ruleArrayIn, and the same for every rule array
        // chosen below.
        hikmNativeInteger ruleArrayCountIn = new hikmNativeInteger(2);
        byte[] ruleArrayIn = null;
        // The segment length, which is zero on a final call when no bytes are pending.
        hikmNativeInteger messageLength = new hikmNativeInteger(
            length);
        byte[] message = new byte[length];
        // Chaining vector length: 1024 / 8 = 128, the size of chainState.
        hikmNativeInteger chainingVectorLength = new hikmNativeInteger(
            (1024 / 8));
        hikmNativeInteger hashLength = new hikmNativeInteger(
            digestLength);

        try
        {
            // Four cases. Intermediate and first opens a chain and clears firstUse. Intermediate
            // and later continues it. Final and first hashes the whole message in one call. Final
            // after earlier segments closes the chain. For example, a 3000-byte message sends 2048
            // bytes under the opening rule, then 952 under the closing rule.
            if ((output == null) && (firstUse == true))
            {
                // Cleared only when an opening segment is sent. The final paths leave it alone,
                // and engineReset sets it back for the next message.
                firstUse = false;
                // The rule text is turned into bytes using the charset named by strings[51]. A JVM
                // without that charset throws UnsupportedEncodingException, which is handled
                // below.
                ruleArrayIn = new String(strings[1]).getBytes(strings[51]);
            }
            else if (output == null)
            {
                ruleArrayIn = new String(strings[49]).getBytes(strings[51]);
            }
            else if (firstUse == true)
            {
                ruleArrayIn = new String(strings[89]).getBytes(strings[51]);
            }
            else
            {
                ruleArrayIn = new String(strings[56]).getBytes(strings[51]);

            }
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[29],
                    strings[36]);
            }
            // Converted to an unchecked exception because engineUpdate and engineDigest declare no
            // checked exception for it.
            throw new RuntimeException(strings[15]);
        }
        // Copies only the segment into an array of exactly its length, so the native call receives
        // no stale bytes beyond the pending count.
        System.arraycopy(input, offset, message, 0, length);
        // Hash with the crypto assist when present, otherwise through CSNBOWHJ.
        if ((HardwareCapabilities.getIsCryptoAssistPresent())
            && (HardwareCapabilities.getIsSHACryptoAssistPresent()))
        {
            try
            {
                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sRuleArrayIn = encoder.encodeBuffer(ruleArrayIn);
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashState);
                    debug.text(Debug.TYPE_FINEST, debugSource, strings[29],
                        strings[98] + ruleArrayCountIn.getValue() + strings[91] + sRuleArrayIn + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar
                            + strings[97] + messageLength.getValue() + strings[50] + sHashSegment);
                }

                // The crypto-assist routine takes no chaining vector or hash lengths. It reads and
                // rewrites chainState and hashState directly.
                hikm.KXMDSHA(
                    returnCode,
                    reasonCode,

                    ruleArrayCountIn,
                    ruleArrayIn,
                    messageLength,
                    message,
                    chainState,
                    hashState);

                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashState);
                    debug.text(
                        Debug.TYPE_FINEST,
                        debugSource,
                        strings[29],
                        strings[14] + returnCode.getValue() + strings[27] + reasonCode.getValue()
                            + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar + strings[50]
                            + sHashSegment);
                }
            }
            catch (IllegalArgumentException e)
            {
                if (debug != null)
                {
                    debug.entry(Debug.TYPE_FINE, debugSource, strings[29],
                        e);
                }
                // An argument rejected by the call is rethrown as RuntimeException with the
                // original exception's text appended.
                throw new RuntimeException(strings[86] + e);
            }
            if (debug != null)
            {
                debug.text(Debug.TYPE_FINE, debugSource, strings[29],
                    strings[10] + returnCode.getValue() + strings[77] + reasonCode.getValue());
            }
            // Any non-zero return code ends the segment with JCECCARuntimeException, which carries
            // both the return and reason codes for the caller.
            if (returnCode.getValue() != 0)
            {
                if (debug != null)
                {
                    debug.text(
                        Debug.TYPE_PUBLIC,
                        debugSource,
                        strings[29],
                        strings[22] + returnCode.getValue()
                            + strings[83] + reasonCode.getValue());
                }
                throw new JCECCARuntimeException(1, strings[25],
                    strings[22] + returnCode.getValue()
                        + strings[90] + reasonCode.getValue(), returnCode.getValue(),
                    reasonCode.getValue());
            }
        }
        else
        {
            try
            {
                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sRuleArrayIn = encoder.encodeBuffer(ruleArrayIn);
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashState);
                    debug.text(Debug.TYPE_FINEST, debugSource, strings[29],
                        strings[23] + ruleArrayCountIn.getValue() + strings[82] + sRuleArrayIn + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar
                            + strings[97] + messageLength + strings[50] + sHashSegment);
                }

                // Unlike the crypto-assist routine, CSNBOWHJ also takes exit data, a diagnostic
                // area, and explicit chaining vector and hash lengths (128 and digestLength).
                hikm.CSNBOWHJ(
                    returnCode,
                    reasonCode,
                    exitDataLength,
                    extendedRCDiagArea,
                    ruleArrayCountIn,
                    ruleArrayIn,
                    messageLength,
                    message,
                    chainingVectorLength,
                    chainState,
                    hashLength,
                    hashState);

                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashState);
                    debug.text(
                        Debug.TYPE_FINEST,
                        debugSource,
                        strings[29],
                        strings[39] + returnCode.getValue() + strings[27] + reasonCode.getValue()
                            + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar + strings[76]
                            + hashLength.getValue() + strings[50] + sHashSegment);
                }
            }
            catch (IllegalArgumentException e)
            {
                if (debug != null)
                {
                    debug.entry(Debug.TYPE_FINE, debugSource, strings[29],
                        e);
                }
                throw new RuntimeException(strings[87] + e);
            }
            if (debug != null)
            {
                debug.text(Debug.TYPE_FINE, debugSource, strings[29],
                    strings[41] + returnCode.getValue() + strings[77] + reasonCode.getValue());
            }
            // Same failure rule as the crypto-assist branch: any non-zero return code throws, with
            // both codes attached.
            if (returnCode.getValue() != 0)
            {
                if (debug != null)
                {
                    debug.text(
                        Debug.TYPE_PUBLIC,
                        debugSource,
                        strings[29],
                        strings[42] + returnCode.getValue()
                            + strings[83] + reasonCode.getValue());
                }
                throw new JCECCARuntimeException(1, strings[59],
                    strings[42] + returnCode.getValue()
                        + strings[90] + reasonCode.getValue(), returnCode.getValue(),
                    reasonCode.getValue());
            }

        }
        // On the final call output is digestLength bytes, the same size as hashState, so the whole
        // hash state is copied.
        if (output != null)
        {
          System.arraycopy(hashState, 0, output, 0, output.length);
        }
        else
        {
            // An intermediate segment returns nothing. The updated chaining vector is all that
            // carries forward.
            if (debug != null)
            {
              debug.text(Debug.TYPE_PUBLIC, debugSource, strings[29],
                           strings[61]);
            }
        }
        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[29]);
        }
        return;
    }

    /**
     * Same flow as hashSha1, with three differences: the native output goes to the 32-byte
     * hashStateWide rather than hashState, the crypto-assist test uses the SHA-256 capability
     * flag, and the final call keeps only the leading 28 bytes. hashLength is sha224StateLength,
     * so CSNBOWHJ is told 32 bytes, not the digest length.
     */
    private void hashSha224(byte[] input,final int offset,final int length,byte[] output)
    {
        if (debug != null)
        {

            Object[] args = new Object[4];
            args[0] = input;
            args[1] = new Integer(offset);
            args[2] = new Integer(length);
            args[3] = output;
            debug.entry(Debug.TYPE_FINE, debugSource, strings[32],
                args);
        }

        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] extendedRCDiagArea = new byte[4];
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger ruleArrayCountIn = new hikmNativeInteger(2);
        byte[] ruleArrayIn = null;
        hikmNativeInteger messageLength = new hikmNativeInteger(
            length);
        byte[] message = new byte[length];
        hikmNativeInteger chainingVectorLength = new hikmNativeInteger(
            (1024 / 8));
        // 32, the size of hashStateWide in this mode, rather than the 28-byte digest length.
        hikmNativeInteger hashLength = new hikmNativeInteger(
            sha224StateLength);

        try
        {
            // Same four-case choice of rule array as hashSha1, using this size's own table
            // entries.
            if ((output == null) && (firstUse == true))
            {
                firstUse = false;
                ruleArrayIn = new String(strings[48]).getBytes(strings[51]);
            }
            else if (output == null)
            {
                ruleArrayIn = new String(strings[99]).getBytes(strings[51]);
            }
            else if (firstUse == true)
            {
                ruleArrayIn = new String(strings[88]).getBytes(strings[51]);
            }
            else
            {
                ruleArrayIn = new String(strings[80]).getBytes(strings[51]);

            }
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[32],
                    strings[36]);
            }
            throw new RuntimeException(strings[15]);
        }
        // Segment copied into an exact-length array before the native call.
        System.arraycopy(input, offset, message, 0, length);
        // Hash with the crypto assist when present, otherwise through CSNBOWHJ.
        if ((HardwareCapabilities.getIsCryptoAssistPresent())
            && (HardwareCapabilities.getIsSHA256CryptoAssistPresent()))
        {
            try
            {
                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sRuleArrayIn = encoder.encodeBuffer(ruleArrayIn);
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashStateWide);
                    debug.text(Debug.TYPE_FINEST, debugSource, strings[32],
                        strings[44] + ruleArrayCountIn.getValue() + strings[91] + sRuleArrayIn + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar
                            + strings[97] + messageLength.getValue() + strings[50] + sHashSegment);
                }

                // Writes its result into hashStateWide. hashState is untouched until the final
                // copy below.
                hikm.KXMDSHA224(
                    returnCode,
                    reasonCode,

                    ruleArrayCountIn,
                    ruleArrayIn,
                    messageLength,
                    message,
                    chainState,
                    hashStateWide);

                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashStateWide);
                    debug.text(
                        Debug.TYPE_FINEST,
                        debugSource,
                        strings[32],
                        strings[13] + returnCode.getValue() + strings[27] + reasonCode.getValue()
                            + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar + strings[50]
                            + sHashSegment);
                }
            }
            catch (IllegalArgumentException e)
            {
                if (debug != null)
                {
                    debug.entry(Debug.TYPE_FINE, debugSource, strings[32],
                        e);
                }
                throw new RuntimeException(strings[68] + e);
            }
            if (debug != null)
            {
                debug.text(Debug.TYPE_FINE, debugSource, strings[32],
                    strings[3] + returnCode.getValue() + strings[77] + reasonCode.getValue());
            }
            // A non-zero return code throws with both codes attached. No output is copied in that
            // case.
            if (returnCode.getValue() != 0)
            {
                if (debug != null)
                {
                    debug.text(
                        Debug.TYPE_PUBLIC,
                        debugSource,
                        strings[12],
                        strings[71] + returnCode.getValue()
                            + strings[83] + reasonCode.getValue());
                }
                throw new JCECCARuntimeException(1, strings[24],
                    strings[71] + returnCode.getValue()
                        + strings[90] + reasonCode.getValue(), returnCode.getValue(),
                    reasonCode.getValue());
            }
        }
        else
        {
            try
            {
                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sRuleArrayIn = encoder.encodeBuffer(ruleArrayIn);
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashStateWide);
                    debug.text(Debug.TYPE_FINEST, debugSource, strings[32],
                        strings[30] + ruleArrayCountIn.getValue() + strings[82] + sRuleArrayIn + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar
                            + strings[97] + messageLength.getValue() + strings[76] + hashLength.getValue() + strings[50] + sHashSegment);
                }

                // CSNBOWHJ is given hashLength 32 and hashStateWide as the output area.
                hikm.CSNBOWHJ(
                    returnCode,
                    reasonCode,
                    exitDataLength,
                    extendedRCDiagArea,
                    ruleArrayCountIn,
                    ruleArrayIn,
                    messageLength,
                    message,
                    chainingVectorLength,
                    chainState,
                    hashLength,
                    hashStateWide);

                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashStateWide);
                    debug.text(
                        Debug.TYPE_FINEST,
                        debugSource,
                        strings[32],
                        strings[60] + returnCode.getValue() + strings[27] + reasonCode.getValue()
                            + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar + strings[76]
                            + hashLength.getValue() + strings[50] + sHashSegment);
                }
            }
            catch (IllegalArgumentException e)
            {
                if (debug != null)
                {
                    debug.entry(Debug.TYPE_FINE, debugSource, strings[32],
                        e);
                }
                throw new RuntimeException(strings[87] + e);
            }
            if (debug != null)
            {
                debug.text(Debug.TYPE_FINE, debugSource, strings[32],
                    strings[41] + returnCode.getValue() + strings[77] + reasonCode.getValue());
            }
            // Same failure rule as the assist branch.
            if (returnCode.getValue() != 0)
            {
                if (debug != null)
                {
                    debug.text(
                        Debug.TYPE_PUBLIC,
                        debugSource,
                        strings[32],
                        strings[42] + returnCode.getValue()
                            + strings[83] + reasonCode.getValue());
                }
                throw new JCECCARuntimeException(1, strings[59],
                    strings[42] + returnCode.getValue()
                        + strings[90] + reasonCode.getValue(), returnCode.getValue(),
                    reasonCode.getValue());
            }

        }
        // Output is 28 bytes, so only the leading 28 of the 32 wide bytes are copied. The same
        // bytes are also copied into hashState.
        if (output != null)
        {
           System.arraycopy(hashStateWide, 0, output, 0, output.length);
            System
            .arraycopy(hashStateWide, 0, hashState, 0, hashState.length);
        }
        else
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[32],
                strings[61]);
            }
        }
        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[32]);
        }
        return;
    }
    /**
     * Same flow as hashSha1. The output goes straight into hashState with hashLength equal to
     * digestLength (32), and the crypto-assist test uses the SHA-256 capability flag.
     */
    private void hashSha256(byte[] input,final int offset,final int length,byte[] output)
    {
        if (debug != null)
        {

            Object[] args = new Object[4];
            args[0] = input;
            args[1] = new Integer(offset);
            args[2] = new Integer(length);
            args[3] = output;
            debug.entry(Debug.TYPE_FINE, debugSource, strings[12],
                args);
        }

        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] extendedRCDiagArea = new byte[4];
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger ruleArrayCountIn = new hikmNativeInteger(2);
        byte[] ruleArrayIn = null;
        hikmNativeInteger messageLength = new hikmNativeInteger(
            length);
        byte[] message = new byte[length];
        hikmNativeInteger chainingVectorLength = new hikmNativeInteger(
            (1024 / 8));
        hikmNativeInteger hashLength = new hikmNativeInteger(
            digestLength);

        try
        {
            // Same four-case rule array choice, with this size's own table entries.
            if ((output == null) && (firstUse == true))
            {
                firstUse = false;
                ruleArrayIn = new String(strings[26]).getBytes(strings[51]);
            }
            else if (output == null)
            {
                ruleArrayIn = new String(strings[45]).getBytes(strings[51]);
            }
            else if (firstUse == true)
            {
                ruleArrayIn = new String(strings[8]).getBytes(strings[51]);
            }
            else
            {
                ruleArrayIn = new String(strings[78]).getBytes(strings[51]);
            }
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[12],
                    strings[36]);
            }
            throw new RuntimeException(strings[15]);
        }
        // Segment copied into an exact-length array.
        System.arraycopy(input, offset, message, 0, length);
        // Hash with the crypto assist when present, otherwise through CSNBOWHJ.
        if ((HardwareCapabilities.getIsCryptoAssistPresent())
            && (HardwareCapabilities.getIsSHA256CryptoAssistPresent()))
        {
            try
            {
                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sRuleArrayIn = encoder.encodeBuffer(ruleArrayIn);
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashState);
                    debug
                        .text(
                            Debug.TYPE_FINEST,
                            debugSource,
                            strings[12],
                            strings[69] + ruleArrayCountIn.getValue() + strings[91] + sRuleArrayIn + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar
                                + strings[97] + messageLength.getValue() + strings[50]
                                + sHashSegment);
                }

                // Reads and rewrites chainState and hashState directly. No length parameters are
                // passed on this path.
                hikm.KXMDSHA256(
                    returnCode,
                    reasonCode,

                    ruleArrayCountIn,
                    ruleArrayIn,
                    messageLength,
                    message,
                    chainState,
                    hashState);

                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashState);
                    debug.text(
                        Debug.TYPE_FINEST,
                        debugSource,
                        strings[12],
                        strings[2] + returnCode.getValue() + strings[27] + reasonCode.getValue()
                            + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar + strings[50]
                            + sHashSegment);
                }
            }
            catch (IllegalArgumentException e)
            {
                if (debug != null)
                {
                    debug.entry(Debug.TYPE_FINE, debugSource, strings[12],
                        e);
                }
                throw new RuntimeException(strings[70] + e);
            }
            if (debug != null)
            {
                debug.text(Debug.TYPE_FINE, debugSource, strings[12],
                    strings[19] + returnCode.getValue() + strings[77] + reasonCode.getValue());
            }
            // A non-zero return code throws with both codes attached.
            if (returnCode.getValue() != 0)
            {
                if (debug != null)
                {
                    debug.text(
                        Debug.TYPE_PUBLIC,
                        debugSource,
                        strings[12],
                        strings[35] + returnCode.getValue()
                            + strings[83] + reasonCode.getValue());
                }
                throw new JCECCARuntimeException(1, strings[64],
                    strings[35] + returnCode.getValue()
                        + strings[90] + reasonCode.getValue(), returnCode.getValue(),
                    reasonCode.getValue());
            }
        }
        else
        {
            try
            {
                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sRuleArrayIn = encoder.encodeBuffer(ruleArrayIn);
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashState);
                    debug
                        .text(
                            Debug.TYPE_FINEST,
                            debugSource,
                            strings[12],
                            strings[16] + ruleArrayCountIn.getValue() + strings[82] + sRuleArrayIn + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar
                                + strings[97] + messageLength.getValue() + strings[50]
                                + sHashSegment);
                }

                // CSNBOWHJ is told a 128-byte chaining vector and a hash length of 32, matching
                // hashState.
                hikm.CSNBOWHJ(
                    returnCode,
                    reasonCode,
                    exitDataLength,
                    extendedRCDiagArea,
                    ruleArrayCountIn,
                    ruleArrayIn,
                    messageLength,
                    message,
                    chainingVectorLength,
                    chainState,
                    hashLength,
                    hashState);

                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashState);
                    debug
                        .text(
                            Debug.TYPE_FINEST,
                            debugSource,
                            strings[12],
                            strings[63] + returnCode.getValue() + strings[27] + reasonCode.getValue()
                                + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar + strings[76]
                                + hashLength.getValue() + strings[50] + sHashSegment);
                }
            }
            catch (IllegalArgumentException e)
            {
                if (debug != null)
                {
                    debug.entry(Debug.TYPE_FINE, debugSource, strings[12],
                        e);
                }
                throw new RuntimeException(strings[87] + e);
            }
            if (debug != null)
            {
                debug.text(Debug.TYPE_FINE, debugSource, strings[12],
                    strings[41] + returnCode.getValue() + strings[77] + reasonCode.getValue());
            }
            // Same failure rule on the CSNBOWHJ path.
            if (returnCode.getValue() != 0)
            {
                if (debug != null)
                {
                    debug.text(
                        Debug.TYPE_PUBLIC,
                        debugSource,
                        strings[12],
                        strings[42] + returnCode.getValue()
                            + strings[83] + reasonCode.getValue());
                }
                throw new JCECCARuntimeException(1, strings[59],
                    strings[42] + returnCode.getValue()
                        + strings[90] + reasonCode.getValue(), returnCode.getValue(),
                    reasonCode.getValue());
            }

        }
        // Output and hashState are both 32 bytes, so the full state is the digest.
        if (output != null)
        {
        System.arraycopy(hashState, 0, output, 0, output.length);
        }
        else
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[12],
                strings[61]);
           }
        }

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[12]);
        }
        return;
    }
    /**
     * Same flow as hashSha224 but wider. The native output goes to the 64-byte hashStateWide, the
     * crypto-assist test uses the SHA-512 capability flag, and the final call keeps the leading 48
     * bytes.
     */
    private void hashSha384(byte[] input,final int offset,final int length,byte[] output)
    {
        if (debug != null)
        {

            Object[] args = new Object[4];
            args[0] = input;
            args[1] = new Integer(offset);
            args[2] = new Integer(length);
            args[3] = output;
            debug.entry(Debug.TYPE_FINE, debugSource, strings[100],
                args);
        }

        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] extendedRCDiagArea = new byte[4];
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger ruleArrayCountIn = new hikmNativeInteger(2);
        byte[] ruleArrayIn = null;
        hikmNativeInteger messageLength = new hikmNativeInteger(
            length);
        byte[] message = new byte[length];
        hikmNativeInteger chainingVectorLength = new hikmNativeInteger(
            (1024 / 8));
        // 64, the size of hashStateWide in mode 3, rather than the 48-byte digest length.
        hikmNativeInteger hashLength = new hikmNativeInteger(
            sha384StateLength);

        try
        {
            // Same four-case rule array choice, with this size's own table entries.
            if ((output == null) && (firstUse == true))
            {
                firstUse = false;
                ruleArrayIn = new String(strings[18]).getBytes(strings[51]);
            }
            else if (output == null)
            {
                ruleArrayIn = new String(strings[40]).getBytes(strings[51]);
            }
            else if (firstUse == true)
            {
                ruleArrayIn = new String(strings[72]).getBytes(strings[51]);
            }
            else
            {
                ruleArrayIn = new String(strings[75]).getBytes(strings[51]);
            }
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[100],
                    strings[36]);
            }
            throw new RuntimeException(strings[15]);
        }
        // Segment copied into an exact-length array.
        System.arraycopy(input, offset, message, 0, length);
        // Hash with the crypto assist when present, otherwise through CSNBOWHJ.
        if ((HardwareCapabilities.getIsCryptoAssistPresent())
            && (HardwareCapabilities.getIsSHA512CryptoAssistPresent()))
        {
            try
            {
                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sRuleArrayIn = encoder.encodeBuffer(ruleArrayIn);
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashStateWide);
                    debug.text(Debug.TYPE_FINEST, debugSource,
                        strings[100],
                        strings[96] + ruleArrayCountIn.getValue() + strings[91] + sRuleArrayIn + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar
                        + strings[97] + messageLength.getValue() + strings[50] + sHashSegment);
                }

                // Writes into hashStateWide. hashState gets its share only on the final call.
                hikm.KXMDSHA384(
                    returnCode,
                    reasonCode,

                    ruleArrayCountIn,
                    ruleArrayIn,
                    messageLength,
                    message,
                    chainState,
                    hashStateWide);
                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashStateWide);
                    debug.text(
                    Debug.TYPE_FINEST,
                    debugSource,
                    strings[100],
                    strings[34] + returnCode.getValue() + strings[27] + reasonCode.getValue()
                    + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar + strings[50]
                    + sHashSegment);
                }
            }
            catch (IllegalArgumentException e)
            {
                if (debug != null)
                {
                    debug.entry(Debug.TYPE_FINE, debugSource, strings[100],
                        e);
                }
                throw new RuntimeException(strings[0] + e);
            }
            if (debug != null)
            {
                debug.text(Debug.TYPE_FINE, debugSource, strings[100],
                    strings[65] + returnCode.getValue() + strings[77] + reasonCode.getValue());
            }
            // A non-zero return code throws with both codes attached.
            if (returnCode.getValue() != 0)
            {
                if (debug != null)
                {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                    strings[100],
                    strings[95] + returnCode.getValue()
                    + strings[83] + reasonCode.getValue());
                }
                throw new JCECCARuntimeException(1, strings[85],
                    strings[95] + returnCode.getValue()
                    + strings[90] + reasonCode.getValue(), returnCode.getValue(),
                    reasonCode.getValue());
            }
        }
        else
        {
            try
            {
                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sRuleArrayIn = encoder.encodeBuffer(ruleArrayIn);
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashStateWide);
                    debug.text(Debug.TYPE_FINEST, debugSource, strings[100],
                        strings[43] + ruleArrayCountIn.getValue() + strings[82] + sRuleArrayIn + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar
                        + strings[97] + messageLength.getValue() + strings[50] + sHashSegment);
                }

                // CSNBOWHJ is told a hash length of 64 and hashStateWide as the output area.
                hikm.CSNBOWHJ(
                    returnCode,
                    reasonCode,
                    exitDataLength,
                    extendedRCDiagArea,
                    ruleArrayCountIn,
                    ruleArrayIn,
                    messageLength,
                    message,
                    chainingVectorLength,
                    chainState,
                    hashLength,
                    hashStateWide);
                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashStateWide);
                    debug.text(
                    Debug.TYPE_FINEST,
                    debugSource,
                    strings[100],
                    strings[62] + returnCode.getValue() + strings[27] + reasonCode.getValue()
                    + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar + strings[76]
                    + hashLength.getValue() + strings[50] + sHashSegment);
                }
            }
            catch (IllegalArgumentException e)
            {
                if (debug != null)
                {
                    debug.entry(Debug.TYPE_FINE, debugSource, strings[100],
                        e);
                }
                throw new RuntimeException(strings[87] + e);
            }
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[100],
                    strings[41] + returnCode.getValue() + strings[77] + reasonCode.getValue());
            }
            // Same failure rule on the CSNBOWHJ path.
            if (returnCode.getValue() != 0)
            {
                if (debug != null)
                {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                    strings[100],
                    strings[42] + returnCode.getValue()
                    + strings[83] + reasonCode.getValue());
              }
                throw new JCECCARuntimeException(1, strings[59],
                    strings[42] + returnCode.getValue()
                    + strings[90] + reasonCode.getValue(), returnCode.getValue(),
                    reasonCode.getValue());
            }

        }
        // Output is 48 bytes, so the leading 48 of the 64 wide bytes become the digest and are
        // also copied into hashState.
        if (output != null)
        {
        System.arraycopy(hashStateWide, 0, output, 0, output.length);
        System
            .arraycopy(hashStateWide, 0, hashState, 0, hashState.length);
        }
        else
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[100],
                    strings[61]);
            }
        }

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[100]);
        }
        return;
    }

    /**
     * Same flow as hashSha256 at full width. The native call writes the 64-byte hashState directly
     * with hashLength equal to digestLength, and the crypto-assist test uses the SHA-512
     * capability flag, the same flag hashSha384 checks.
     */
    private void hashSha512(byte[] input,final int offset,final int length,byte[] output)
    {
        if (debug != null)
        {

            Object[] args = new Object[4];
            args[0] = input;
            args[1] = new Integer(offset);
            args[2] = new Integer(length);
            args[3] = output;
            debug.entry(Debug.TYPE_FINE, debugSource, strings[66],
                args);
        }

        HIKM hikm = new HIKM();
        hikmNativeInteger returnCode = new hikmNativeInteger(0);
        hikmNativeInteger reasonCode = new hikmNativeInteger(0);
        byte[] extendedRCDiagArea = new byte[4];
        hikmNativeInteger exitDataLength = new hikmNativeInteger(0);
        hikmNativeInteger ruleArrayCountIn = new hikmNativeInteger(2);
        byte[] ruleArrayIn = null;
        hikmNativeInteger messageLength = new hikmNativeInteger(
            length);
        byte[] message = new byte[length];
        hikmNativeInteger chainingVectorLength = new hikmNativeInteger(
            (1024 / 8));
        hikmNativeInteger hashLength = new hikmNativeInteger(
            digestLength);

        try
        {
            // Same four-case rule array choice, with this size's own table entries.
            if ((output == null) && (firstUse == true))
            {
                firstUse = false;
                ruleArrayIn = new String(strings[53]).getBytes(strings[51]);
            }
            else if (output == null)
            {
                ruleArrayIn = new String(strings[6]).getBytes(strings[51]);
            }
            else if (firstUse == true)
            {
                ruleArrayIn = new String(strings[92]).getBytes(strings[51]);
            }
            else
            {
                ruleArrayIn = new String(strings[58]).getBytes(strings[51]);
            }
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[66],
                    strings[36]);
            }
            throw new RuntimeException(strings[15]);
        }
        // Segment copied into an exact-length array.
        System.arraycopy(input, offset, message, 0, length);
        // Hash with the crypto assist when present, otherwise through CSNBOWHJ.
        if ((HardwareCapabilities.getIsCryptoAssistPresent())
            && (HardwareCapabilities.getIsSHA512CryptoAssistPresent()))
        {
            try
            {
                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sRuleArrayIn = encoder.encodeBuffer(ruleArrayIn);
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashState);
                    debug.text(Debug.TYPE_FINEST, debugSource, strings[66],
                        strings[74] + ruleArrayCountIn.getValue() + strings[91] + sRuleArrayIn + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar
                        + strings[97] + messageLength.getValue() + strings[50] + sHashSegment);
                }

                // Reads and rewrites chainState and hashState in place. hashStateWide is never
                // used in this mode.
                hikm.KXMDSHA512(
                    returnCode,
                    reasonCode,

                    ruleArrayCountIn,
                    ruleArrayIn,
                    messageLength,
                    message,
                    chainState,
                    hashState);
                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashState);
                    debug.text(
                    Debug.TYPE_FINEST,
                    debugSource,
                    strings[66],
                    strings[9] + returnCode.getValue() + strings[27] + reasonCode.getValue() + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar + strings[50] + sHashSegment);
                }
            }
            catch (IllegalArgumentException e)
            {
                if (debug != null)
                {
                    debug.entry(Debug.TYPE_FINE, debugSource, strings[66],
                        e);
                }
                throw new RuntimeException(strings[93] + e);
            }
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[66],
                    strings[4] + returnCode.getValue() + strings[77] + reasonCode.getValue());
            }
            // A non-zero return code throws with both codes attached.
            if (returnCode.getValue() != 0)
            {
                if (debug != null)
                {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                    strings[66],
                    strings[79] + returnCode.getValue()
                    + strings[83] + reasonCode.getValue());
                }
                throw new JCECCARuntimeException(1, strings[94],
                    strings[79] + returnCode.getValue()
                    + strings[90] + reasonCode.getValue(), returnCode.getValue(),
                    reasonCode.getValue());
            }
        }
        else
        {
            try
            {
                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sRuleArrayIn = encoder.encodeBuffer(ruleArrayIn);
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashState);
                    debug.text(Debug.TYPE_FINEST, debugSource, strings[66],
                        strings[47] + ruleArrayCountIn.getValue() + strings[82] + sRuleArrayIn + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar
                        + strings[97] + messageLength.getValue() + strings[50] + sHashSegment);
                }

                // CSNBOWHJ is given a 128-byte chaining vector and a hash length of 64, the size
                // of hashState.
                hikm.CSNBOWHJ(
                    returnCode,
                    reasonCode,
                    exitDataLength,
                    extendedRCDiagArea,
                    ruleArrayCountIn,
                    ruleArrayIn,
                    messageLength,
                    message,
                    chainingVectorLength,
                    chainState,
                    hashLength,
                    hashState);
                if (debug != null)
                {
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String sChainVar = encoder.encodeBuffer(chainState);
                    String sHashSegment = encoder.encodeBuffer(hashState);
                    debug.text(
                    Debug.TYPE_FINEST,
                    debugSource,
                    strings[66],
                    strings[21] + returnCode.getValue() + strings[27] + reasonCode.getValue() + strings[17] + chainingVectorLength.getValue() + strings[52] + sChainVar + strings[76] + hashLength.getValue()
                    + strings[50] + sHashSegment);
                }
            }
            catch (IllegalArgumentException e)
            {
                if (debug != null)
                {
                    debug.entry(Debug.TYPE_FINE, debugSource, strings[66],
                        e);
                }
                throw new RuntimeException(strings[87] + e);
            }
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[66],
                    strings[41] + returnCode.getValue() + strings[77] + reasonCode.getValue());
            }
            // Same failure rule on the CSNBOWHJ path.
            if (returnCode.getValue() != 0)
            {
                if (debug != null)
                {
                    debug.text(Debug.TYPE_PUBLIC, debugSource,
                    strings[66],
                    strings[42] + returnCode.getValue()
                    + strings[83] + reasonCode.getValue());
                }
                throw new JCECCARuntimeException(1, strings[59],
                    strings[42] + returnCode.getValue()
                    + strings[90] + reasonCode.getValue(), returnCode.getValue(),
                    reasonCode.getValue());
            }

        }
        // Output and hashState are both 64 bytes, so the full state is copied.
        if (output != null)
        {
            System.arraycopy(hashState, 0, output, 0, output.length);
        }
        else
        {
            if (debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, debugSource, strings[66],
                    strings[61]);
            }
        }

        if (debug != null)
        {
            debug.exit(Debug.TYPE_FINE, debugSource, strings[66]);
        }
        return;
    }
    /**
     * Fixes the name and the 20-byte digest length. The constructor maps the name to a mode, and
     * hashes then go through hashSha1.
     */
    public static final class SHA1 extends CCADigest
    {
        public SHA1()
        {
            super("SHA-1", 20);
        }
    }
    /**
     * Fixes a 28-byte digest length. Its mode allocates the 32-byte wide buffer and routes hashes
     * through hashSha224.
     */
    public static final class SHA224 extends CCADigest
    {
        public SHA224()
        {
            super("SHA-224", 28);
        }
    }
    /**
     * Fixes a 32-byte digest length. Hashes go through hashSha256 straight into hashState.
     */
    public static final class SHA256 extends CCADigest
    {
        public SHA256()
        {
            super("SHA-256", 32);
        }
    }
    /**
     * Fixes a 48-byte digest length. Its mode allocates the 64-byte wide buffer and routes hashes
     * through hashSha384.
     */
    public static final class SHA384 extends CCADigest
    {
        public SHA384()
        {
            super("SHA-384", 48);
        }
    }
    /**
     * Fixes a 64-byte digest length. Hashes go through hashSha512 straight into hashState.
     */
    public static final class SHA512 extends CCADigest
    {
        public SHA512()
        {
            super("SHA-512", 64);
        }
    }
}
