/*
 * Checks that a JAR given by URL, and every JAR named transitively in its manifest Class-Path
 * attribute, has each non-directory entry signed by a certificate chain that is one of, or is
 * issued by one of, the caller's trusted certificates. verify starts the recursion at verifyJar,
 * which checks one JAR through verifyAndGetClassPath and passes its class path to verifyClassPath,
 * which resolves each entry and calls verifyJar again. A shared list of visited URLs stops cycles.
 * The top-level JarFile stays open and is handed out by getJarFile, while every other JarFile
 * opened here is closed.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class JarVerifier
{
	/**
	 * URL of the top-level JAR; verifyAndGetClassPath compares each opened URL against it to
	 * decide which JarFile to keep open.
	 */
	private URL jarUrl;

	/**
	 * Stays null until all entries of the top-level JAR have been read, and is kept even if a
	 * later manifest or signer check on that JAR throws.
	 */
	private JarFile jarFile;

	/**
	 * Set to true whenever getJarFile is called.
	 */
	private boolean fileAccessed;

	/**
	 * May be null; every trace call in the class is guarded by a null check, so null disables
	 * tracing.
	 */
	private static Debug debug;

	private static String debugTag;

	JarVerifier(URL url)
	{
		if (debug != null)
		{
			debug.entry(Debug.TYPE_PUBLIC, debugTag, messages[2], url);
			debug.exit(Debug.TYPE_PUBLIC, debugTag, messages[2]);
		}
		this.jarUrl = url;
	}

	public void verify(X509Certificate[] trustedCertificates) throws JarException, IOException
	{
		if (debug != null)
			debug.entry(Debug.TYPE_PUBLIC, debugTag, messages[14], trustedCertificates);
		try
		{
			// A null visited list marks the top-level call, so this JAR is always checked.
			verifyJar(this.jarUrl, null, trustedCertificates);
		}
		catch (NoSuchProviderException e)
		{
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[14], e);
			// The provider and certificate failures are both reported as a JarException that names
			// the top-level URL, while IOException reaches the caller unchanged.
			throw new JarException(messages[19] + this.jarUrl.toString());
		}
		catch (CertificateException e)
		{
			if (debug != null)
				debug.exception(Debug.TYPE_PUBLIC, debugTag, messages[14], e);
			throw new JarException(messages[19] + this.jarUrl.toString());
		}
		if (debug != null)
			debug.exit(Debug.TYPE_PUBLIC, debugTag, messages[14]);
	}

	public JarFile getJarFile()
	{
		if (debug != null)
		{
			debug.entry(Debug.TYPE_PUBLIC, debugTag, messages[29]);
			debug.exit(Debug.TYPE_PUBLIC, debugTag, messages[29], this.jarFile);
		}
		this.fileAccessed = true;
		return this.jarFile;
	}

	private void verifyJar(URL url, Vector visited, X509Certificate[] trustedCertificates) throws NoSuchProviderException,
			CertificateException, IOException
	{
		String urlString = url.toString();
		if (debug != null)
			debug.entry(8192L, debugTag, messages[18], visited, trustedCertificates);
		// At top level visited is null; deeper calls skip a URL already checked, which ends cycles
		// such as A listing B and B listing A.
		if ((visited == null) || (!visited.contains(urlString)))
		{
			String classPath = verifyAndGetClassPath(url, trustedCertificates);
			if (visited != null)
				visited.addElement(urlString);
			if (classPath != null)
			{
				// The list is created lazily with the top-level URL in it, so a dependency that
				// names the top-level JAR is not checked twice.
				if (visited == null)
				{
					visited = new Vector();
					visited.addElement(urlString);
				}
				verifyClassPath(url, classPath, visited, trustedCertificates);
			}
		}
		if (debug != null)
			debug.exit(8192L, debugTag, messages[18]);
	}

	private void verifyClassPath(URL baseUrl, String classPath, Vector visited, X509Certificate[] trustedCertificates) throws NoSuchProviderException, CertificateException,
			IOException
	{
		if (debug != null)
		{
			Object[] args = new Object[] { baseUrl, classPath, visited, trustedCertificates };
			debug.entry(8192L, debugTag, messages[6], args);
		}
		String[] entries = parseClassPath(classPath);
		try
		{
			for (int i = 0; i < entries.length; i++)
				verifyJar(new URL(baseUrl, entries[i]), visited, trustedCertificates);
		}
		catch (MalformedURLException e)
		{
			if (debug != null)
				debug.exception(8192L, debugTag, messages[6], e);
			throw new MalformedURLException(messages[11] + baseUrl.toString() + messages[25] + messages[10] + e);
		}
		if (debug != null)
			debug.exit(8192L, debugTag, messages[6]);
	}

	private String verifyAndGetClassPath(URL url, X509Certificate[] trustedCertificates) throws NoSuchProviderException, CertificateException,
			IOException
	{
		if (debug != null)
			debug.entry(8192L, debugTag, messages[22], url, trustedCertificates);
		URL jarFileUrl = url;
		// URLs of any protocol other than messages[30] are wrapped with messages[0] and
		// messages[17] before being opened.
		if (url.getProtocol().equalsIgnoreCase(messages[30]) == false)
			jarFileUrl = new URL(messages[0] + url.toString() + messages[17]);
		JarFile file;
		try
		{
			// JarFileOpener runs inside doPrivileged, and any failure it raises becomes a
			// SecurityException that names the URL.
			file = (JarFile) AccessController.doPrivileged(new JarFileOpener(this, jarFileUrl));
		}
		catch (PrivilegedActionException e)
		{
			if (debug != null)
				debug.exception(8192L, debugTag, messages[22], e);
			throw new SecurityException(messages[31] + jarFileUrl.toString() + e);
		}
		try
		{
			byte[] buffer = new byte[8192];
			// Entries are collected here because their signers are only checked after every entry
			// has been read in full.
			Vector entries = new Vector();
			Enumeration entryEnumeration = file.entries();
			while (entryEnumeration.hasMoreElements())
			{
				JarEntry entry = (JarEntry) entryEnumeration.nextElement();
				entries.addElement(entry);
				// Each entry is read completely so that its certificates become available
				InputStream in = file.getInputStream(entry);
				try
				{
					while (in.read(buffer, 0, buffer.length) != -1)
						;
				}
				finally
				{
					in.close();
				}
			}
			if (url.equals(this.jarUrl))
				this.jarFile = file;
			Manifest manifest = file.getManifest();
			if (manifest == null)
			{
				if (debug != null)
					debug.text(8192L, debugTag, messages[22], url.toString() + messages[21]);
				throw new JarException(url.toString() + messages[21]);
			}
			Vector trustedSigners = new Vector(2);
			Enumeration signerEnumeration = entries.elements();
			JarEntry entry;
			while (signerEnumeration.hasMoreElements())
			{
				entry = (JarEntry) signerEnumeration.nextElement();
				if (!entry.isDirectory())
				{
					Certificate[] entryCertificates = entry.getCertificates();
					if ((entryCertificates == null) || (entryCertificates.length == 0))
					{
						// An unsigned entry is tolerated only when its name starts with
						// messages[37]; any other unsigned file entry rejects the whole JAR.
						if (entry.getName().startsWith(messages[37]))
							continue;
						if (debug != null)
							debug.text(8192L, debugTag, messages[22], url.toString() + messages[7]);
						throw new JarException(url.toString() + messages[7]);
					}
					int start = 0;
					boolean found = false;
					X509Certificate[] chain;
					// The certificate array may hold several chains back to back; start moves past
					// each one, so [S1, CA1, S2, CA2] yields [S1, CA1] and then [S2, CA2].
					while ((chain = buildChain(entryCertificates, start)) != null)
					{
						for (int k = 0; k < chain.length; k++)
						{
							// trustedSigners caches leaf certificates that were already accepted,
							// so later entries signed by the same signer skip isTrustedChain.
							if (trustedSigners.contains(chain[0]))
							{
								found = true;
								break;
							}
							if (isTrustedChain(chain, trustedCertificates))
							{
								found = true;
								trustedSigners.addElement(chain[0]);
								break;
							}
						}
						start += chain.length;
						if (found)
							break;
					}
					if (!found)
						throw new JarException(url.toString() + messages[35] + messages[32]);
				}
			}
			// Returns null when the manifest has no Class-Path attribute, which makes verifyJar
			// stop recursing.
			return manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
		}
		finally
		{
			if (file != this.jarFile)
				file.close();
		}
	}

	/**
	 * Splits the trimmed Class-Path on spaces, so "p1  p2 " yields [p1, p2]; if any part lacks the
	 * messages[23] suffix, the whole attribute is rejected.
	 */
	private String[] parseClassPath(String classPath) throws JarException
	{
		if (debug != null)
			debug.entry(8192L, debugTag, messages[26], classPath);
		String remaining = classPath.trim();
		int i = remaining.indexOf(' ');
		Vector parts = new Vector();
		int j = 0;
		while (true)
		{
			String part;
			if (i > 0)
			{
				part = remaining.substring(0, i);
				remaining = remaining.substring(i + 1).trim();
				i = remaining.indexOf(' ');
			}
			else
			{
				part = remaining;
				// j marks the last part, so the loop returns after adding it.
				j = 1;
			}
			if (part.endsWith(messages[23]) == false)
				break;
			parts.addElement(part);
			if (j == 0)
				continue;
			String[] result = new String[parts.size()];
			parts.copyInto(result);
			if (debug != null)
				debug.exit(8192L, debugTag, messages[26], result);
			return result;
		}
		if (debug != null)
			debug.text(8192L, debugTag, messages[26], messages[8]);
		throw new JarException(messages[8]);
	}

	/**
	 * Checks each certificate's constraints and its signature under the next certificate's key,
	 * then accepts the chain only if its last certificate equals a trusted certificate or verifies
	 * under the key of a trusted certificate that issued it.
	 */
	private boolean isTrustedChain(X509Certificate[] chain, X509Certificate[] trustedCertificates)
	{
		if (debug != null)
			debug.entry(8192L, debugTag, messages[4], chain, trustedCertificates);
		int i;
		for (i = 0; i < chain.length; i++)
		{
			X509Certificate certificate = chain[i];
			try
			{
				checkCertificate(certificate, i);
				if (i + 1 < chain.length)
					certificate.verify(chain[i + 1].getPublicKey());
			}
			catch (Exception e)
			{
				if (debug != null)
				{
					debug.exception(8192L, debugTag, messages[4], e);
					debug.exit(8192L, debugTag, messages[3], false);
				}
				return false;
			}
		}
		X509Certificate last = chain[(chain.length - 1)];
		for (i = 0; i < trustedCertificates.length; i++)
			if (last.getSubjectDN().equals(trustedCertificates[i].getSubjectDN()))
				if (last.equals(trustedCertificates[i]))
				{
					if (debug != null)
						debug.exit(8192L, debugTag, messages[24], true);
					return true;
				}
		for (i = 0; i < trustedCertificates.length; i++)
			if (last.getIssuerDN().equals(trustedCertificates[i].getSubjectDN()))
				try
				{
					last.verify(trustedCertificates[i].getPublicKey());
					if (debug != null)
						debug.exit(8192L, debugTag, messages[34], true);
					return true;
				}
				catch (Exception e)
				{
					if (debug != null)
						debug.exception(8192L, debugTag, messages[4], e);
				}
		if (debug != null)
			debug.exit(8192L, debugTag, messages[28], false);
		return false;
	}

	private void checkCertificate(X509Certificate certificate, int position) throws Exception
	{
		if (debug != null)
			debug.entry(8192L, debugTag, messages[1], certificate, new Integer(position));
		// Without critical extensions there is nothing to enforce; otherwise only basic
		// constraints are checked here.
		Set criticalExtensions = certificate.getCriticalExtensionOIDs();
		if ((criticalExtensions == null) || (criticalExtensions.size() == 0))
		{
			if (debug != null)
				debug.exit(8192L, debugTag, messages[36]);
			return;
		}
		checkBasicConstraints(certificate, criticalExtensions, position);
		if (debug != null)
			debug.exit(8192L, debugTag, messages[12]);
	}

	private void checkBasicConstraints(X509Certificate certificate, Set criticalExtensions, int position) throws Exception
	{
		if (debug != null)
			debug.entry(8192L, debugTag, messages[33], new Object[] { certificate, criticalExtensions, new Integer(position) });
		if ((criticalExtensions == null) || (criticalExtensions.isEmpty()) || (criticalExtensions.contains(new String(messages[16])) == false))
		{
			if (debug != null)
				debug.exit(8192L, debugTag, messages[33]);
			return;
		}
		int pathLength = certificate.getBasicConstraints();
		// The leaf at position 0 is exempt. A certificate at position p must be a CA
		// (getBasicConstraints is -1 otherwise) that allows p-1 CAs below it: at position 1 a path
		// length of 0 passes, while at position 2 it fails because 1 > 0.
		if ((position > 0) && ((pathLength < 0) || (position - 1 > pathLength)))
		{
			if (debug != null)
				debug.exit(8192L, debugTag, messages[33], messages[5]);
			throw new Exception(messages[5]);
		}
		if (debug != null)
			debug.exit(8192L, debugTag, messages[33]);
	}

	/**
	 * Extends the chain from start for as long as the next certificate's subject equals the
	 * current one's issuer, and returns null once start runs past the end of the array.
	 */
	private X509Certificate[] buildChain(Certificate[] certificates, int start)
	{
		Vector chainCertificates = new Vector(3);
		if (debug != null)
			debug.entry(8192L, debugTag, messages[15], certificates, new Integer(start));
		if (start > certificates.length - 1)
		{
			if (debug != null)
				debug.exit(8192L, debugTag, messages[27], null);
			return null;
		}
		int i = start;
		while (i < certificates.length - 1)
		{
			if (((X509Certificate) certificates[(i + 1)]).getSubjectDN().equals(((X509Certificate) certificates[i]).getIssuerDN()) == false)
				break;
			chainCertificates.addElement(certificates[i]);
			i++;
		}
		chainCertificates.addElement(certificates[i]);
		X509Certificate[] chain = new X509Certificate[chainCertificates.size()];
		chainCertificates.copyInto(chain);
		if (debug != null)
			debug.exit(8192L, debugTag, messages[9], chain);
		return chain;
	}

	static Debug getDebug()
	{
		return debug;
	}

	static String getDebugTag()
	{
		return debugTag;
	}

	/**
	 * Holds the method names and message texts used by index throughout the class; it is filled
	 * once when the class loads.
	 */
	private static final String[] messages;

	// Decodes the obfuscated message table
	static
	{
		String[] strings = new String[38];
		int count = 0;
		String pool = "";
		int poolLength = "".length();
		char chunkLength = '\004';
		int pos = -1;
		int seed = 59;
		boolean secondPool = false;
		while (true)
		{
			if (pool.isEmpty()) break;
			pos++;
			char[] chars = pool.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do
			{
				int n;
				switch (index % 7)
				{
				case 0:
					n = 252;
					break;
				case 1:
					n = 195;
					break;
				case 2:
					n = 9;
					break;
				case 3:
					n = 194;
					break;
				case 4:
					n = 158;
					break;
				case 5:
					n = 215;
					break;
				default:
					n = 76;
				}
				chars[index] = ((char) (chars[index] ^ (seed ^ n)));
				index++;
			}
			while (index < chars.length);
			strings[(count++)] = new String(chars).intern();
			if ((pos += chunkLength) < poolLength)
			{
				chunkLength = pool.charAt(pos);
				continue;
			}
			if (secondPool)
				break;
			pool = "";
			poolLength = "".length();
			chunkLength = '\022';
			pos = -1;
			seed = 129;
			secondPool = true;
		}
		messages = strings;
		// The debug instance and its tag come from table entries, so they can only be set after
		// the table is assigned.
		debug = Debug.getInstance(messages[20]);
		debugTag = messages[13];
	}
}
