package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * Class to implement the AES Symmetric Key interface
 * 
 */
public class AESKey implements SecretKey {

    static final long serialVersionUID = -3809229116514182961L;

    /**
     * The specific type of this key: a raw key, a CCA token or a CKDS label.
     */
    private String keyType;

    /**
     * The raw key material. For any other key type, the value of this field
     * is null.
     */
    private byte[] key;

    /**
     * The CCA token for a key. For any other key type, the value of this
     * field is null.
     */
    private byte[] icsfToken;

    /**
     * The label of the CCA key stored in the CKDS. For any other key type,
     * the value of this field is null.
     */
    private byte[] ckdsLabel;

    /**
     * Flag indicating whether the key materials of this key instance can be
     * stored in CCA. The default is true.
     */
    private boolean canBeStored = true;
    
    
    private static Debug debug;
    private static String debugClassName;
    private static final String[] stringTable;

    // Decodes the string table and sets up tracing
    static{
        
        String[] s = new String[33];
        int i = 0;
        String s1 = "";
        int l = s1.length();
        char c1 = '\t';
        int k = -1;
        int j = 56;
        boolean secondPart = false;
        while (true) {
            if (s1.isEmpty()) break;
            k++;
            char[] c = s1.substring(k, k + c1).toCharArray();
            int i4 = 0;
            do {
                c[i4] = (char) (c[i4] ^ (j ^ ((i4 % 7) == 0 ? (int) 0xc0 : (i4 % 7) == 1 ? (int) 0x3f : (i4 % 7) == 2 ? (int) 0xb4 : (i4 % 7) == 3 ? (int) 0xaa : (i4 % 7) == 4 ? (int) 0x1 : (i4 % 7) == 5 ? (int) 0xc8 : (int) 0xa8)));
                i4++;
            } while (i4 < c.length);
            s[i++] = new String(c).intern();
            if ((k += c1) < l) {
                c1 = s1.charAt(k);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            s1 = "";
            l = s1.length();
            c1 = '$';
            k = -1;
            j = 138;
        }
        stringTable = s;
        debug = (Debug.getInstance(stringTable[30]));
        debugClassName = (stringTable[22]);
    }
    


    /**
     * Class constructor for a key; set the raw key materials of this
     * AESKey object.
     * 
     * @param keyMaterial
     *         the raw key materials
     * @throws InvalidKeyException
     *         if the key material is not valid 
     */
    AESKey(byte[] keyMaterial) throws InvalidKeyException {
        this(stringTable[13], keyMaterial);
        if (AESKey.debug != null){
            AESKey.debug.entry(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[29], keyMaterial);
        }
        if (AESKey.debug != null){
            AESKey.debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[29]);
        }
    }
    
    

    /**
     * Class constructor for a key; set this AESKey object as a raw key, a CCA
     * token or a CKDS label. Caller needs to specify which type of key this
     * is.
     * @param keyType
     *         The specific type of the key.
     * @param keyMaterial
     *         the raw key materials, the CCA token or the CKDS label
     * @throws InvalidKeyException
     *         if the key material is not valid or the key type is unknown
     */
    AESKey(String keyType, byte[] keyMaterial) throws InvalidKeyException {
        if (AESKey.debug != null){
            AESKey.debug.entry(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[29], keyType, keyMaterial);
        }
        this.keyType = keyType;
        if (stringTable[13].equals(this.keyType)){
            int keyLength = 0;
            if (keyMaterial != null)
                keyLength = keyMaterial.length;

            // The length of an AES key must be 128, 192, or 256 bits
            if (keyMaterial == null
                || (keyLength != 16
                    && keyLength != 24
                    && keyLength != 32)) {
                        if (AESKey.debug != null) {
                            AESKey.debug.text(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[29], stringTable[21]);
                            AESKey.debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[29]);
                        }
                        throw new InvalidKeyException(stringTable[21]);
            }
            key = keyMaterial.clone();
            icsfToken = null;
            ckdsLabel = null;
        } else if (stringTable[19].equals(this.keyType)){
            if (null == keyMaterial || 0 == keyMaterial.length){
                if (AESKey.debug != null) {
                    AESKey.debug.text(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[29], stringTable[17]);
                    AESKey.debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[29]);
                }
                throw new InvalidKeyException(stringTable[17]);
            }
            key = null;
            icsfToken = keyMaterial.clone();
            ckdsLabel = null;
        } else if (stringTable[0].equals(this.keyType)){
            if (null == keyMaterial || 0 == keyMaterial.length){
                if (AESKey.debug != null) {
                    AESKey.debug.text(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[29], stringTable[31]);
                    AESKey.debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[29]);
                }
                throw new InvalidKeyException(stringTable[31]);
            }
            key = null;
            icsfToken = null;
            ckdsLabel = keyMaterial.clone();
        } else {
            if (AESKey.debug != null) {
                AESKey.debug.text(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[29], stringTable[16]);
                AESKey.debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[29]);
            }
            throw new InvalidKeyException(stringTable[16]);
        }
        if (AESKey.debug != null){
            AESKey.debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[29]);
        }
    }

    /**
     * Returns the standard algorithm name for the key <tt>this</tt>.
     * 
     * @return the name of the algorithm associated with this key.
     */
    @Override
    public String getAlgorithm() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[5]);
            debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[5], stringTable[3]);
        }
        return stringTable[3];
    }

    /**
     * Returns the key type of this key, which serves as its format name.
     * 
     * @return the key type of this key.
     */
    @Override
    public String getFormat() {
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[24]);
            debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[24], keyType);
        }
        return keyType;
    }

    /**
     * Returns a copy of the raw key bytes, the CCA token or the CKDS label,
     * depending on the key type of this key.
     * 
     * @return the bytes of this key if they could be obtained; null, otherwise.
     */
    @Override
    public byte[] getEncoded(){
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[2]);

        byte[] returnBytes = null;
        if (stringTable[13].equals(keyType))
            returnBytes = key.clone();
        else if (stringTable[19].equals(keyType)){
            try{
                returnBytes = getToken();
            } catch (Exception e){
                returnBytes = null;
            }
        }
        else if (stringTable[0].equals(keyType)){
            try{
                returnBytes = getLabel();
            } catch (Exception e){
                returnBytes = null;
            }
        }
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[2], returnBytes);
        return returnBytes;
    }

    /**
     * Returns the CCA token of this AESKey object.
     * 
     * @return the CCA token of this AESKey object. It is a deep copy so that
     *         the object cannot be changed by outside.
     * @throws java.security.InvalidKeyException
     *         if this is not a key with the CCA token.
     */
    public byte[] getToken() throws InvalidKeyException {
        if (AESKey.debug != null){
            AESKey.debug.entry(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[23]);
        }
    
        if (stringTable[19].equals(keyType)){
            if (AESKey.debug != null){
                AESKey.debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[23], icsfToken.clone());
            }
            return icsfToken.clone();
        }
        if (AESKey.debug != null){
            AESKey.debug.text(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[23], stringTable[11]);
            AESKey.debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[23]);
        }
        throw new InvalidKeyException(stringTable[11]);
    }

    /**
     * Returns the CKDS label of this AESKey object.
     * 
     * @return the CKDS label of this AESKey object. It is a deep copy so that
     *         the object cannot be changed by outside.
     * @throws java.security.InvalidKeyException
     *         if this is not a key with the CKDS label.
     */
    public byte[] getLabel() throws InvalidKeyException {
        if (AESKey.debug != null){
            AESKey.debug.entry(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[8]);
        }
        
        if (stringTable[0].equals(keyType)){
            if (AESKey.debug != null){
                AESKey.debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[8], ckdsLabel.clone());
            }
            return ckdsLabel.clone();
        }
        if (AESKey.debug != null){
            AESKey.debug.text(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[8], stringTable[28]);
            AESKey.debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[8]);
        }
        throw new InvalidKeyException(stringTable[28]);
    }

    /**
     * Sets whether the key materials of this key instance can be stored in CCA.
     * 
     * @param canBeStored the new flag value.
     */
    protected void setCanBeStored(boolean canBeStored){
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[32]);
            debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[32], canBeStored);
        }
        this.canBeStored = canBeStored;
    }

    /**
     * Returns whether the key materials of this key instance can be stored
     * in CCA.
     * 
     * @return the current flag value. The default is true.
     */
    protected boolean getCanBeStored(){
        if (debug != null) {
            debug.entry(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[9]);
            debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[9], canBeStored);
        }
        return canBeStored;
    }

    /**
     * This method deletes the CCA key entry stored in the CKDS under the label
     * of this key. It can be called only when this key holds a CKDS label.
     * 
     * @throws InvalidKeyException if this key holds no CKDS label or the
     *         deletion fails.
     */
    public void deleteCKDSEntry() throws InvalidKeyException{
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[7]);

        byte[] label = getLabel();
        new SymmetricKeyUtils().deleteCKDSEntry(label);
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[7]);
    }

    /**
     * Returns a hash code value for this AESKey object. Each byte of the
     * encoded key after the first is multiplied by its index and summed up;
     * the sum is combined with a fixed string hash.
     * 
     * @return the hash code value for this AESKey object.
     */
    @Override
    public int hashCode() {
        if (debug != null){
            debug.entry(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[6]);
        }
        int hc = 0;
        byte[] kb = getEncoded();
        for (int j = 1; j < kb.length; j++){
            hc += kb[j] * j;
        }
        hc ^= stringTable[26].hashCode();
        if (debug != null){
            debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[6], hc);
        }
        return hc;
    }

    /**
     * Returns true if the specified object is equal to this Key (AESKey),
     * otherwise false. Two objects are equal if they are both AESKey
     * instances with the same algorithm, key type and encoded form.
     * 
     * @return true if both are the same AESKey implementations with the same
     *         algorithm and key materials.
     */
    @Override
    public boolean equals(Object another) {
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[20], another);

        // either the same instance or equal encoded forms?
        if (this == another){
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[1], true);
            return true;
        }

        if (!(another instanceof AESKey)){
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[4], false);
            return false;
        }
        AESKey aes2 = (AESKey) another;
        if (!aes2.getAlgorithm().equalsIgnoreCase(stringTable[3])){
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[27], false);
            return false;
        }
        
        // Not the same, we also compare the low-level key type
        if (!aes2.getFormat().equals(keyType)){
            if (debug != null)
                debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[14], false);
            return false;
        }

        byte[] enc1 = null;
        byte[] enc2 = null;
        boolean result;
        try{
            enc1 = this.getEncoded();
        } catch (Exception e){
            if (debug != null){
                debug.exception(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[12], e);
                debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[12], false);
            }
            return false;
        }
        try{
            enc2 = aes2.getEncoded();
        } catch (Exception e){
            if (debug != null){
                debug.exception(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[10], e);
                debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[10], false);
            }
            return false;
        }
        result = Arrays.equals(enc1, enc2);
        Arrays.fill(enc2, (byte) 0);

        if (debug != null){
            debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[25], result);
        }
        return result;
    }

    /**
     * Custom deserialization. Makes a deep copy of the key material that
     * belongs to the key type of this instance.
     * 
     * @param stream
     *         object containing the objects to deserialize
     * @throws IOException
     *         if any I/O Exception occurs
     * 
     */
    private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException{
        if (debug != null)
            debug.entry(8192L, AESKey.debugClassName, 
                stringTable[15], stream);

        stream.defaultReadObject();
        if (stringTable[13].equals(keyType)){
            key = key.clone();
            icsfToken = null;
            ckdsLabel = null;
        } else if (stringTable[19].equals(keyType)){
            key = null;
            icsfToken = icsfToken.clone();
            ckdsLabel = null;
        } else if (stringTable[0].equals(keyType)){
            key = null;
            icsfToken = null;
            ckdsLabel = ckdsLabel.clone();
        }
        if (debug != null)
            debug.exit(8192L, AESKey.debugClassName, stringTable[15]);
    }

    /**
     * Called by the garbage collector on an object before it is removed from
     * the memory. It erases the key materials.
     */
    @Override
    protected void finalize(){
        if (debug != null)
            debug.entry(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[18]);
        if (key != null){
            Arrays.fill(key, (byte) 0);
            key = null;
        } else if (null != icsfToken){
            Arrays.fill(icsfToken, (byte) 0);
            icsfToken = null;
        } else if (null != ckdsLabel){
            Arrays.fill(ckdsLabel, (byte) 0);
            ckdsLabel = null;
        }
        if (debug != null)
            debug.exit(Debug.TYPE_PUBLIC, AESKey.debugClassName, stringTable[18]);
    }

}
