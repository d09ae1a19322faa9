package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents a PBE secret key. Its key material is
 * derived from a password.
 */
class PBEKey
	implements SecretKey
{

	static final long serialVersionUID = 6550714301310581595L;

	//The key material
	private byte[] key;

	//The type of PBE algorithm
	private String type;

	//Constructs a PBE secret key.
	//@param keySpec the key specification for this key
	//@param scheme name of the scheme for which this key be used
	//@throws InvalidKeySpecException if cannot construct key from given key material
	public PBEKey(KeySpec keySpec, String scheme) throws InvalidKeySpecException {

		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[5], keySpec, scheme);

		char[] pw = null;

		if (!(keySpec instanceof PBEKeySpec) && !(keySpec instanceof PKCS5DerivedKeySpec) && !(keySpec instanceof SecretKeySpec)) {

			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className, strings[5], strings[11]);

			throw new InvalidKeySpecException(strings[11]);
		}
		
		if (keySpec instanceof PBEKeySpec) {
			pw = ((PBEKeySpec) keySpec).getPassword();
		}

		if (keySpec instanceof PKCS5DerivedKeySpec) {
			pw = ((PKCS5DerivedKeySpec) keySpec).getPassword();
		}

		if (keySpec instanceof SecretKeySpec) {
			byte[] tmpKey = ((SecretKeySpec) keySpec).getEncoded();

			try {
				pw = new String(tmpKey, strings[15]).toCharArray();
			}
			catch (UnsupportedEncodingException e) {
				if (debug != null)
					debug.exception(Debug.TYPE_PUBLIC, className, strings[5], e);

				throw new RuntimeException(strings[22]);

			}
		}

		
		if (pw == null) {

			if (debug != null)
				debug.text(Debug.TYPE_PUBLIC, className, strings[5], strings[8]);

			throw new InvalidKeySpecException(strings[8]);
		}


		for (int i = 0; i < pw.length; i++) {
			if ((pw[i] < '\u0020') || (pw[i] > '\u007e')) {

				if (debug != null)
					debug.text(Debug.TYPE_PUBLIC, className, strings[5], strings[12]);

				throw new InvalidKeySpecException(strings[12]);
			}
		}

		// copy only the lower 7 bits of each char
		key = new byte[pw.length];
		for (int i = 0; i < pw.length; i++)
			key[i] = (byte) (pw[i] & 0x7f);
		Arrays.fill(pw, ' ');
		this.type = scheme;

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[5]);

	}

	//Returns the name of the algorithm associated with this key.
	//@return the name of the algorithm
	@Override
	public String getAlgorithm() {

		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[19]);
			debug.exit(Debug.TYPE_PUBLIC, className, strings[19], type);
		}

		return this.type;
	}

	//Returns the key material of this secret key.
	//@return the key material
	@Override
	public byte[] getEncoded() {

		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[10]);
			debug.exit(Debug.TYPE_PUBLIC, className, strings[10]);
		}

		return key.clone();
	}

	//Returns the name of the primary encoding format.
	//@return the name of the encoding format
	@Override
	public String getFormat() {

		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, className, strings[3]);
			debug.exit(Debug.TYPE_PUBLIC, className, strings[3], strings[14]);
		}

		return strings[14];
	}

	@Override
	public int hashCode() {

		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[21]);

		//Calculate a simpleminded hashcode that includes both key and type
		int htNew = 0;
		for (int i = 1; i < key.length; i++)
			htNew += key[i] * i;

		//hash the lowercase algorithm name
		String typeLC = this.getAlgorithm().toLowerCase();
		htNew = htNew ^ typeLC.hashCode();

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[21], htNew);

		return htNew;
	}

	//Tests for key equality.
	//@param obj the object to be compared for key equality with this key
	//@return true if the specified object is equal to this key
	@Override
	public boolean equals(Object obj) {

		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[17]);

		if (obj == this) {

			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, strings[7], true);

			return true;
		}

		if (!(obj instanceof SecretKey)) {

			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, strings[1], false);

			return false;
		}
		SecretKey that = (SecretKey) obj;

		// check both algorithm name and encoded key material
		if (!that.getAlgorithm().equalsIgnoreCase(this.type) && !that.getAlgorithm().toUpperCase().equals(strings[2])
				&& !(type.equals(strings[2]) && that.getAlgorithm().toUpperCase().startsWith(strings[2]))) {

			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, className, strings[9], false);

			return false;
		}

		byte[] thatKey = that.getEncoded();
		boolean ret = Arrays.equals(this.key, thatKey);
		Arrays.fill(thatKey, (byte) 0x00);

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[20], ret);

		return ret;
	}

	//Reconstitutes the <code>PBEKey</code> instance from a stream (i.e., deserializes it).
	private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {

		if (debug != null)
			debug.entry(8192L, className, strings[0], stream);

		// get the default serializable fields from the stream
		ObjectInputStream.GetField fields = stream.readFields();

		// get 'key'
		this.key = (byte[]) fields.get(strings[6], null);
		this.key = this.key.clone();

		// get 'type'
		this.type = (String) fields.get(strings[13], null);
		if (this.type == null)
			this.type = strings[2];

		if (debug != null)
			debug.exit(8192L, className, strings[0]);

	}

	//Called to zero out references to this key.
	@Override
	protected void finalize() {

		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, className, strings[18]);
		
		if (key != null) {
			Arrays.fill(key, (byte) 0x00);
			key = null;
		}
		

		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, className, strings[18]);

	}

	
	private static Debug debug;

	private static String className;

	private static final String[] strings;

	// decodes the string table: two packed strings of length-prefixed segments, each XOR-masked
	static {
		String[] decoded = new String[23];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char segmentLength = '\n';
		int pos = -1;
		int mask = 66;
		boolean secondPart = false;
		while (true) {
			if (packed.isEmpty()) break;
			pos++;
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			int j = 0;
			do {
				int s;
				switch (j % 7) {
				case 0:
					s = 245;
					break;
				case 1:
					s = 8;
					break;
				case 2:
					s = 188;
					break;
				case 3:
					s = 56;
					break;
				case 4:
					s = 29;
					break;
				case 5:
					s = 145;
					break;
				default:
					s = 49;
				}
				chars[j] = (char) (chars[j] ^ (mask ^ s));
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (secondPart)
				break;
			packed = "";
			packedLength = packed.length();
			segmentLength = '\b';
			pos = -1;
			mask = 228;
			secondPart = true;
		}
		strings = decoded;
		debug = Debug.getInstance(strings[16]);
		className = strings[4];
	}
}
