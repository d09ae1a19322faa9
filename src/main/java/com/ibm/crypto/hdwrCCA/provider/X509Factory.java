/*
 * Parses X.509 certificates, CRLs and certification paths from byte streams, accepting either raw
 * DER or a PEM-style text block whose base64 body is decoded first. Each public engine method
 * makes sure the stream supports mark/reset, because the PEM probe (looksLikePem), the charset
 * probe (readEncodingHeader) and the PEM reader (readPemBytes) peek at bytes and then rewind.
 * Collection readers try a single object first and, on failure, rewind and reparse the same bytes
 * as PKCS#7 SignedData. Certification paths are built reflectively through a (String, List)
 * constructor of the class named in stringTable[12]. Every trace call is guarded because the
 * shared static debug may be null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.BASE64Decoder;
import com.ibm.security.pkcs7.SignedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X509CRLImpl;
import com.ibm.security.x509.X509CertImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class X509Factory extends CertificateFactorySpi {
    /**
     * Holds every message, method tag and encoding name used below; the static initializer fills
     * it before any other static field reads from it.
     */
    private static final String stringTable[];
    // Decodes the packed string table; the second block uses its own key.
    static {
        String[] table = new String[55];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first segment is 26 characters long; later segment lengths come from the character
        // that follows each segment.
        int segmentLength = '\u001a';
        int offset = -1;
        int key = 91;
        boolean lastPass = false;
        while (true) {
            if (packed.isEmpty()) break;
            offset++;
            // offset was pre-incremented past the length character, so this slice starts at the
            // first character of the segment.
            char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                // The mask cycles through seven fixed values by position, and each character is
                // XORed with both that mask and the current block key.
                switch (pos % 7) {
                    case 0:
                        mask = 186;
                        break;
                    case 1:
                        mask = 97;
                        break;
                    case 2:
                        mask = 222;
                        break;
                    case 3:
                        mask = 83;
                        break;
                    case 4:
                        mask = 192;
                        break;
                    case 5:
                        mask = 15;
                        break;
                    default:
                        mask = 244;
                        break;
                }
                chars[pos] ^= key ^ mask;
                pos++;
            } while (pos < chars.length);
            table[count++] = new String(chars).intern();
            offset += segmentLength;
            // When characters remain, the one at offset is the next segment's length, and the loop
            // then steps past it.
            if (offset < packedLength) {
                segmentLength = packed.charAt(offset);
                continue;
            }
            // After the second block is consumed lastPass is already true, so the loop ends;
            // otherwise it switches to the second block with a 23-character first segment and key
            // 234.
            if (lastPass)
                break;
            packed = "";
            packedLength = packed.length();
            segmentLength = '\u0017';
            offset = -1;
            key = 234;
            lastPass = true;
        }
        stringTable = table;
    }

    /**
     * Initialized from stringTable, so this must stay after the static block in source order.
     */
    public static final String BEGIN_CERT = stringTable[14];
    public static final String END_CERT = stringTable[28];
    /**
     * Only the starting capacity of the buffer readLine builds; longer lines still grow it.
     */
    private static int lineCapacity = 80;
    /**
     * Five '-' characters; readLine flags a line whose first five characters equal these, so a PEM
     * footer is recognized even without a trailing newline.
     */
    private static char delimiter[] = new char[] {'-', '-', '-', '-', '-'};
    private String pendingName = null;
    /**
     * Overwritten by engineGetCertPathEncodings on every call; the constructor's iterator is never
     * handed out directly.
     */
    private Iterator encodingIterator;
    protected static final String pkcs7Encoding = stringTable[48];
    protected static final String pkiPathEncoding = stringTable[2];
    protected static final String certPathType = stringTable[37];
    /**
     * Order matters: pkiPathEncoding first, then pkcs7Encoding, and the path-encodings iterator
     * yields them in that order.
     */
    private ArrayList encodings ;
    private static Debug debug = Debug.getInstance(stringTable[18]);
    private static String debugTag = stringTable[5];

    public X509Factory()
    {
        encodings = new ArrayList(2);
        encodings.add(pkiPathEncoding);
        encodings.add(pkcs7Encoding);
        encodingIterator = Collections.unmodifiableList(encodings).iterator();
    }

    /**
     * A null stream is rejected with a CertificateException. PEM input is reduced to its decoded
     * bytes before the X509CertImpl is built; anything else is parsed directly from the stream.
     */
    @Override
    public Certificate engineGenerateCertificate(InputStream is) throws CertificateException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag,
                    stringTable[39], is);
        if (is == null) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugTag,
                        stringTable[39], stringTable[15]);
            throw new CertificateException(stringTable[15]);
        }
        try {
            // looksLikePem and readPemBytes mark and reset, so a stream without mark support is
            // drained into a ByteArrayInputStream first; the caller's stream is then read to its
            // end.
            if (!is.markSupported()) {
                byte[] data = readAllBytes(new BufferedInputStream(is));
                is = new ByteArrayInputStream(data);
            }
            if (looksLikePem(is)) {
                byte[] certBytes = readPemBytes(is);
                X509CertImpl cert = new X509CertImpl(certBytes);
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugTag,
                            stringTable[0], cert);
                return cert;
            } else {
                X509CertImpl cert = new X509CertImpl(is);
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugTag,
                            stringTable[13], cert);
                return cert;
            }
        } catch (IOException ioe) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugTag,
                        stringTable[39], ioe);
            // Only the message of the IOException survives; the cause is not attached to the
            // CertificateException.
            throw new CertificateException(ioe.getMessage());
        }
    }
    /**
     * Returns a one-element list for a single DER certificate, or the certificates of a PKCS#7
     * SignedData block, possibly empty; PEM input is decoded first and handed over as a fresh
     * in-memory stream.
     */
    @Override
    public Collection engineGenerateCertificates(InputStream is) throws CertificateException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag,
                    stringTable[34], is);
        if (is == null) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugTag,
                        stringTable[34], stringTable[15]);
            throw new CertificateException(stringTable[15]);
        }
        try {
            if (!is.markSupported()) {
                byte[] data = readAllBytes(new BufferedInputStream(is));
                is = new ByteArrayInputStream(data);
            }
            if (looksLikePem(is)) {
                byte[] encoded = readPemBytes(is);
                Collection collection = readCertificates(new ByteArrayInputStream(encoded));
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugTag,
                            stringTable[34], collection);
                return collection;
            } else {
                Collection collection = readCertificates(is);
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugTag,
                            stringTable[34], collection);
                return collection;
            }
        } catch (IOException ioe) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugTag,
                        stringTable[34], ioe);
            throw new CertificateException(ioe.getMessage());
        }
    }

    /**
     * Same flow as engineGenerateCertificate but builds one X509CRLImpl and reports failures as
     * CRLException.
     */
    @Override
    public CRL engineGenerateCRL(InputStream is) throws CRLException {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag,
                    stringTable[33], is);
        if (is == null) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugTag,
                        stringTable[33], stringTable[15]);
            throw new CRLException(stringTable[15]);
        }
        try {
            if (!is.markSupported()) {
                byte[] data = readAllBytes(new BufferedInputStream(is));
                is = new ByteArrayInputStream(data);
            }
            if (looksLikePem(is)) {
                byte[] encoded = readPemBytes(is);
                X509CRLImpl crl = new X509CRLImpl(encoded);
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugTag,
                            stringTable[33], crl);
                return crl;
            } else {
                X509CRLImpl crl = new X509CRLImpl(is);
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugTag,
                            stringTable[33], crl);
                return crl;
            }
        } catch (IOException ioe) {
            if (debug != null)
                debug.exception(Debug.TYPE_PUBLIC, debugTag,
                        stringTable[33], ioe);
            throw new CRLException(ioe.getMessage());
        }
    }

    /**
     * Mirrors engineGenerateCertificates for CRLs: readCRLs falls back to PKCS#7 when the bytes
     * are not a single CRL.
     */
    @Override
    public Collection engineGenerateCRLs(InputStream is) throws CRLException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag,
                    stringTable[22], is);
        if (is == null) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugTag,
                        stringTable[22], stringTable[15]);
            throw new CRLException(stringTable[15]);
        }
        try {
            if (!is.markSupported()) {
                byte[] data = readAllBytes(new BufferedInputStream(is));
                is = new ByteArrayInputStream(data);
            }
            if (looksLikePem(is)) {
                byte[] encoded = readPemBytes(is);
                Collection collection = readCRLs(new ByteArrayInputStream(encoded));
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugTag,
                            stringTable[22], collection);
                return collection;
            } else {
                Collection collection = readCRLs(is);
                if (debug != null)
                    debug.entry(Debug.TYPE_FINE, debugTag,
                            stringTable[22], collection);
                return collection;
            }
        } catch (IOException ioe) {
            if (debug != null)
                debug.entry(Debug.TYPE_FINE, debugTag,
                        stringTable[22], ioe);
            throw new CRLException(ioe.getMessage());
        }
    }

    /**
     * Reached with a stream that supports mark/reset, because both callers pass either a
     * ByteArrayInputStream or a stream that already reported markSupported.
     */
    private Collection readCertificates(InputStream is) throws CertificateException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag,
                    stringTable[8], is);
        try {
            // The read limit is the number of bytes currently available, so the reset in the
            // fallback can return here after X509CertImpl has consumed part of the input.
            is.mark(is.available());
            X509CertImpl cert = new X509CertImpl(is);
            List list = Arrays.asList(new X509Certificate[] { cert });
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, debugTag,
                        stringTable[8], list);
            return list;
        } catch (CertificateException ce) {
            // Rewinds and reparses the same bytes as PKCS#7 SignedData; a second failure surfaces
            // as CertificateException with the IOException's message.
            try {
                is.reset();
                // The buffer is sized from the bytes left after the reset and filled by one read
                // call.
                byte[] data = new byte[is.available()];
                is.read(data);
                SignedData signedData = new SignedData(data);
                X509Certificate signerCertChain[] = (X509Certificate[]) signedData.getCertificates();
                // A SignedData block carrying no certificates yields an empty, modifiable
                // ArrayList rather than null.
                if (signerCertChain != null) {
                    List list = Arrays.asList(signerCertChain);
                    if (debug != null)
                        debug.exit(Debug.TYPE_FINE, debugTag,
                                stringTable[8], list);
                    return list;
                } else {
                    ArrayList al = new ArrayList(0);
                    if (debug != null)
                        debug.exit(Debug.TYPE_FINE, debugTag,
                                stringTable[8], al);
                    return al;
                }
            } catch (IOException ioe) {
                if (debug != null)
                    debug.exception(8192L, debugTag,
                        stringTable[8], ioe);
                throw new CertificateException(ioe.getMessage());
            }
        } catch (IOException ioe) {
            if (debug != null)
                debug.exception(8192L, debugTag,
                        stringTable[8], ioe);
            throw new CertificateException(ioe.getMessage());
        }
    }

    /**
     * CRL counterpart of readCertificates: first one X509CRLImpl, then, after a reset, the CRLs
     * inside a PKCS#7 SignedData block, or an empty list when it holds none.
     */
    private Collection readCRLs(InputStream is) throws CRLException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag,
                    stringTable[36], is);
        try {
            // Marks before parsing so the PKCS#7 fallback can rewind to the same start.
            is.mark(is.available());
            X509CRLImpl crl = new X509CRLImpl(is);
            List list = Arrays.asList(new X509CRL[] { crl });
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, debugTag,
                        stringTable[36], list);
            return list;
        } catch (CRLException ce) {
            try {
                is.reset();
                byte[] data = new byte[is.available()];
                is.read(data);
                SignedData signedData = new SignedData(data);
                X509CRL signerCRLChain[] = (X509CRL[]) signedData.getCRLs();
                if (signerCRLChain != null) {
                    List list = Arrays.asList(signerCRLChain);
                    if (debug != null)
                        debug.exit(Debug.TYPE_FINE, debugTag,
                                stringTable[36], list);
                    return list;
                } else {
                    ArrayList al = new ArrayList(0);
                    if (debug != null)
                        debug.exit(Debug.TYPE_FINE, debugTag,
                                stringTable[36], al);
                    return al;
                }
            } catch (IOException ioe) {
                if (debug != null)
                    debug.exception(8192L, debugTag,
                        stringTable[46], ioe);
                throw new CRLException(ioe.getMessage());
            }
        } catch (IOException ioe) {
            if (debug != null)
                debug.exception(8192L, debugTag,
                        stringTable[36], ioe);
            throw new CRLException(ioe.getMessage());
        }
    }

    /**
     * Returns the base64-decoded body between the header line and the footer line, and leaves the
     * caller's stream positioned just after the footer so the remaining input can still be read.
     */
    private byte[] readPemBytes(InputStream is) throws IOException
    {
        byte decoded[] = null;
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag,
                    stringTable[20], is);
        BASE64Decoder decoder = null;
        StringBuffer encodedBuffer = null;
        long currentBytesRead = 0L;
        // The mark is set on the caller's stream, not the BufferedInputStream, because the
        // buffered reader may pull far beyond the PEM block; the later reset and skip undo that
        // read-ahead.
        is.mark(is.available());
        BufferedInputStream bis = new BufferedInputStream(is);
        String line = null;
        InputStreamReader isr = null;
        try {
            decoder = new BASE64Decoder();
            // readEncodingHeader peeks at the first byte and resets, so calling it twice sees the
            // same byte; an unrecognized first byte raises IOException, which propagates from
            // here.
            String encoding = readEncodingHeader(is);
            if (encoding.equalsIgnoreCase(stringTable[30]))
                isr = new InputStreamReader(bis, stringTable[30]);
            else
            if (readEncodingHeader(is).equalsIgnoreCase(stringTable[3]))
                isr = new InputStreamReader(bis, stringTable[3]);
            else
                throw new IOException(stringTable[24]);
        } catch (UnsupportedEncodingException e) {
            // If the chosen charset is not supported, the reader falls back to the platform
            // default charset.
            isr = new InputStreamReader(bis);
        }
        BufferedReader br = new BufferedReader(isr);
        line = readLine(br);
        // The first line must start with stringTable[50]; otherwise, or on an empty stream, an
        // IOException carries stringTable[11].
        if (line == null || !line.startsWith(stringTable[50])) {
            if (debug != null)
                debug.text(8192L, debugTag,
                    stringTable[20], stringTable[11]);
            throw new IOException(stringTable[11]);
        }
        currentBytesRead += line.length();
        encodedBuffer = new StringBuffer();
        // Body lines are appended with their line terminators; collection stops at the first line
        // starting with stringTable[43].
        while ((line = readLine(br)) != null)
            if (line == null || line.startsWith(stringTable[43]))
                break;
            else
                encodedBuffer.append(line);

        // A null line means the stream ended before any footer line was found.
        if (line == null) {
            if (debug != null)
                debug.text(8192L, debugTag,
                    stringTable[20], stringTable[11]);
            throw new IOException(stringTable[11]);
        }
        // Lengths include each line's terminator, and a CR LF pair counts as two, so this is the
        // number of characters consumed. Example: a 28-character header, three 65-character body
        // lines and a 26-character footer give 28 + 195 + 26 = 249.
        currentBytesRead += line.length() + encodedBuffer.length();
        // The skip counts characters as bytes; that holds when each character was decoded from one
        // byte.
        is.reset();
        is.skip(currentBytesRead);
        // The collected text still contains the line terminators read with each body line.
        decoded = decoder.decodeBuffer(encodedBuffer.toString());
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag,
                    stringTable[20], decoded);
        return decoded;
    }

    /**
     * Drains the stream to end of input in chunks of up to 8192 bytes and returns everything read;
     * there is no size limit.
     */
    private byte[] readAllBytes(InputStream is) throws IOException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag,
                    stringTable[23], is);
        int bufsize = 8192;
        byte tmpbuffer[] = new byte[bufsize];
        int count = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
        bos.reset();
        while ((count = is.read(tmpbuffer, 0, tmpbuffer.length)) != -1)
            bos.write(tmpbuffer, 0, count);
        byte returnVal[] = bos.toByteArray();
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag,
                    stringTable[23], returnVal);
        return returnVal;
    }

    /**
     * Returns true only when the first ten bytes match one of two fixed ten-byte patterns, and
     * leaves the stream at its starting position.
     */
    private boolean looksLikePem(InputStream is) throws IOException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag,
                    stringTable[16], is);
        // Fewer than ten available bytes is an error, not a false result, so very short DER input
        // fails here; callers turn the IOException into a CertificateException or CRLException.
        if (is.available() < 10) {
            IOException ioe = new IOException(stringTable[40]);
            if (debug != null) {
                debug.text(8192L, debugTag,
                    stringTable[16], stringTable[4]);
                debug.exception(8192L, debugTag,
                    stringTable[16], ioe);
            }
            throw ioe;
        }
        // Ten bytes are read under this mark, then reset, so the following parser starts from the
        // first byte again.
        is.mark(10);
        int ch1 = is.read();
        int ch2 = is.read();
        int ch3 = is.read();
        int ch4 = is.read();
        int ch5 = is.read();
        int ch6 = is.read();
        int ch7 = is.read();
        int ch8 = is.read();
        int ch9 = is.read();
        int ch10 = is.read();
        is.reset();
        // The first five values equal the '-' characters of delimiter, and the whole pattern is
        // checked byte for byte.
        if (ch1 == 45 && ch2 == 45 && ch3 == 45 && ch4 == 45 && ch5 == 45 && ch6 == 66 && ch7 == 69 && ch8 == 71 && ch9 == 73 && ch10 == 78) {
            if (debug != null) {
                debug.text(8192L, debugTag,
                    stringTable[16], stringTable[9]);
                debug.exit(Debug.TYPE_FINE, debugTag,
                        stringTable[16], true);
            }
            return true;
        }
        // A second fixed pattern is also accepted; readEncodingHeader tells the two apart by their
        // first byte.
        if (ch1 == 96 && ch2 == 96 && ch3 == 96 && ch4 == 96 && ch5 == 96 && ch6 == 194 && ch7 == 197 && ch8 == 199 && ch9 == 201 && ch10 == 213) {
            if (debug != null) {
                debug.text(8192L, debugTag,
                    stringTable[16], stringTable[41]);
                debug.exit(Debug.TYPE_FINE, debugTag,
                        stringTable[16], true);
            }
            return true;
        }
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag,
                    stringTable[16], false);
        return false;
    }

    /**
     * Maps the first byte to a charset name: 45 gives stringTable[30] and 96 gives stringTable[3];
     * any other byte, or an empty stream, throws IOException.
     */
    private String readEncodingHeader(InputStream is) throws IOException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag,
                    stringTable[27], is);
        IOException ioe;
        if (is.available() < 1) {
            ioe = new IOException(stringTable[40]);
            if (debug != null) {
                debug.text(8192L, debugTag,
                    stringTable[27], stringTable[40]);
                debug.exception(8192L, debugTag,
                    stringTable[27], ioe);
            }
            throw ioe;
        }
        // A one-byte mark suffices because exactly one byte is read before the reset.
        is.mark(1);
        int ch1 = is.read();
        is.reset();
        if (ch1 == 45) {
            if (debug != null) {
                debug.text(8192L, debugTag,
                    stringTable[27], stringTable[9]);
                debug.exit(Debug.TYPE_FINE, debugTag,
                        stringTable[27], true);
            }
            return stringTable[30];
        }
        if (ch1 == 96) {
            if (debug != null) {
                debug.text(8192L, debugTag,
                    stringTable[27], stringTable[41]);
                debug.exit(Debug.TYPE_FINE, debugTag,
                        stringTable[27], true);
            }
            return stringTable[3];
        } else {
            ioe = new IOException(stringTable[4]);
            if (debug != null) {
                debug.text(8192L, debugTag,
                    stringTable[27], stringTable[4]);
                debug.exception(8192L, debugTag,
                    stringTable[27], ioe);
            }
            throw ioe;
        }
    }

    /**
     * Reads one line including its terminator (LF, CR, or CR LF). At end of stream it returns null
     * unless the unterminated last line began with the five delimiter characters, so a final
     * footer without a newline is still returned.
     */
    private String readLine(BufferedReader br) throws IOException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINER, debugTag,
                    stringTable[10], br);
        int data;
        boolean delimiting;
        int i;
        boolean matched;
        StringBuffer buf;
        delimiting = true;
        i = 0;
        matched = false;
        // Starts at lineCapacity characters; the buffer grows for longer lines.
        buf = new StringBuffer(lineCapacity);
        do {
            data = br.read();
            // delimiting stays true only while each of the first five characters matches
            // delimiter. Example: "-----E" keeps it true through the fifth character, while "--x"
            // clears it at the third.
            if (delimiting && i < delimiter.length)
                delimiting = (char) data == delimiter[i++];
            // Once set, matched stays true for the rest of the line, even after later characters
            // stop matching.
            if (!matched)
                matched = delimiting && i == delimiter.length;
            buf.append((char) data);
        } while (data != -1 && data != 10 && data != 13);
        if (!matched && data == -1)
            return null;
        // A CR is followed by a one-character peek: LF is consumed as part of this line, anything
        // else is pushed back with reset.
        if (data == 13) {
            br.mark(1);
            int next = br.read();
            // A CR LF pair counts as two characters; the caller sums line lengths to skip input.
            if (next == 10)
                buf.append((char) data);
            else
                br.reset();
        }
        if (debug != null)
            debug.exit(Debug.TYPE_FINER, debugTag,
                stringTable[32], buf.toString());
        return buf.toString();
    }

    /**
     * Reads the entire stream, decodes a PEM wrapper if one is present, then parses the bytes as a
     * DER SEQUENCE of certificate encodings. A null stream throws; reflection or construction
     * failures return null instead of throwing.
     */
    @Override
    public CertPath engineGenerateCertPath(InputStream is) throws CertificateException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag,
                    stringTable[25], is);
        if (is == null) {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugTag,
                        stringTable[25], stringTable[47]);
            throw new CertificateException(stringTable[35]);
        }
        DerInputStream tmpDerIn = null;
        ByteArrayInputStream bufferedStream = null;
        DerValue encodings[] = null;
        byte tmpData[] = null;
        try {
            // The stream is always fully buffered here, even when it supports mark, because the
            // DER parser needs the whole byte array.
            tmpData = readAllBytes(new BufferedInputStream(is));
            InputStream tmpStream = new ByteArrayInputStream(tmpData);
            // The PEM probe needs at least ten bytes, so shorter input fails with a
            // CertificateException built from stringTable[42].
            if (looksLikePem(tmpStream))
                tmpData = readPemBytes(tmpStream);
            tmpDerIn = new DerInputStream(tmpData);
            encodings = tmpDerIn.getSequence(3);
            Constructor certPathConstructor = null;
            Object certPathArgs[] = new Object[2];
            try {
                // The CertPath class is loaded by name, and its (String, List) constructor is made
                // accessible because it may not be public; any exception during lookup makes the
                // method return null.
                Class certPathClass = Class.forName(stringTable[12]);
                if (certPathClass == null) {
                    if (debug != null)
                        debug.exit(Debug.TYPE_FINE, debugTag,
                            stringTable[45], null);
                    return null;
                }
                certPathConstructor = certPathClass.getDeclaredConstructor(new Class[] {
                    String.class, java.util.List.class
                });
                if (certPathConstructor == null) {
                    if (debug != null)
                        debug.exit(Debug.TYPE_FINE, debugTag,
                            stringTable[38], null);
                    return null;
                }
                certPathConstructor.setAccessible(true);
            }
            catch (Exception e) {
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugTag,
                        stringTable[52], null);
                return null;
            }
            // An empty sequence yields a path of type certPathType over Collections.EMPTY_LIST,
            // skipping certificate parsing.
            if (encodings.length == 0) {
                certPathArgs[0] = certPathType;
                certPathArgs[1] = Collections.EMPTY_LIST;
                try {
                    CertPath certPath = (CertPath) certPathConstructor.newInstance(certPathArgs);
                    if (debug != null)
                        debug.exit(Debug.TYPE_FINE, debugTag,
                                stringTable[17], certPath);
                    return certPath;
                }
                catch (InstantiationException ie) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugTag,
                                stringTable[54], ie);
                        debug.exit(Debug.TYPE_FINE, debugTag,
                                stringTable[6], null);
                    }
                    return null;
                }
                catch (IllegalAccessException iae) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugTag,
                                stringTable[54], iae);
                        debug.exit(Debug.TYPE_FINE, debugTag,
                                stringTable[49], null);
                    }
                    return null;
                }
                catch (IllegalArgumentException iae) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugTag,
                                stringTable[54], iae);
                        debug.exit(Debug.TYPE_FINE, debugTag,
                                stringTable[44], null);
                    }
                    return null;
                }
                catch (InvocationTargetException ite) {
                    if (debug != null) {
                        debug.exception(Debug.TYPE_PUBLIC, debugTag,
                                stringTable[54], ite);
                        debug.exit(Debug.TYPE_FINE, debugTag,
                                stringTable[29], null);
                    }
                    return null;
                }
            }
            ArrayList certList = new ArrayList(encodings.length);
            // Iterates from last to first, so the path lists the certificates in reverse encoding
            // order. Example: a sequence [A, B, C] becomes the list [C, B, A].
            for (int i = encodings.length - 1; i >= 0; i--) {
                bufferedStream = new ByteArrayInputStream(encodings[i].toByteArray());
                // Each element goes through engineGenerateCertificate, so each must pass the
                // ten-byte probe and a parse failure propagates as CertificateException.
                certList.add(engineGenerateCertificate(bufferedStream));
                bufferedStream.close();
            }
            certPathArgs[0] = certPathType;
            // The list is wrapped unmodifiable before it reaches the CertPath.
            certPathArgs[1] = Collections.unmodifiableList(certList);
            try {
                CertPath certPath = (CertPath) certPathConstructor.newInstance(certPathArgs);
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugTag,
                            stringTable[1], certPath);
                return certPath;
            }
            catch (Exception e) {
                if (debug != null) {
                    debug.exception(Debug.TYPE_PUBLIC, debugTag,
                            stringTable[54], e);
                    debug.exit(Debug.TYPE_FINE, debugTag,
                            stringTable[26], null);
                }
                return null;
            }
        }
        catch (IOException ioe) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag,
                        stringTable[54], ioe);
                debug.text(Debug.TYPE_PUBLIC, debugTag, stringTable[54],
                    stringTable[42] + ioe);
            }
            throw new CertificateException(stringTable[42] + ioe);
        }
    }

    /**
     * encoding must not be null, since equals is called on it. pkcs7Encoding reads certificates as
     * a collection and keeps their order; pkiPathEncoding uses the DER-sequence reader, which
     * reverses the order. Any other name throws a CertificateException naming the encoding.
     */
    @Override
    public CertPath engineGenerateCertPath(InputStream inStream, String encoding) throws CertificateException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag,
                    stringTable[25], inStream, encoding);
        CertPath certPath = null;
        if (encoding.equals(pkcs7Encoding)) {
            Collection certs = engineGenerateCertificates(inStream);
            LinkedList statCerts = new LinkedList();
            X509Certificate x509Cert;
            // Copies each certificate into a LinkedList; the cast throws ClassCastException for a
            // non-X509 element.
            for (Iterator iterator = certs.iterator(); iterator.hasNext(); statCerts.add(x509Cert))
                x509Cert = (X509Certificate) iterator.next();
            certPath = engineGenerateCertPath(statCerts);
        } else
        if (encoding.equals(pkiPathEncoding)) {
            certPath = engineGenerateCertPath(inStream);
        } else {
            if (debug != null)
                debug.text(Debug.TYPE_PUBLIC, debugTag,
                        stringTable[25], stringTable[19] + encoding + stringTable[51]);
            throw new CertificateException(stringTable[19] + encoding + stringTable[51]);
        }
        if (debug != null)
            debug.exit(Debug.TYPE_FINE, debugTag,
                    stringTable[25], certPath);
        return certPath;
    }

    /**
     * Builds a path from the given list in its original order. Any element that is not an
     * X509Certificate makes toArray throw ArrayStoreException, which becomes a
     * CertificateException with stringTable[31]; reflection failures return null.
     */
    @Override
    public CertPath engineGenerateCertPath(List certificates) throws CertificateException
    {
        if (debug != null)
            debug.entry(Debug.TYPE_FINE, debugTag,
                    stringTable[25], certificates);
        LinkedList statCerts = new LinkedList();
        X509Certificate x509Certs[] = new X509Certificate[certificates.size()];
        try {
            // Copies into an array of exact size first, so a type mismatch is detected before any
            // reflective work.
            certificates.toArray(x509Certs);
            for (int i = 0; i < x509Certs.length; i++)
                statCerts.add(x509Certs[i]);

        }
        catch (ArrayStoreException ae) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag,
                        stringTable[54], ae);
                debug.text(Debug.TYPE_PUBLIC, debugTag,
                        stringTable[54], stringTable[31]);
            }
            throw new CertificateException(stringTable[31]);
        }
        Constructor certPathConstructor = null;
        try {
            Class certPathClass = Class.forName(stringTable[12]);
            if (certPathClass == null) {
                if (debug != null)
                    debug.exit(Debug.TYPE_FINE, debugTag,
                            stringTable[7], null);
                return null;
            }
            certPathConstructor = certPathClass.getDeclaredConstructor(new Class[] {
                String.class, java.util.List.class
            });
            certPathConstructor.setAccessible(true);
        }
        catch (Exception e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag,
                        stringTable[54], e);
                debug.exit(Debug.TYPE_FINE, debugTag,
                        stringTable[53], null);
            }
            return null;
        }
        Object certPathArgs[] = new Object[2];
        certPathArgs[0] = certPathType;
        // The caller's list is not passed on; the path receives the new LinkedList copy.
        certPathArgs[1] = statCerts;
        try {
            CertPath certPath = (CertPath) certPathConstructor.newInstance(certPathArgs);
            if (debug != null)
                debug.exit(Debug.TYPE_FINE, debugTag,
                        stringTable[54], certPath);
            return certPath;
        }
        catch (Exception e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugTag,
                        stringTable[54], e);
                debug.exit(Debug.TYPE_FINE, debugTag,
                        stringTable[21], null);
            }
            return null;
        }
    }

    /**
     * Returns a fresh iterator over an unmodifiable view of the two supported names,
     * pkiPathEncoding before pkcs7Encoding, so each caller starts from the beginning and cannot
     * change the list.
     */
    @Override
    public Iterator engineGetCertPathEncodings()
    {
        encodingIterator = Collections.unmodifiableList(encodings).iterator();
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugTag, stringTable[54]);
            debug.exit(Debug.TYPE_FINE, debugTag, stringTable[54], encodingIterator);
        }
        return encodingIterator;
    }
}
