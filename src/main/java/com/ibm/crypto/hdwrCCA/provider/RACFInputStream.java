package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RACFInputStream extends InputStream
{

    private static String className;
    ByteArrayOutputStream baos;
    ObjectOutputStream oos;
    byte encoded[];
    int current;
    CertificateFactory cf;
    Vector entries;
    private static final String EYE_CATCHER;
    private static final int JCERACFKS_MAGIC = 306006735;
    private static final int VERSION_1 = 1;
    private static Debug debug;
    private static final String strings[];
    static 
    {
        // Decodes the packed string table: two blocks of length-prefixed chunks, each with its own key.
        String as[] = new String[66];
        int i = 0;
        String s = "";
        int j = "".length();
        char c = '1';
        int k = -1;
        int key = 231;
        boolean lastBlock = false;
        while(true)
        {
            if (s.isEmpty()) break;
            k++;
            char ac[] = s.substring(k, k + c).toCharArray();
            int l = 0;
            do
            {
                int mask;
                switch(l % 7)
                {
                case 0:
                    mask = 136;
                    break;
                case 1:
                    mask = 196;
                    break;
                case 2:
                    mask = 254;
                    break;
                case 3:
                    mask = 172;
                    break;
                case 4:
                    mask = 224;
                    break;
                case 5:
                    mask = 39;
                    break;
                default:
                    mask = 101;
                    break;
                }
                ac[l] = (char)(ac[l] ^ (key ^ mask));
                l++;
            } while(l < ac.length);
            as[i++] = new String(ac).intern();
            if((k += c) < j)
            {
                c = s.charAt(k);
                continue;
            }
            if(lastBlock)
                break;
            s = "";
            j = "".length();
            c = '\u0006';
            k = -1;
            key = 108;
            lastBlock = true;
        }
        strings = as;
        EYE_CATCHER = strings[18];
        debug = Debug.getInstance(strings[12]);
        className = strings[17];
    }



    public RACFInputStream(String userid, String password, char passphrase[])
        throws IOException
    {
        if(debug != null)
        {
            Object aobj[] = {
                    userid, password, passphrase
            };
            debug.entry(Debug.TYPE_PUBLIC, className, strings[54], aobj);
        }
        MessageDigest md = null;
        char xpassphrase[];
        String xuserid;
        if(passphrase == null)
            xpassphrase = strings[3].toCharArray();
        else
            xpassphrase = (char[])passphrase.clone();
        xuserid = null;
        if(userid != null)
            xuserid = userid.toUpperCase();
        if(password != null)
        {
            baos = new ByteArrayOutputStream();
            if(xpassphrase != null)
                try
                {
                    md = createDigest(xpassphrase);
                }
                catch(Exception exception)
                {
                    if(debug != null)
                        debug.exception(Debug.TYPE_PUBLIC, className, strings[54], exception);
                    throw new IOException(exception.getMessage(), exception);
                }
            try
            {
                cf = CertificateFactory.getInstance(strings[11]);
            }
            catch(Exception exception1)
            {
                if(debug != null)
                    debug.exception(Debug.TYPE_PUBLIC, className, strings[54], exception1);
                throw new IOException(exception1.getMessage(), exception1);
            }
            if(xpassphrase != null)
                oos = new ObjectOutputStream(new DigestOutputStream(baos, md));
            else
                oos = new ObjectOutputStream(baos);
            entries = collectEntries(xuserid, password, xpassphrase);
            oos.writeObject(EYE_CATCHER);
            oos.writeInt(JCERACFKS_MAGIC);
            oos.writeInt(VERSION_1);
            oos.writeInt(entries.size());
            for(int i = 0; i < entries.size(); i++)
                oos.writeObject(entries.elementAt(i));

            if(xpassphrase != null)
            {
                byte mdbytes[] = md.digest();
                oos.write(mdbytes);
            }
            oos.flush();
            encoded = baos.toByteArray();
            oos.close();
        }
        if(encoded == null)
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, strings[54], strings[57]);
            throw new IOException(strings[57]);
        }
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[54]);
    }

    String toHexDump(byte bytes[])
    {
        StringBuffer sb = new StringBuffer(bytes.length + 100);
        String hexpad = strings[15];
        sb.append(strings[55] + bytes.length + strings[26] + strings[14]);
        for(int i = 0; i < bytes.length; i++)
        {
            int intValue = (new Byte(bytes[i])).intValue();
            intValue &= 255;
            if(intValue < 16)
                sb.append("0");
            sb.append(Integer.toHexString(intValue));
            try
            {
                if(i % 16 == 15)
                {
                    sb.append((new StringBuilder()).append(strings[21]).append(new String(bytes, i - 15, 16, strings[64])).append(strings[14]).toString());
                    continue;
                }
                if(i + 1 == bytes.length)
                {
                    sb.append(hexpad.substring(i % 16 * 2 + i % 16 / 4));
                    sb.append((new StringBuilder()).append(new String(bytes, i - i % 16, i % 16 + 1, strings[64])).append(strings[14]).toString());
                    continue;
                }
                if(i % 4 == 3)
                    sb.append(" ");
            }
            catch(Exception exception)
            {
                if(debug != null)
                    debug.exception(Debug.TYPE_PUBLIC, className, strings[16], exception);
            }
        }

        return sb.toString();
    }

    public Object getEntry(Hashtable rkt, String alias, char passphrase[])
        throws IOException
    {
        char pass[] = null;
        X509Certificate cert = null;
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[22], rkt, alias);
        if(passphrase == null)
            pass = strings[3].toCharArray();
        else
            pass = passphrase;
        RACFObject ro = (RACFObject)rkt.get(alias);
        if(ro == null)
        {
            if(debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, className, strings[22], (new StringBuilder()).append(strings[2]).append(alias).toString());
                debug.exit(Debug.TYPE_PUBLIC, className, strings[52], null);
            }
            return null;
        }
        if(ro.getCert() == null)
        {
            if(debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, className, strings[22], (new StringBuilder()).append(strings[29]).append(alias).toString());
                debug.exit(Debug.TYPE_PUBLIC, className, strings[41], null);
            }
            return null;
        }
        try
        {
            cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(ro.getCert()));
        }
        catch(Exception e)
        {
            if(debug != null)
            {
                debug.text(Debug.TYPE_PUBLIC, className, strings[22], (new StringBuilder()).append(strings[56]).append(e.toString()).append(strings[35]).toString());
                debug.exception(Debug.TYPE_PUBLIC, className, strings[22], e);
            }
            throw new IOException(e.getMessage(), e);
        }
        if(debug != null)
        {
            debug.text(Debug.TYPE_PUBLIC, className, strings[22], (new StringBuilder()).append(strings[61]).append(alias).append(strings[8]).toString());
            debug.text(Debug.TYPE_PUBLIC, className, strings[22], (new StringBuilder()).append(strings[61]).append(alias).append(strings[6]).append(ro.getUsage()).toString());
        }
        if(ro.getUsage() == 2)
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, strings[22], (new StringBuilder()).append(strings[61]).append(alias).append(strings[9]).toString());
            TrustedCertEntryRACF tcer = new TrustedCertEntryRACF();
            tcer.alias = new String(alias);
            tcer.certOwner = ro.getCertOwner();
            tcer.date = new Date();
            tcer.cert = cert;
            if(debug != null)
                debug.exit(Debug.TYPE_PUBLIC, className, strings[59], tcer);
            return tcer;
        }
        if(ro.getUsage() == 8)
        {
            if(ro.getKeyLength() == 0)
            {
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, strings[22], (new StringBuilder()).append(strings[50]).append(alias).append(strings[36]).toString());
                throw new IOException((new StringBuilder()).append(strings[50]).append(alias).append(strings[36]).toString());
            }
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, className, strings[22], (new StringBuilder()).append(strings[61]).append(alias).append(strings[58]).toString());
            if(ro.getKeyType() == 2 || ro.getKeyType() == 3)
            {
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, strings[22], (new StringBuilder()).append(strings[61]).append(alias).append(strings[60]).append(ro.getKeyType()).append(strings[25]).toString());
                HWKeyEntryRACF ke = new HWKeyEntryRACF();
                ke.date = new Date();
                ke.alias = new String(alias);
                ke.certOwner = ro.getCertOwner();
                ke.chain = new X509Certificate[1];
                ke.chain[0] = cert;
                ke.keyType = ro.getKeyType();
                try
                {
                    RSAPrivateHWKeySpec rsaphwks = new RSAPrivateHWKeySpec(ro.getKey(), (byte)0);
                    KeyFactory kf;
                    if(Security.getProvider(strings[53]) == null)
                        kf = KeyFactory.getInstance(strings[24], strings[47]);
                    else
                        kf = KeyFactory.getInstance(strings[24], strings[53]);
                    PrivateKey pk = kf.generatePrivate(rsaphwks);
                    KeyProtector kp = new KeyProtector(pass);
                    ke.encToken = kp.protect(((RSAPrivateHWKey)pk).getToken());
                    ke.keyAttribs = new RSAKeyHWAttributes(((RSAPrivateHWKey)pk).getType(), ((RSAPrivateHWKey)pk).getUsage());
                    ke.externalKeyToken = null;
                    ke.encodedPrivateKey = null;
                }
                catch(Exception e)
                {
                    if(debug != null)
                        debug.exception(Debug.TYPE_PUBLIC, className, strings[22], e);
                    throw new IOException(e.getMessage(), e);
                }
                if(debug != null)
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[22], ke);
                return ke;
            }
            if(ro.getKeyType() == 9)
            {
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, strings[22], (new StringBuilder()).append(strings[61]).append(alias).append(strings[60]).append(ro.getKeyType()).append(strings[25]).toString());
                HWKeyEntryRACF ke = new HWKeyEntryRACF();
                ke.date = new Date();
                ke.alias = new String(alias);
                ke.certOwner = ro.getCertOwner();
                ke.chain = new X509Certificate[1];
                ke.chain[0] = cert;
                ke.keyType = ro.getKeyType();
                try
                {
                    java.security.interfaces.ECPublicKey ecpubkey = (java.security.interfaces.ECPublicKey)cert.getPublicKey();
                    ECParameterSpec ecps = ecpubkey.getParams();
                    ECPrivateHWKeySpec ecphwks = new ECPrivateHWKeySpec(ro.getKey(), ecps, (byte)0);
                    KeyFactory kf = KeyFactory.getInstance(strings[31], strings[53]);
                    ECPrivateHWKey ecphw = (ECPrivateHWKey)kf.generatePrivate(ecphwks);
                    KeyProtector kp = new KeyProtector(pass);
                    ke.encToken = kp.protect(ecphw.getToken());
                    ke.keyAttribs = new ECHWKeyAttributes(ecphw.getType(), ecphw.getUsage());
                    ke.externalKeyToken = null;
                    ke.encodedPrivateKey = null;
                }
                catch(Exception e)
                {
                    IOException ioe = new IOException(e.getMessage(), e);
                    if(debug != null)
                    {
                        debug.exception(Debug.TYPE_PUBLIC, className, strings[22], e);
                        debug.exception(Debug.TYPE_PUBLIC, className, strings[22], ioe);
                        debug.exit(Debug.TYPE_PUBLIC, className, strings[22]);
                    }
                    throw ioe;
                }
                if(debug != null)
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[22], ke);
                return ke;
            }
            if(ro.getKeyType() == 1)
            {
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, strings[22], (new StringBuilder()).append(strings[61]).append(alias).append(strings[34]).toString());
                HWKeyEntryRACF ke;
                try
                {
                    ke = new HWKeyEntryRACF();
                    ke.date = new Date();
                    ke.alias = new String(alias);
                    ke.certOwner = ro.getCertOwner();
                    ke.chain = new X509Certificate[1];
                    ke.chain[0] = cert;
                    ke.keyType = ro.getKeyType();
                    PKCS8EncodedKeySpec pkcs8 = new PKCS8EncodedKeySpec(ro.getKey());
                    KeyFactory kf = KeyFactory.getInstance(strings[24], strings[4]);
                    PrivateKey pk = kf.generatePrivate(pkcs8);
                    KeyPairUtils kpu = new KeyPairUtils();
                    RSAKeyHWAttributes rsakhwa = new RSAKeyHWAttributes((byte)2, (byte)4);
                    kpu.initialize(((RSAPrivateKey)pk).getPrivateExponent().bitLength(), null, rsakhwa, null);
                    PrivateKey rsak = kpu.generatePrivateHWKey(cert.getPublicKey(), pk);
                    RSAPrivateHWKey rsakhwk = (RSAPrivateHWKey)rsak;
                    ke.keyAttribs = new RSAKeyHWAttributes(rsakhwk.getType(), rsakhwk.getUsage());
                    KeyProtector kp = new KeyProtector(pass);
                    ke.encToken = kp.protect(rsakhwk.getToken());
                    byte exportToken[] = rsakhwk.getExternalKeyToken();
                    if(exportToken != null)
                    {
                        if(debug != null)
                            debug.text(Debug.TYPE_PUBLIC, className, strings[22], strings[0]);
                        ke.externalKeyToken = kp.protect(exportToken);
                    } else
                    {
                        if(debug != null)
                            debug.text(Debug.TYPE_PUBLIC, className, strings[22], strings[62]);
                        ke.externalKeyToken = null;
                    }
                    ke.encodedPrivateKey = kp.protect(ro.getKey());
                }
                catch(Exception e)
                {
                    if(debug != null)
                    {
                        debug.text(Debug.TYPE_PUBLIC, className, strings[22], (new StringBuilder()).append(strings[56]).append(e.toString()).append(strings[30]).toString());
                        debug.exception(Debug.TYPE_PUBLIC, className, strings[22], e);
                    }
                    throw new IOException(e.getMessage(), e);
                }
                if(debug != null)
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[22], ke);
                return ke;
            }
            if(ro.getKeyType() == 7)
            {
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, strings[22], (new StringBuilder()).append(strings[61]).append(alias).append(strings[34]).toString());
                HWKeyEntryRACF ke;
                try
                {
                    ke = new HWKeyEntryRACF();
                    ke.date = new Date();
                    ke.alias = new String(alias);
                    ke.certOwner = ro.getCertOwner();
                    ke.chain = new X509Certificate[1];
                    ke.chain[0] = cert;
                    ke.keyType = ro.getKeyType();
                    PKCS8EncodedKeySpec pkcs8 = new PKCS8EncodedKeySpec(ro.getKey());
                    KeyFactory kf = KeyFactory.getInstance(strings[31], strings[53]);
                    ECPrivateHWKey ecphw = (ECPrivateHWKey)kf.generatePrivate(pkcs8);
                    ke.keyAttribs = new ECHWKeyAttributes(ecphw.getType(), ecphw.getUsage());
                    KeyProtector kp = new KeyProtector(pass);
                    ke.encToken = kp.protect(ecphw.getToken());
                    byte exportToken[] = ecphw.getExternalKeyToken();
                    if(exportToken != null)
                    {
                        if(debug != null)
                            debug.text(Debug.TYPE_PUBLIC, className, strings[22], strings[0]);
                        ke.externalKeyToken = kp.protect(exportToken);
                    } else
                    {
                        if(debug != null)
                            debug.text(Debug.TYPE_PUBLIC, className, strings[22], strings[62]);
                        ke.externalKeyToken = null;
                    }
                    ke.encodedPrivateKey = kp.protect(ro.getKey());
                }
                catch(Exception e)
                {
                    IOException ioe = new IOException(e.getMessage(), e);
                    if(debug != null)
                    {
                        debug.text(Debug.TYPE_PUBLIC, className, strings[22], (new StringBuilder()).append(strings[56]).append(e.toString()).append(strings[23]).toString());
                        debug.exception(Debug.TYPE_PUBLIC, className, strings[22], e);
                        debug.exception(Debug.TYPE_PUBLIC, className, strings[22], ioe);
                        debug.exit(Debug.TYPE_PUBLIC, className, strings[22]);
                    }
                    throw ioe;
                }
                if(debug != null)
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[22], ke);
                return ke;
            }
            if(ro.getKeyType() != 4 && ro.getKeyType() != 6)
            {
                IOException ioe = new IOException((new StringBuilder()).append(strings[50]).append(alias).append(strings[5]).append(strings[13]).toString());
                if(debug != null)
                {
                    debug.exception(Debug.TYPE_PUBLIC, className, strings[22], ioe);
                    debug.exit(Debug.TYPE_PUBLIC, className, strings[22]);
                }
                throw ioe;
            }
            IOException ioe = new IOException((new StringBuilder()).append(strings[50]).append(alias).append(strings[32]).append(strings[43]).toString());
            if(debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[22], ioe);
                debug.exit(Debug.TYPE_PUBLIC, className, strings[22]);
            }
            throw ioe;
        }
        IOException ioe = new IOException((new StringBuilder()).append(strings[38]).append(alias).append(strings[48]).append(strings[33]).toString());
        if(debug != null)
        {
            debug.exception(Debug.TYPE_PUBLIC, className, strings[22], ioe);
            debug.exit(Debug.TYPE_PUBLIC, className, strings[22]);
        }
        throw ioe;
    }

    private Vector collectEntries(String userid, String password, char passphrase[])
        throws IOException
    {
        Vector entries = new Vector();
        if(debug != null)
        {
            Object aobj[] = {
                userid, password
            };
            debug.entry(Debug.TYPE_PUBLIC, className, strings[63], aobj);
        }
        RACF server = new RACF();
        if(debug != null)
            server.setDebug(true);
        int rc;
        try
        {
            rc = server.getRecords(userid, strings[27], password);
        }
        catch(Exception e)
        {
            IOException ioe = new IOException(e.getMessage(), e);
            if(debug != null)
                debug.exception(Debug.TYPE_PUBLIC, className, strings[63], e);
            throw ioe;
        }
        // Ring entries are read only for return codes up to 8.
        if(rc <= 8)
        {
            Hashtable rkt = server.getRACFHashtable();
            for(Enumeration e = rkt.keys(); e.hasMoreElements();)
            {
                String irdcamAlias = (String)e.nextElement();
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, strings[63], (new StringBuilder()).append(strings[46]).append(irdcamAlias).toString());
                Object entry = getEntry(rkt, irdcamAlias, passphrase);
                if(entry != null)
                    entries.addElement(entry);
                else
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, strings[63], (new StringBuilder()).append(strings[61]).append(irdcamAlias).append(strings[20]).toString());
            }
        }

        try
        {
            Vector added = new Vector();
            ArrayList trustedList = new ArrayList();
            HashSet trustedSet = new HashSet();
            Enumeration myEnum = entries.elements();
            do
            {
                if(!myEnum.hasMoreElements())
                    break;
                Object obj = myEnum.nextElement();
                if(obj instanceof HWKeyEntryRACF)
                {
                    if(debug != null)
                    {
                        debug.text(Debug.TYPE_PUBLIC, className, strings[63], (new StringBuilder()).append(strings[51]).append(((HWKeyEntryRACF)obj).chain[0].getClass().getName()).toString());
                        debug.text(Debug.TYPE_PUBLIC, className, strings[63], (new StringBuilder()).append(strings[40]).append(((HWKeyEntryRACF)obj).alias).toString());
                    }
                    trustedList.add(((HWKeyEntryRACF)obj).chain[0]);
                } else
                if(obj instanceof TrustedCertEntryRACF)
                {
                    if(debug != null)
                    {
                        debug.text(Debug.TYPE_PUBLIC, className, strings[63], (new StringBuilder()).append(strings[51]).append(((TrustedCertEntryRACF)obj).cert.getClass().getName()).toString());
                        debug.text(Debug.TYPE_PUBLIC, className, strings[63], (new StringBuilder()).append(strings[40]).append(((TrustedCertEntryRACF)obj).alias).toString());
                    }
                    trustedSet.add(new TrustAnchor((X509Certificate)((TrustedCertEntryRACF)obj).cert, null));
                    trustedList.add(((TrustedCertEntryRACF)obj).cert);
                }
            } while(true);
            myEnum = entries.elements();
            do
            {
                if(!myEnum.hasMoreElements())
                    break;
                Object obj = myEnum.nextElement();
                if(obj instanceof HWKeyEntryRACF)
                {
                    if(debug != null)
                        debug.text(Debug.TYPE_PUBLIC, className, strings[63], (new StringBuilder()).append(strings[19]).append(((HWKeyEntryRACF)obj).alias).toString());
                    CertChainBuilder cb = null;
                    X509Certificate end = (X509Certificate)((HWKeyEntryRACF)obj).chain[0];
                    try
                    {
                        cb = new CertChainBuilder();
                        cb.validateChain(end, trustedList);
                        if(cb != null)
                        {
                            List c = cb.getChain();
                            int i = 0;
                            ((HWKeyEntryRACF)obj).chain = new X509Certificate[c.size() + 1];
                            for(Iterator i1 = c.iterator(); i1.hasNext(); ((HWKeyEntryRACF)obj).chain[i++] = (X509Certificate)i1.next());
                            ((HWKeyEntryRACF)obj).chain[i] = cb.getRootCertificate();
                        }
                        if(debug != null)
                            debug.text(Debug.TYPE_PUBLIC, className, strings[63], (new StringBuilder()).append(strings[7]).append(((HWKeyEntryRACF)obj).alias).toString());
                        added.addElement(obj);
                    }
                    catch(CertificateException ce)
                    {
                        if(debug != null)
                        {
                            debug.exception(Debug.TYPE_PUBLIC, className, strings[63], ce);
                            debug.text(Debug.TYPE_PUBLIC, className, strings[63], (new StringBuilder()).append(strings[44]).append(ce.getMessage()).toString());
                        }
                        if(debug != null)
                            debug.text(Debug.TYPE_PUBLIC, className, strings[63], (new StringBuilder()).append(strings[7]).append(((HWKeyEntryRACF)obj).alias).toString());
                        added.addElement(obj);
                    }
                    continue;
                }
                if(!(obj instanceof TrustedCertEntryRACF))
                    continue;
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, className, strings[63], (new StringBuilder()).append(strings[39]).append(((TrustedCertEntryRACF)obj).alias).toString());
                added.addElement(obj);
            } while(true);
            entries = added;
        }
        catch(InvalidAlgorithmParameterException iape)
        {
            IOException ioe = new IOException(strings[42], iape);
            if(debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[63], iape);
                debug.text(Debug.TYPE_PUBLIC, className, strings[63], strings[42]);
            }
            throw ioe;
        }
        catch(Exception e1)
        {
            IOException ioe = new IOException(e1.getMessage(), e1);
            if(debug != null)
            {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[63], e1);
                debug.text(Debug.TYPE_PUBLIC, className, strings[63], e1.getMessage());
            }
            throw ioe;
        }
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[63], entries);
        return entries;
    }

    @Override
    public int read(byte buffer[])
        throws IOException
    {
        if(debug != null)
        {
            Object aobj[] = {
                buffer
            };
            debug.entry(Debug.TYPE_PUBLIC, className, strings[28], aobj);
        }
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte buffer[], int offset, int length)
        throws IOException
    {
        if(debug != null)
        {
            Object aobj[] = {
                buffer, new Integer(offset), new Integer(length)
            };
            debug.entry(Debug.TYPE_PUBLIC, className, strings[28], aobj);
        }
        if(buffer.length - offset < length || encoded.length <= current)
            return -1;
        length = Math.min(length, encoded.length - current);
        System.arraycopy(encoded, current, buffer, offset, length);
        current += length;
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[28], length);
        return length;
    }

    @Override
    public int read()
        throws IOException
    {
        if(debug != null)
            debug.entry(Debug.TYPE_PUBLIC, className, strings[28]);
        if(encoded.length <= current)
            return -1;
        int r = encoded[current] & 0xff;
        current++;
        if(debug != null)
            debug.exit(Debug.TYPE_PUBLIC, className, strings[28], r);
        return r;
    }

    @Override
    public int available()
    {
        return encoded.length - current;
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }

    @Override
    public void close()
        throws IOException
    {
        baos.close();
    }

    @Override
    public synchronized void mark(int readlimit)
    {
    }

    @Override
    public synchronized void reset()
        throws IOException
    {
        throw new IOException(strings[49]);
    }

    private MessageDigest createDigest(char xpassphrase[])
        throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest md;
        try
        {
            if(Security.getProvider(strings[53]) == null)
                md = MessageDigest.getInstance(strings[37], strings[47]);
            else
                md = MessageDigest.getInstance(strings[37], strings[53]);
        }
        catch(NoSuchProviderException ex)
        {
            md = MessageDigest.getInstance(strings[37]);
        }
        byte chars[] = new byte[xpassphrase.length * 2];
        int idx = 0;
        for(int i = 0; i < xpassphrase.length; i++)
        {
            chars[idx++] = (byte)(xpassphrase[i] >> 8);
            chars[idx++] = (byte)xpassphrase[i];
        }

        md.update(chars);
        int j = 0;
        do
        {
            if(j >= chars.length)
                break;
            chars[j] = 0;
            j++;
        } while(true);
        md.update(strings[10].getBytes(strings[45]));
        return md;
    }

    static String hexDump(byte bytes[], int width, boolean asHex)
    {
        final String dcl = strings[65];
        String ret = new String();
        for(int i = 0; i < bytes.length; i++)
        {
            if(i % width == 0 && !asHex)
            {
                String s = Integer.toHexString((i & 0xffff) + 65536);
                ret += s.substring(1, 5) + dcl;
            }
            String b = Integer.toHexString((bytes[i] & 0xff) + 256);
            ret += b.substring(1, 3);
            if(i > 1 & (i + 1) % 4 == 0)
                ret += " ";
            if(i % width == width - 1 || i == bytes.length - 1)
            {
                for(int j = width - i % width; j > 1; j--)
                {
                    ret += strings[1];
                    if(j % 4 == 0)
                        ret += " ";
                }

                if(!asHex)
                    ret += dcl;
                int k = i / width * width;
                for(int end = bytes.length < i + 1 ? bytes.length : i + 1; (k < end) & !asHex; k++)
                    if(bytes[k] < 32 || bytes[k] > 126)
                        ret += ".";
                    else
                        ret += String.valueOf((char)bytes[k]);

                ret += "\n";
            }
        }

        ret += "\n";
        return ret;
    }

}
