/*
 * A privileged action that opens a jar URL and returns its JarFile. setUseCaches(false) gives each
 * run its own JarFile rather than a shared cached one.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

class JarFileOpener implements PrivilegedExceptionAction
{
	private URL jarFileUrl;

	JarFileOpener(JarVerifier verifier, URL url)
	{
		this.jarFileUrl = url;
	}

	public Object run() throws IOException
	{
		JarURLConnection connection = (JarURLConnection) this.jarFileUrl.openConnection();
		connection.setUseCaches(false);
		return connection.getJarFile();
	}
}
