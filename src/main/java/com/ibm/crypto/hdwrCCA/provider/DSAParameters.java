package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class implements the parameter set used by
 * the Digital Signature Algorithm (DSA).
 *
 * <p>It uses the ASN.1 encoding for parameter marshalling
 * and supplies the parameters as a <code>DSAParameterSpec</code>.
 *
 * @see java.security.spec.DSAParameterSpec
 */

public class DSAParameters extends AlgorithmParametersSpi {

    protected BigInteger prime;
    protected BigInteger subprime;
    protected BigInteger generator;
    private static Debug debug = null;
    private static String className;
    private static final String[] strings;

    // Decodes the string table: each segment is prefixed by its length and
    // XOR-encoded with a key that depends on the part it belongs to.
    static {
        String[] strArray = new String[18];
        int i = 0;
        String str = "";
        int strLength = str.length();
        char c = 45;
        int k = -1;
        int key = 136;
        int part = -1;
        outer:
        while (true) {
            if (str.isEmpty()) { strings = strArray; debug = Debug.getInstance(strings[8]); className = strings[0]; break outer; }
            String temp = str.substring(++k, k + c);
            char[] charArray = temp.toCharArray();
            int i2 = 0;
            do {
                char newCh;
                char ch = charArray[i2];
                switch (i2 % 7) {
                    case 0:
                        newCh = (char) (ch ^ (key ^ 202));
                        break;
                    case 1:
                        newCh = (char) (ch ^ (key ^ 64));
                        break;
                    case 2:
                        newCh = (char) (ch ^ (key ^ 142));
                        break;
                    case 3:
                        newCh = (char) (ch ^ (key ^ 174));
                        break;
                    case 4:
                        newCh = (char) (ch ^ (key ^ 217));
                        break;
                    case 5:
                        newCh = (char) (ch ^ (key ^ 152));
                        break;
                    default:
                        newCh = (char) (ch ^ (key ^ 192));
                }

                charArray[i2] = newCh;
                ++i2;
            } while (i2 < charArray.length);

            temp = new String(charArray).intern();
            switch (part) {
                case 0:
                    strArray[i++] = temp;
                    if ((k += c) < strLength) {
                        c = str.charAt(k);
                        break;
                    }
                    strings = strArray;

                    debug = Debug.getInstance(strings[8]);
                    className = strings[0];
                    break outer;
                default:
                    strArray[i++] = temp;
                    if ((k += c) < strLength) {
                        c = str.charAt(k);
                        continue;
                    }
                    str = "";

                    strLength = str.length();
                    c = '%';
                    k = -1;
                    break;
            }
            key = 134;
            part = 0;
        }
    }

    /**
         * Construct an empty DSA parameter set.
         */
    public DSAParameters() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, strings[17]);
            debug.exit(Debug.TYPE_FINE, className, strings[17]);
        }
    }

    /**
         * Initialize a <code>DSAParameters</code> object with a set of
         * DSA-specific parameters.
         *
         * @param spec the parameter set for DSA
         * @exception InvalidParameterSpecException if a parameter type is
         *          passed which is not compatible with the
         *          alogorithm-specific parameters.
         */
    @Override
    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, strings[10], spec);
        }
        if (!(spec instanceof DSAParameterSpec)) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[10], strings[16]);
            }
            throw new InvalidParameterSpecException(strings[16]);
        } else {
            prime = ((DSAParameterSpec) spec).getP();
            subprime = ((DSAParameterSpec) spec).getQ();
            generator = ((DSAParameterSpec) spec).getG();
            if (debug != null) {
                debug.exit(Debug.TYPE_FINE, className, strings[10]);
            }
        }
    }

    /**
         * Initialize a <code>DSAParameters</code> object with the values that
         * appear in the passed parameter set.
         *
         * @param params the ASN.1 encoded parameter set (DSS)
         * @exception IOException on decoding errors
         */
    @Override
    protected void engineInit(byte[] params) throws IOException {
        DerValue val = new DerValue(params);
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, strings[10], params);
        }
        if (val.getTag() != DerValue.tag_SequenceOf) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, className, strings[10], strings[11]);
            }
            throw new IOException(strings[11]);
        } else {
            val.getData().reset();

            this.prime = val.getData().getInteger();
            this.subprime = val.getData().getInteger();
            this.generator = val.getData().getInteger();

            if (val.getData().available() != 0) {

                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[10], strings[12] + val.getData().available() + strings[6]);
                }
                throw new IOException(strings[3] + val.getData().available() + strings[6]);
            } else if (debug != null) {
                debug.exit(Debug.TYPE_FINE, className, strings[10]);
            }
        }
    }

    /**
         * Initialize a <code>DSAParameters</code> object with the
         * values in the parameter set passed in.
         *
         * @param params the ASN.1 encoded parameter set
         * @param decodeFormat the name of the format (not checked)
         * @exception IOException on decoding errors
         */
    @Override
    protected void engineInit(byte[] params, String decodeFormat)  throws IOException {
        if (debug != null) {
            Object args[] = new Object[2];
            args[0] = params;
            args[1] = decodeFormat;
            debug.entry(Debug.TYPE_FINE, className, strings[10], args);
        }
        engineInit(params);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, strings[10]);
        }
    }

    /**
         * Return a key parameter specification for use with a
         * key pair generator.
         *
         * @param paramSpec the class of the parameter specification desired
         * @return the prototypical object specification
         * @exception InvalidParameterSpecException if a parameter type is
         * requested which is not
         * compatible with the alogorithm-specific parameters.
         */
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {

        try {
            if (debug != null) {
                debug.entry(Debug.TYPE_FINE, className, strings[9], paramSpec);
            }
            if (Class.forName(strings[2]).isAssignableFrom(paramSpec)) {
                AlgorithmParameterSpec ret = new DSAParameterSpec(this.prime,
                                                                  this.subprime, this.generator);
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, className, strings[9], ret);
                }
                return ret;
            } else {
                if (debug != null) {
                    debug.text(Debug.TYPE_PUBLIC, className, strings[9], strings[16]);
                }
                throw new InvalidParameterSpecException(strings[14]);

            }
        } catch (ClassNotFoundException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, className, strings[9], e);
            }
            throw new InvalidParameterSpecException(strings[1] + e.getMessage());
        }
    }

    /**
         * Return an ASN.1 encoding of these parameters.
         *
         * @return the DER encoding of the parameters
         * @exception IOException on encoding errors.
         */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream sub = new DerOutputStream();

        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, strings[13]);
        }
        sub.putInteger(this.prime);
        sub.putInteger(this.subprime);
        sub.putInteger(this.generator);
        out.write(DerValue.tag_SequenceOf, sub);
        byte[] encoded = out.toByteArray();
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, strings[13], encoded);
        }
        return encoded;
    }

    /**
         * Return an ASN.1 encoding of these parameters.
         *
         * @param encodeFormat the encoding format (not checked)
         * @return the DER encoding of the parameters
         * @exception IOException on encoding errors.
         */
    @Override
    protected byte[] engineGetEncoded(String encodeFormat) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, strings[13], encodeFormat);
        }
        byte[] ret = engineGetEncoded();
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, className, strings[13], ret);
        }
        return ret;
    }

    /**
         * Return a printable representation of these parameters.
         *
         * @return the string representation
         */
    @Override
    protected String engineToString() {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, className, strings[15]);
            debug.exit(Debug.TYPE_FINE, className, strings[15], strings[7] + prime.toString() + strings[5] + subprime.toString() + strings[4] + generator.toString() + "\n");
        }
        return strings[7] + prime.toString() + strings[5] + subprime.toString() + strings[4] + generator.toString() + "\n";
    }

}
