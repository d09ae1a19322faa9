package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * hdwrCCA DES secret key object. A key is one of three types:
 *
 * <PRE>
 *   key        - A clear key held in memory.
 *   ICSF token - A secure key encoded in an ICSF format.
 *   CKDS label - A label of the CKDS entry holding the secure key.
 * </PRE>
 *
 * <P>
 * The type of key is identified by the keyType String data member, which is
 * also returned by getFormat(). A clear key is stored in the key data member,
 * an ICSF token in the icsfToken data member and a CKDS label in the
 * ckdsLabel data member.
 *</P>
 *
 */
  public class DESKey implements SecretKey
{
    static final long            serialVersionUID = 3275551846378258804L;
    private String               keyType;
    private byte[]               key;                                    // clear
                                                                         // key
    private byte[]               icsfToken;                              // ICSF
                                                                         // token
    private byte[]               ckdsLabel;                              // CKDS
                                                                         // label
    private static com.ibm.crypto.hdwrCCA.provider.Debug                  debug;
    private static java.lang.String                                       debugClassName;
    private static final String  strings[];
    static
    {
        String[] decoded = new String[31];
        int count = 0;
        /*
         * each entry of the table is preceded by its length
         */
        String table = "";
        int tableLength = table.length();
        int chunkLength = '\n';
        int pos = -1;
        int mask = 85;
        boolean lastTable = false;
        while (true)
        {
            if (table.isEmpty()) break;
            pos++;
            String chunk = table.substring(pos, pos + chunkLength);
            char[] chars = chunk.toCharArray();
            for (int k = 0; k < chars.length; k++)
            {
                int keyByte;
                switch (k % 7)
                {
                    case 0: keyByte = 80; break;
                    case 1: keyByte = 199; break;
                    case 2: keyByte = 170; break;
                    case 3: keyByte = 224; break;
                    case 4: keyByte = 228; break;
                    case 5: keyByte = 16; break;
                    default: keyByte = 214; break;
                }
                chars[k] = (char) (chars[k] ^ (mask ^ keyByte));
            }
            decoded[count++] = (new String(chars)).intern();
            pos += chunkLength;
            if (pos < tableLength)
            {
                chunkLength = table.charAt(pos);
                continue;
            }
            if (lastTable)
                break;
            // continue with the second table
            lastTable = true;
            table = "";
            tableLength = table.length();
            chunkLength = 7;
            pos = -1;
            mask = 4;
        }
        strings = decoded;
        debug = com.ibm.crypto.hdwrCCA.provider.Debug.getInstance(strings[17]);
        debugClassName = strings[9];
    }

    /**
     * Constructs a DES session key from the first 8 bytes of
     * <code>keyMaterial</code>.
     *
     * @param keyMaterial
     *            A byte array containing the session key to be created.
     *
     * @exception InvalidKeyException
     *                Thrown if there is a problem with the correct number of
     *                DES key bytes available in the byte array key material
     */
    DESKey(byte[] keyMaterial) throws InvalidKeyException
    {
    	this(keyMaterial, 0);
    	
    	if(debug != null)
    		debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, strings[3], keyMaterial);
    	this.keyType = strings[11];
        if(debug != null) 
        	debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, strings[3]);
        return;
    }

    /**
     * DESKey constructor.
     *
     * <P>
     * The key type selects a clear key, an ICSF token or a CKDS label.
     * A clear key must be given as exactly 8 bytes of key material. An
     * ICSF token or a CKDS label must be given as a non-empty byte array.
     *
     * @param keyType
     *            String key type to be created.
     * 
     * @param keyMaterial
     *            A byte array containing the key to be created: an 8-byte
     *            clear key, an ICSF token or a CKDS label.
     *
     * @exception InvalidKeyException
     *                Thrown when there is a problem with the correct number of
     *                DES key bytes available in the byte array, or if an invalid
     *                key type is requested.
     */
    DESKey(String keyType, byte[] keyMaterial) throws InvalidKeyException
    {
        if (debug != null) debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC,
            debugClassName, strings[3],
            keyType, keyMaterial);
        this.keyType = keyType;
        if (strings[11].equals(keyType))
        {
            int keyMatLen = 0;
            if (keyMaterial != null) keyMatLen = keyMaterial.length;

            boolean invalidKeyMat = false;
            if (keyMaterial == null || keyMatLen != 8) invalidKeyMat = true;

            if(invalidKeyMat){
            	if (debug != null) debug.text(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                		debugClassName, strings[3], strings[19]);
            	if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                    debugClassName, strings[3]);
            	throw new InvalidKeyException(strings[19]);
            }	
            else
            {
                icsfToken = null;
                ckdsLabel = null;
                key = new byte[8];
                DESKeyGenerator.setOddParity(keyMaterial, 0);
                System.arraycopy(keyMaterial, 0, key, 0, 8);
            }
        }
        else if (strings[30].equals(keyType))
        {
            // Create a DESKey object that is backed by an ICSF token
            if (null == keyMaterial || 0 == keyMaterial.length)
            {
                if (debug != null) debug.text(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                    debugClassName, strings[3], strings[1]);
                if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                    debugClassName, strings[3]);
                throw new InvalidKeyException(strings[1]);
            }
            key = null;
            icsfToken = keyMaterial.clone();
            ckdsLabel = null;
        }
        else if (strings[15].equals(keyType))
        {
        	// Create a DESKey object that is backed by a key label
            if (null == keyMaterial || 0 == keyMaterial.length)
            {
                if (debug != null) debug.text(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                    debugClassName, strings[3], strings[28]);
                if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                    debugClassName, strings[3]);
                throw new InvalidKeyException(strings[28]);
            }
            key = null;
            icsfToken = null;
            ckdsLabel = keyMaterial.clone();
        }
        else
        {
            if (debug != null) debug.text(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                debugClassName, strings[3], strings[14]);
            if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                debugClassName, strings[3]);
            throw new InvalidKeyException(strings[14]);
        }
        if(debug != null) 
        	debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, strings[3]);
    }

    /**
     * Constructs a DES session key from the first 8 bytes of
     * <code>keyMaterial</code> starting at the specified
     * <code>offset</code>.
     *
     * @param keyMaterial
     *            A byte array containing the key to be created.
     * @param offset
     *            An integer location to begin reading the key material.
     * 
     * @exception InvalidKeyException
     *                Thrown if fewer than 8 bytes are available from the offset
     */
    DESKey(byte[] keyMaterial, int offset) throws InvalidKeyException
    {
        
        if (debug != null) debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, strings[3],
            keyMaterial, new Integer(offset));
        if (keyMaterial == null || (keyMaterial.length - offset) < 8)
        {
            if (debug != null) debug.text(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
            		debugClassName, strings[3], strings[19]);
            if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                debugClassName, strings[3]);
            throw new InvalidKeyException(strings[19]);
        }
        key = new byte[8];
        DESKeyGenerator.setOddParity(keyMaterial, offset);
        System.arraycopy(keyMaterial, offset, key, 0, 8);
        if(debug != null)
        	debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, strings[3]);
        return;
    }

    /**
     * Return key in byte array format, provides clear key value, ICSF token,
     * or CKDS label, depending on the key representation.
     *
     * @return byte [] The encoded key, or null if it is not available
     */
    @Override
    public byte[] getEncoded()
    {
    	byte[] encoded = null;
        
        if (debug != null) debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, strings[4]);

        if (strings[11].equals(keyType))
        {
            // The keyType is a clear key, specified by the contents in byte [] key.
            encoded = key.clone();
        }
        else if (strings[30].equals(keyType))
        {
            // The keyType is a ICSF token, specified by the contents in byte [] icsfToken.
            try
            {
                encoded = getToken();
            }
            catch (Exception e)
            {
                encoded = null;
            }
        }
        else if (strings[15].equals(keyType))
        {
            // The keyType is a CKDS label, specified by the contents in byte [] ckdsLabel.
            try
            {
                encoded = getLabel();
            }
            catch (Exception e)
            {
                encoded = null;
            }
        }
        
        if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, strings[4], encoded);

		return encoded;
    }

    /**
     * This method will get the ICSF key token of this key.
     *
     * @return byte [] a copy of the ICSF key token.
     *
     * @exception InvalidKeyException
     *                Thrown if this key is not an ICSF token.
     */
    public byte[] getToken() throws InvalidKeyException
    {
        if (debug != null) debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, strings[18]);
        if (strings[30].equals(keyType))
        {
            if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                debugClassName, strings[18], icsfToken.clone());
            return icsfToken.clone();
        }
        else
        {
            if (debug != null) debug.text(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                debugClassName, strings[18], strings[2]);
            if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                debugClassName, strings[18]);
            throw new InvalidKeyException(strings[2]);
        }
    }

    /**
     * This method will get the CKDS label identifying the key in the CKDS.
     *
     * @return byte [] a copy of the label of the key CKDS entry.
     *
     * @exception InvalidKeyException
     *                Thrown if there was no label specified for this key.
     */
    public byte[] getLabel() throws InvalidKeyException
    {
        if (debug != null) debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, strings[20]);
        if (strings[15].equals(keyType))
        {
            if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                debugClassName, strings[20], ckdsLabel.clone());
            return ckdsLabel.clone();
        }
        else
        {
            if (debug != null) debug.text(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                debugClassName, strings[20], strings[8]);
            if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                debugClassName, strings[20]);
            throw new InvalidKeyException(strings[8]);
        }
    }

    /**
     * Returns the name of the algorithm associated with this key.
     *
     * @return java.lang.String The name of the key's algorithm.
     */
    @Override
    public String getAlgorithm()
    {
        if (debug != null) debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, strings[12]);
        if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
            debugClassName, strings[12], strings[10]);
        return strings[10];
    }

    /**
     * Returns a String for this key, indicating that it is a clear
     * key, an ICSF token, or a CKDS label.
     *
     * @return java.lang.String The key type of this key.
     */
    @Override
    public String getFormat()
    {
        if (debug != null) debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, strings[16]);
        if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, strings[16],
            keyType);
        return keyType;
    }

    /**
     * This method will delete the DES entry from the CKDS data set, if a CKDS
     * label is set for this key.
     *
     * @exception InvalidKeyException
     *                If no CKDS label has been set for this key.
     */
    public void deleteCKDSEntry() throws InvalidKeyException
    {
        if (debug != null) debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName,
            strings[27]);
        // Call the label getter method to see if a label is set.
        byte[] label = getLabel();
        // label has to be set indeed, the getLabel will call exception before returning.
        new SymmetricKeyUtils().deleteCKDSEntry(label);
        if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, strings[27]);
        return;
    }

    /**
     * Returns the hashcode of this key. Adds each byte of the encoded key,
     * weighting each byte by multiplying by its index, excluding the first
     * byte, and combines the sum with the hashcode of a constant string.
     *
     * @return int the hashcode for this key.
     */
    @Override
    public int hashCode()
    {
        if (debug != null) debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
            debugClassName, strings[24]);

        byte[] localKey = getEncoded();
        
        int total = 0;
        // weight each byte by its index, then sum values
        for (int i = 1; i < localKey.length; i++)
            total += localKey[i] * i;
        total ^= strings[23].hashCode();

        if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName,
            strings[24], total);
        return total;
    }

    /**
     * Compares this key with the specified object.
     *
     * @return boolean true if the specified object is equal to this key; false
     *         if the specified object is not equal to this key.
     */
    @Override
    public boolean equals(Object object)
    {
        if (debug != null) debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
            debugClassName, strings[22], object);
        if (this == object)
        {
            if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                debugClassName, strings[26],
                true);
            return true;
        }
        // If object is not of type DESKey, then we return false.
        if (!(object instanceof DESKey))
        {
            if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                debugClassName, strings[13],
                false);
            return false;
        }
        DESKey deskey = ((DESKey) object);
        // Compare the algorithm first.
        String algorithm = deskey.getAlgorithm();
        if (!algorithm.equalsIgnoreCase(strings[10]))
        {
            // They are not both DES keys.
            if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                debugClassName, strings[25],
                false);
            return false;
        }

        String format = deskey.getFormat();
        if (!format.equals(keyType))
        {
            // They do not have the same key type.
            if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
                debugClassName, strings[5],
                false);
            return false;
        }
        
        byte[] keyMaterial1 = null, keyMaterial2 = null;
        // Compare the key contents next.
        try{
        	keyMaterial1 = getEncoded();
        }catch(Exception ex){
        	if (debug != null) debug.exception(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
            		debugClassName, strings[6], ex);
        	if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
        			debugClassName, strings[6], false);
        	return false;
        }
        
        try{
        	keyMaterial2 = deskey.getEncoded();
        }catch(Exception ex){
        	if (debug != null) debug.exception(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
            		debugClassName, strings[21], ex);
        	if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, 
        			debugClassName, strings[21], false);
        	return false;
        }
        
        boolean equals = Arrays.equals(keyMaterial1, keyMaterial2);
        
        // clean up
        Arrays.fill(keyMaterial2, (byte) 0);
		if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName, strings[29], equals);
        return equals;
    }

    /**
     * Restores this object's state from the specified input stream.
     *
     * @param in
     *            java.io.ObjectInputStream the stream to read the object from
     *
     * @exception java.io.IOException
     *                when an I/O error occurs
     * @exception java.lang.ClassNotFoundException
     *                when a class of the serialized object cannot be found
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        if (debug != null) debug.entry(0x2000l, debugClassName, strings[0], in);
        in.defaultReadObject();
        if (strings[11].equals(keyType))
        {
            key = key.clone();
            icsfToken = null;
            ckdsLabel = null;
        }
        else if (strings[30].equals(keyType))
        {
            key = null;
            icsfToken = icsfToken.clone();
            ckdsLabel = null;
        }
        else if (strings[15].equals(keyType))
        {
            key = null;
            icsfToken = null;
            ckdsLabel = ckdsLabel.clone();
        }
        if (debug != null) debug.exit(0x2000l, debugClassName, strings[0]);
        return;
    }

    /**
     * Handles any related cleanup when this key instance is garbage
     * collected.
     *
     */
    @Override
    protected void finalize()
    {
        if (debug != null) debug.entry(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName,
            strings[7]);
        if (key != null)
        {
            Arrays.fill(key, (byte) 0);
            key = null;
        }
        else if (null != icsfToken)
        {
            Arrays.fill(icsfToken, (byte) 0);
            icsfToken = null;
        }
        else if (null != ckdsLabel)
        {
            Arrays.fill(ckdsLabel, (byte) 0);
            ckdsLabel = null;
        }
        if (debug != null) debug.exit(com.ibm.crypto.hdwrCCA.provider.Debug.TYPE_PUBLIC, debugClassName,
            strings[7]);
    }
}
