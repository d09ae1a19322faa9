/*
 * Builds and checks an X.509 certificate path from a target certificate and a pool of candidate
 * certificates, using a keystore file found through a system property as the source of trust
 * anchors. The constructor loads that keystore once. validateChain fills the instance state read
 * later through getChain and getRootCertificate, so those getters only reflect the most recent
 * validation. A search indexes candidates by subject name, recursively follows verified issuers up
 * to a self-issued certificate, reverses the result to leaf-first order, re-verifies each link,
 * and anchors the top either in the keystore or on a keystore certificate that signed it.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Instances are stateful: chain and rootCertificate are overwritten by each validateChain call, so
 * one builder should not be shared across concurrent validations.
 */
class CertChainBuilder {
	private static final String[] stringTable;
	private boolean useKeyStore = true;
	/**
	 * Stays null when the keystore file does not exist, which disables every keystore lookup
	 * below.
	 */
	private KeyStore keyStore = null;
	private String storeName = null;
	/**
	 * Holds the validated path in leaf-first order with its top (trust anchor) element left out,
	 * because that element is kept separately in rootCertificate.
	 */
	private ArrayList chain = null;
	private Certificate rootCertificate;
	private static Debug debug;
	private static String debugName;

	static {
		String[] strings = new String[21];
		int count = unpack(strings, 0, "", 12, 197);
		unpack(strings, count, "", 21, 9);
		stringTable = strings;
		debug = Debug.getInstance(stringTable[15]);
		debugName = stringTable[11];
	}

	// Splits a packed blob into length-prefixed chunks and decodes each one
	// into the string table, returning the next free slot.
	private static int unpack(String[] target, int count, String packed, int firstLength, int key) {
		// An empty blob adds no entries and leaves the next free slot unchanged.
		if (packed.isEmpty()) return count;
		int pos = 0;
		int length = firstLength;
		while (true) {
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// The key is combined with a position mask that repeats every seven characters,
				// and XOR undoes itself, so the same step both encodes and decodes.
				chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
			}
			target[count++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			// Only the first chunk length is passed in; every later chunk is preceded by one char
			// giving its own length.
			length = packed.charAt(pos);
			pos++;
		}
	}

	private static int mask(int index) {
		switch (index % 7) {
		case 0:
			return 73;
		case 1:
			return 248;
		case 2:
			return 174;
		case 3:
			return 38;
		case 4:
			return 9;
		case 5:
			return 254;
		default:
			return 13;
		}
	}

	CertChainBuilder() throws IOException {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, debugName,
					stringTable[19]);
		this.chain = new ArrayList();
		try {
			this.keyStore = loadKeyStore();
		} catch (Exception e) {
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, debugName,
						stringTable[19],
						e);
			// Any failure to read the keystore is rethrown as an IOException carrying only the
			// original message.
			throw new IOException(e.getMessage());
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, debugName,
					stringTable[19]);
	}

	private boolean collectIssuerChain(X509Certificate certificate, Vector vector, Hashtable hashtable) {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, debugName,
					stringTable[8],
					new Object[] { certificate, vector, hashtable });
		Principal subjectDN = certificate.getSubjectDN();
		Principal issuerDN = certificate.getIssuerDN();
		// Matching subject and issuer names ends the recursion. The signature of that self-issued
		// certificate is not checked here.
		if (subjectDN.equals(issuerDN)) {
			vector.addElement(certificate);
			if (debug != null)
				debug.exit(Debug.TYPE_PUBLIC, debugName,
						stringTable[8]);
			return true;
		}
		// The table is keyed by subject name, so this gives every candidate that could have issued
		// the certificate.
		Vector issuers = (Vector) hashtable.get(issuerDN);
		if (issuers == null) {
			return false;
		}
		Enumeration issuerEnumeration = issuers.elements();
		while (issuerEnumeration.hasMoreElements()) {
			X509Certificate issuerCertificate = (X509Certificate) issuerEnumeration
					.nextElement();
			PublicKey issuerKey = issuerCertificate.getPublicKey();
			try {
				certificate.verify(issuerKey);
			} catch (Exception e) {
				// A candidate whose key does not verify the signature is skipped and the next one
				// with the same name is tried.
				continue;
			}
			if (collectIssuerChain(issuerCertificate, vector, hashtable)) {
				vector.addElement(certificate);
				if (debug != null)
					debug.exit(Debug.TYPE_PUBLIC, debugName,
							stringTable[8]);
				return true;
			}
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, debugName,
					stringTable[8]);
		return false;
	}

	protected void validateChain(X509Certificate certificate, ArrayList arraylist) throws Exception {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugName,
					stringTable[17],
					new Object[] { certificate, arraylist });
		}
		// The previous result is cleared first, so a failed validation leaves an empty chain
		// rather than an older one.
		this.chain.clear();
		arraylist.trimToSize();
		Certificate[] certificates = new Certificate[arraylist.size()];
		for (int i = 0; i < arraylist.size(); i++) {
			certificates[i] = ((Certificate) arraylist.get(i));
		}
		if (arraylist.isEmpty()) {
			throw new InvalidAlgorithmParameterException(stringTable[18]);
		}
		// A lone certificate equal to the target is only accepted if the keystore already holds
		// it. Any larger list, or a different single certificate, goes on to buildChain.
		if ((arraylist.size() != 1)
				|| (!certificates[0].equals(certificate))
				|| (isInKeyStore(certificate)))
			buildChain(certificate, certificates);
		else
			throw new InvalidAlgorithmParameterException(stringTable[18]);
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugName,
					stringTable[17]);
		}
	}

	private void buildChain(X509Certificate certificate, Certificate[] certificates) throws Exception {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugName,
					stringTable[17],
					new Object[] { certificate, certificates });
		}
		// Groups candidates by subject name. A certificate already listed under its name is not
		// added a second time.
		Hashtable hashtable = new Hashtable();
		for (int i = 0; i < certificates.length; i++) {
			Principal principal = ((X509Certificate) certificates[i])
					.getSubjectDN();

			Vector vector = (Vector) hashtable.get(principal);
			if (vector == null) {
				vector = new Vector();
				vector.addElement(certificates[i]);
			} else if (!vector.contains(certificates[i])) {
				vector.addElement(certificates[i]);
			}

			hashtable.put(principal, vector);
		}
		Vector vector = new Vector();
		if (!collectIssuerChain(certificate, vector, hashtable)) {
			throw new CertificateException(stringTable[4]);
		}
		// Reverses the root-first search result into leaf-first order, so [R, I, L] becomes [L, I,
		// R].
		Certificate[] ordered = new Certificate[vector.size()];
		for (int j = 0; j < ordered.length; j++) {
			ordered[j] = ((Certificate) vector.elementAt(vector.size()
					- j - 1));
			if (debug != null) {
				debug.text(
						Debug.TYPE_PUBLIC,
						debugName,
						stringTable[17],
						stringTable[0]
								+ j
								+ stringTable[1]
								+ ((X509Certificate) ordered[j])
										.getSubjectDN());
			}

		}

		// Checks each link again: every certificate must verify under the key of the next one
		// toward the root.
		for (int j = 0; j < ordered.length - 1; j++) {
			PublicKey publicKey = ordered[(j + 1)].getPublicKey();
			try {
				ordered[j].verify(publicKey);
			} catch (Exception e) {
				if (debug != null) {
					debug.exception(Debug.TYPE_PUBLIC, debugName,
							stringTable[17],
							e);
				}

				throw new CertificateException(stringTable[13]
						+ e.getMessage());
			}
		}

		Certificate last = ordered[(ordered.length - 1)];

		// A top certificate that is not itself in the keystore must have been signed by one that
		// is. The first alias, in the keystore's enumeration order, whose key verifies it becomes
		// the anchor.
		if (!isInKeyStore(last)) {
			int found = 0;
			Certificate trusted = null;
			if ((this.useKeyStore) && (this.keyStore != null)) {
				Enumeration aliases = this.keyStore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = (String) aliases
							.nextElement();

					trusted = this.keyStore.getCertificate(alias);
					if (trusted == null)
						continue;
					try {
						last.verify(trusted.getPublicKey());
						found = 1;
						break;
					} catch (Exception ignored) {
					}

				}

			}

			if (found != 0) {
				// The signing keystore certificate is appended as a new top element. Example: [L,
				// I, R] becomes [L, I, R, T] with T as root.
				Certificate[] extended = new Certificate[ordered.length + 1];

				System.arraycopy(ordered, 0, extended, 0,
						ordered.length);

				extended[(extended.length - 1)] = trusted;
				ordered = extended;
				this.rootCertificate = trusted;
			}

			if (found == 0) {
				// Also reached when the keystore is absent, since found then stays zero.
				throw new CertificateException(stringTable[16]);
			}
		} else {
			this.rootCertificate = last;
		}

		this.chain = new ArrayList();
		// Copies everything but the last element. For [L, I, R] with R in the keystore, the chain
		// is [L, I].
		for (int l = 0; l < ordered.length - 1; l++) {
			this.chain.add(ordered[l]);
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugName,
					stringTable[17]);
		}
	}

	protected List getChain() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugName,
					stringTable[6]);
		}

		if (this.chain != null) {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, debugName,
						stringTable[6]);
			}

			// The field itself is returned. The constructor sets it, so it is only null if a later
			// step leaves it unset.
			return this.chain;
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugName,
					stringTable[6]);
		}
		return null;
	}

	protected Certificate getRootCertificate() {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugName,
					stringTable[14]);
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugName,
					stringTable[14]);
		}

		// Null until a validation has reached the anchoring step at least once.
		return this.rootCertificate;
	}

	private boolean isInKeyStore(Certificate certificate) throws Exception {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugName,
					stringTable[5], certificate);
		}
		// Membership is decided by the keystore finding an alias for this exact certificate.
		// Without a loaded keystore the answer is always false.
		if ((this.useKeyStore) && (this.keyStore != null)
				&& (this.keyStore.getCertificateAlias(certificate) != null)) {
			if (debug != null) {
				debug.exit(Debug.TYPE_PUBLIC, debugName,
						stringTable[5]);
			}

			return true;
		}
		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugName,
					stringTable[5]);
		}
		return false;
	}

	private boolean isSelfSigned(X509Certificate certificate) {
		if (debug != null) {
			debug.entry(Debug.TYPE_PUBLIC, debugName,
					stringTable[7], certificate);
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugName,
					stringTable[7]);
		}
		// Compares names only, the same test collectIssuerChain uses to stop.
		return certificate.getSubjectDN().equals(certificate.getIssuerDN());
	}

	private KeyStore loadKeyStore() throws Exception {
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, debugName,
					stringTable[10]);
		String separator = File.separator;
		// The path is built from a system property directory plus three fixed segments joined with
		// the platform separator.
		File file = new File(System.getProperty(stringTable[2]) + separator
				+ stringTable[20] + separator + stringTable[9] + separator
				+ stringTable[3]);
		KeyStore store = null;
		// A missing file is not an error; the builder then works without trust anchors.
		if (!file.exists()) {
			return null;
		}
		FileInputStream in = new FileInputStream(file);
		try {
			try {
				store = KeyStore.getInstance(stringTable[12]);
			} catch (KeyStoreException e) {
				if (debug != null)
					debug.exception(Debug.TYPE_PUBLIC, debugName,
							stringTable[10], e);
				store = KeyStore.getInstance(stringTable[12]);
			}
			// Loading with a null password reads the entries without checking the keystore's
			// integrity. The finally block closes the stream even when loading fails.
			store.load(in, null);
		} finally {
			in.close();
		}

		if (debug != null) {
			debug.exit(Debug.TYPE_PUBLIC, debugName,
					stringTable[10]);
		}
		return store;
	}
}
