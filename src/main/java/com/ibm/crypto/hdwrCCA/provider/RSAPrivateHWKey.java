/*
 * Represents an RSA private key whose material stays in hardware and is referred to only by a
 * label, with an optional external token and a type and usage byte pair. Construction wraps the
 * label in a DER SEQUENCE holding one OCTET STRING, stores that as the PKCS#8 private key bytes
 * with an RSA algorithm identifier, and calls encode(); parseKeyBits reads the same shape back.
 * The byte-array constructor instead parses a full PKCS#8 encoding, rebuilds the key through
 * RSAKeyFactory and copies that key's fields. Every accessor for a numeric RSA component throws
 * UnsupportedOperationException. deletePKDSEntry removes the stored entry through KeyPairUtils.
 * Tracing happens only when the static debug instance is non-null, and the text it and the
 * exceptions use comes from the messages table built in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;

public final class RSAPrivateHWKey extends PrivateKeyInfo implements RSAPrivateCrtKey, Serializable
{
    /**
     * Fixed explicitly so the serialized form keeps matching this declared value.
     */
    static final long serialVersionUID = 4391380867216055006L;

    /**
     * Label bytes that name the key; they are also the sole content of the encoded key, and
     * getToken hands out copies of them.
     */
    private byte[] keyLabel;
    /**
     * Stays null unless the package constructor receives a token or a decoded key carries one.
     */
    private byte[] externalKeyToken = null;

    /**
     * Private copy of the type and usage bytes read by getType and getUsage; deletePKDSEntry
     * requires the type to be 0.
     */
    private RSAKeyHWAttributes keyAttribs = null;
    /**
     * A null value disables tracing, and every debug call in the class is guarded by that check.
     */
    private static Debug debug;
    private static String className;
    /**
     * Assigned once in the static initializer; indexes into it supply method names for tracing and
     * the text of thrown exceptions.
     */
    private static final String[] messages;

    public RSAPrivateHWKey(final byte[] label, final RSAKeyHWAttributes attribs)
    throws InvalidKeyException
    {
        // Cloning means later writes to the caller's array cannot change this key; a null label
        // fails here with NullPointerException.
        this.keyLabel = label.clone();
        this.keyAttribs = new RSAKeyHWAttributes( attribs.getKeyType(), attribs.getKeyUsage() );

        // Set the algorithm identifier
        this.algid = new AlgIdRSA();

        // Construct the key information
        try {
            // Builds SEQUENCE { OCTET STRING label }, the exact layout parseKeyBits expects when
            // it reads key back.
            DerValue[] values = new DerValue[1];

            // Create the labels within values
            values[0] = new DerValue( DerValue.tag_OctetString , this.keyLabel );

            // Construct the PKCS#8 encoding
            DerOutputStream out = new DerOutputStream();
            out.putSequence( values );

            // Set the private key
            this.key = out.toByteArray();

            // Runs last, once algid and key both hold their values.
            encode();
        }
        catch( IOException ioe )
        {
            if ( debug != null )
                debug.exception( Debug.TYPE_PUBLIC, className, messages[13], ioe );

            // Any DER writing failure surfaces as InvalidKeyException, with the IOException's
            // message appended.
            throw new InvalidKeyException( messages[18] + ioe.getMessage() );
        }

        if ( debug != null )
            debug.exit( Debug.TYPE_PUBLIC, className, messages[13] );
    }

    /**
     * Package-private variant that also keeps an external token; a null token simply leaves the
     * field null.
     */
    RSAPrivateHWKey(final byte[] label, final byte[] externalToken, final RSAKeyHWAttributes attribs)
    throws InvalidKeyException
    {
        this.keyLabel = label.clone();

        if ( externalToken != null )
            this.externalKeyToken = externalToken.clone();

        this.keyAttribs = new RSAKeyHWAttributes( attribs.getKeyType(), attribs.getKeyUsage() );

        // Set the algorithm identifier
        this.algid = new AlgIdRSA();

        // Construct the key information
        try {
            DerValue[] values = new DerValue[1];

            // Create the labels within values
            values[0] = new DerValue( DerValue.tag_OctetString , this.keyLabel );

            // Construct the PKCS#8 encoding
            DerOutputStream out = new DerOutputStream();
            out.putSequence( values );

            // Set the private key
            this.key = out.toByteArray();

            encode();
        }
        catch( IOException ioe )
        {
            if ( debug != null )
                debug.exception( Debug.TYPE_PUBLIC, className, messages[13], ioe );

            throw new InvalidKeyException( messages[18] + ioe.getMessage() );
        }

        if ( debug != null )
            debug.exit( Debug.TYPE_PUBLIC, className, messages[13] );
    }

    // Builds the key from a DER-encoded private key
    protected RSAPrivateHWKey(final byte[] encodedKey) throws InvalidKeyException
    {
        // Declared outside the try so the copy step after the type check can use whichever branch
        // produced it.
        RSAPrivateHWKey decodedKey = null;

        if ( debug != null )
            debug.entry( Debug.TYPE_PUBLIC, className, messages[13], encodedKey );

        try {
            // Extract the sequence of data elements of the encoded key.
            DerValue[] values = ( new DerInputStream( encodedKey ) ).getSequence( encodedKey.length );

            // Extract the sequence of data elements which define the actual
            //  key information.
            byte[] writtenKeyData = values[2].getOctetString();
            // The outer PKCS#8 sequence is version, algorithm, private key, so index 2 holds the
            // octet string that is parsed again here as the RSA key's own sequence.
            values = ( new DerInputStream( writtenKeyData ) ).getSequence( writtenKeyData.length );

            // Based on the number of elements within values, determine
            //  what kind of key it is and handle appropriately.
            if ( values.length == 9 ) {
                // Generate the crt key spec of the software encoding
                RSAPrivateCrtKeySpec crtKeySpec =
                    new RSAPrivateCrtKeySpec( values[1].getInteger(),
                                            values[2].getInteger(),
                                            values[3].getInteger(),
                                            values[4].getInteger(),
                                            values[5].getInteger(),
                                            values[6].getInteger(),
                                            values[7].getInteger(),
                                            values[8].getInteger() );

                // Create the corresponding RSAPrivateCrtKey from the spec
                decodedKey = (RSAPrivateHWKey)( new RSAKeyFactory() ).engineGeneratePrivate( crtKeySpec );
            }
            else if ( values.length == 2 ) {
                RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec ( values[0].getInteger(),
                                            values[1].getInteger() );

                // Generate the non-crt key if software encoding of the hw key.
                decodedKey = (RSAPrivateHWKey)( new RSAKeyFactory() ).engineGeneratePrivate( keySpec );
            }
            else {
                // Any other count, say 3, is rejected; because InvalidKeyException is not an
                // IOException, the catch (Exception) below converts it and the caller receives
                // messages[36], not messages[33].
                if ( debug != null )
                    debug.text( Debug.TYPE_PUBLIC, className, messages[13], messages[38] + values.length );

                throw new InvalidKeyException( messages[33] );
            }

            // The getters return clones, so this object ends up with its own arrays rather than
            // ones shared with the factory-made key.
            this.keyLabel = decodedKey.getToken();
            this.externalKeyToken = decodedKey.getExternalKeyToken();
            this.keyAttribs = new RSAKeyHWAttributes( decodedKey.getType(), decodedKey.getUsage() );
            this.key = decodedKey.getKeyBytes();
        }
        catch ( IOException ioe )
        {
            if ( debug != null )
                debug.exception( Debug.TYPE_PUBLIC, className, messages[13], ioe );

            throw new InvalidKeyException( messages[33] );
        }
        catch ( Exception e )
        {
            // Also catches a ClassCastException if the factory returns a key of another class, and
            // an index error if the outer sequence has fewer than three elements.
            if ( debug != null )
                debug.exception( Debug.TYPE_PUBLIC, className, messages[13], e );

            throw new InvalidKeyException( messages[36] );
        }

        if ( debug != null )
            debug.exit( Debug.TYPE_PUBLIC, className, messages[13] );
    }

    public byte[] getToken()
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, className, messages[6] );
            debug.exit( Debug.TYPE_PUBLIC, className, messages[6], keyLabel );
        }

        // Returns a copy so callers cannot alter the label; a null label stays null.
        return ( ( keyLabel != null) ? ( keyLabel.clone() ) : ( null ) );
    }

    public byte[] getExternalKeyToken()
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, className, messages[41] );
            debug.exit( Debug.TYPE_PUBLIC, className, messages[41], externalKeyToken );
        }

        return ( ( externalKeyToken != null ) ? ( externalKeyToken.clone() ) : ( null ) );
    }

    public byte getType()
    {
        return keyAttribs.getKeyType();
    }

    public byte getUsage()
    {
        return keyAttribs.getKeyUsage();
    }

    /**
     * RSAKey interface method.
     * Unsupported.
     */
    public BigInteger getModulus() throws UnsupportedOperationException
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, className, messages[2] );
            debug.text( Debug.TYPE_PUBLIC, className, messages[2], messages[35] );
        }

        // Thrown after the optional trace, so generic RSA code that reads key components fails
        // here instead of receiving a value; the other component getters below act the same way.
        throw new UnsupportedOperationException( messages[25] );
    }

    /**
     * RSAPrivateKey interface method.
     * Unsupported.
     */
    public BigInteger getPrivateExponent()
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, className, messages[5] );
            debug.text( Debug.TYPE_PUBLIC, className, messages[5], messages[3] );
        }

        throw new UnsupportedOperationException( messages[1] );
    }

    /**
     * RSAPrivateCrtKey interface method.
     * Unsupported.
     */
    public BigInteger getPublicExponent()
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, className, messages[40] );
            debug.text( Debug.TYPE_PUBLIC, className, messages[40], messages[8] );
        }

        throw new UnsupportedOperationException( messages[34] );
    }

    /**
     * RSAPrivateCrtKey interface method.
     * Unsupported.
     */
    public BigInteger getPrimeP()
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, className, messages[17] );
            debug.text( Debug.TYPE_PUBLIC, className, messages[17], messages[10] );
        }

        throw new UnsupportedOperationException( messages[26] );
    }

    /**
     * RSAPrivateCrtKey interface method.
     * Unsupported.
     */
    public BigInteger getPrimeQ()
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, className, messages[11] );
            debug.text( Debug.TYPE_PUBLIC, className, messages[11], messages[15] );
        }

        throw new UnsupportedOperationException( messages[32] );
    }

    /**
     * RSAPrivateCrtKey interface method.
     * Unsupported.
     */
    public BigInteger getPrimeExponentP()
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, className, messages[39] );
            debug.text( Debug.TYPE_PUBLIC, className, messages[39], messages[37] );
        }

        throw new UnsupportedOperationException( messages[12] );
    }

    /**
     * RSAPrivateCrtKey interface method.
     * Unsupported.
     */
    public BigInteger getPrimeExponentQ()
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, className, messages[20] );
            debug.text( Debug.TYPE_PUBLIC, className, messages[20], messages[16] );
        }

        throw new UnsupportedOperationException( messages[9] );
    }

    /**
     * RSAPrivateCrtKey interface method.
     * Unsupported.
     */
    public BigInteger getCrtCoefficient()
    {
        if ( debug != null ) {
            debug.entry( Debug.TYPE_PUBLIC, className, messages[29] );
            debug.text( Debug.TYPE_PUBLIC, className, messages[29], messages[0] );
        }

        throw new UnsupportedOperationException( messages[14] );
    }

    /**
    * Returns a provider-dependent prefix followed by a hex dump of the
    *  key label.
    */
    public String toString()
    {
        String result = null;

        if ( debug != null )
            debug.entry( Debug.TYPE_PUBLIC, className, messages[21] );

        // The prefix depends only on whether either of two providers named in the messages table
        // is installed; otherwise a different prefix is used.
        if ( Security.getProvider( messages[42] ) != null ||
             Security.getProvider( messages[31] ) != null ) {
            result = new String( messages[42] );
        }
        else
        {
            result = new String( messages[23] );
        }

        if ( debug != null )
            debug.exit( Debug.TYPE_PUBLIC, className, messages[21] );

        // Convert byte array to Hex format for display
        return result + messages[19] + new HexDumpEncoder().encodeBuffer( this.keyLabel ) + "\n";
    }

    /**
     * Reverses the constructors' encoding: the value in key must be a sequence whose first item is
     * an OCTET STRING label.
     */
    protected void parseKeyBits() throws IOException
    {
        if ( debug != null )
            debug.entry( Debug.TYPE_PUBLIC, className, messages[4] );

        try
        {
            DerValue val = new DerValue( key );

            // Extract the key label
            this.keyLabel = val.getData().getOctetString();

            // Trailing data is an error, so a sequence holding the label plus any further element
            // is rejected.
            if ( val.getData().available() != 0 )
                throw new IOException( messages[27] );
        }
        catch( Exception ex ) {
            if ( debug != null )
                debug.exception( Debug.TYPE_PUBLIC, className, messages[4], ex );

            // Every failure, including the trailing-data check above, is rethrown as a plain
            // IOException that carries only the original message.
            throw new IOException( ex.getMessage() );
        }

        if ( debug != null )
            debug.exit( Debug.TYPE_PUBLIC, className, messages[4] );
    }

    /*
    *   Deletes the PKDS entry named by this key's label.
    */
    public void deletePKDSEntry() throws InvalidKeyException
    {
        if ( debug != null )
        debug.entry( Debug.TYPE_PUBLIC, className, messages[22] );

        // Only keys of type 0 can be deleted.
        if ( this.getType() != 0 )
        {
        InvalidKeyException ike = new InvalidKeyException( messages[24] );
        if ( debug != null )
        {
            debug.exception( Debug.TYPE_PUBLIC, className, messages[22], ike );
            debug.exit( Debug.TYPE_PUBLIC, className, messages[22] );
        }

        throw ike;
        }

        // Extract the token (label)
        byte[] label = this.getToken();
        // If the label is not too long, then delete the PKDS entry using it.
        if ( label.length <= 64 )
        {
            KeyPairUtils.deletePKDSEntry( label );
        }
        else
        {
            RuntimeException ex = new RuntimeException( messages[28] );
            if ( debug != null )
            {
            debug.exception( Debug.TYPE_PUBLIC, className, messages[22], ex );
            debug.exit( Debug.TYPE_PUBLIC, className, messages[22] );
            }

            throw ex;
        }

        if ( debug != null )
            debug.exit( Debug.TYPE_PUBLIC, className, messages[22] );

    }

    static {
        // Holds one slot for each entry the class indexes, 0 through 42.
        String[] decoded = new String[43];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '5';
        // Starting at -1 lets the increment at the top of the loop land the first chunk at index
        // 0.
        int position = -1;
        int mask = 228;
        boolean lastBlock = false;

        while (true)
        {
            if (encoded.isEmpty()) break;
            // After the first chunk, position points at the length character read below, and this
            // increment steps past it to the chunk's start.
            position++;
            char[] chunk = encoded.substring(position, position + chunkLength).toCharArray();

            // Each character is XOR-ed with the block mask and a rotating seven-value key.
            int z = 0;
            do
            {
                int shiftFactor;
                switch (z % 7)
                {
                case 0:
                    shiftFactor = 236;

                    break;
                case 1:
                    shiftFactor = 219;

                    break;
                case 2:
                    shiftFactor = 31;

                    break;
                case 3:
                    shiftFactor = 170;

                    break;
                case 4:
                    shiftFactor = 1;

                    break;
                case 5:
                    shiftFactor = 23;

                    break;
                default:
                    shiftFactor = 36;
                }

                // Each character is combined with the block mask and the key value chosen by its
                // index modulo 7.
                chunk[z] = (char)(chunk[z] ^ (mask ^ shiftFactor));
                z++;
            }
            while (z < chunk.length);

            // Entries are stored in decoding order, and that order defines every messages index
            // used in the class.
            decoded[count++] = new String(chunk).intern();

            position += chunkLength;
            if (position < encodedLength)
            {
                // The character right after a chunk gives the next chunk's length, read as its
                // numeric value.
                chunkLength = encoded.charAt(position);
                continue;
            }

            // Stops after the second block; before that, the state is reset so decoding continues
            // with the next block and its own mask and first length.
            if (lastBlock)
            {
                break;
            }

            // Continue with the second encoded block
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u0013';
            position = -1;
            mask = 157;
            lastBlock = true;
        }

        messages = decoded;

        // Must follow the assignment to messages, since both the debug instance and className are
        // taken from entries in it.
        debug = Debug.getInstance( messages[30] );
        className = messages[7];
    }
}
