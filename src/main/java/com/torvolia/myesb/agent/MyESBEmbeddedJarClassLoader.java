package com.torvolia.myesb.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Class loader of one adapter bundle: loads the bundle jar and the jars embedded in it (copied
 * to a temporary folder, as a URLClassLoader cannot read a jar inside a jar). Its context name
 * keys the adapter's logback LoggerContext.
 */
public class MyESBEmbeddedJarClassLoader extends MyESBClassLoader {

	private String contextName;
	private List<File> extractedJars = new ArrayList<File>();

	public MyESBEmbeddedJarClassLoader(URL bundleJar, ClassLoader parent) throws IOException {
		super(new URL[] { bundleJar }, parent);
		File bundle;
		try {
			bundle = new File(bundleJar.toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		JarFile jar = new JarFile(bundle);
		try {
			File dir = null;
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (!entry.isDirectory() && entry.getName().endsWith(".jar")) {
					if (dir == null) {
						dir = Files.createTempDirectory("myesb-bundle-").toFile();
					}
					File target = new File(dir, entry.getName().replace('/', '_'));
					InputStream is = jar.getInputStream(entry);
					try {
						Files.copy(is, target.toPath());
					} finally {
						is.close();
					}
					extractedJars.add(target);
					addURL(target.toURI().toURL());
				}
			}
		} finally {
			jar.close();
		}
	}

	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	/** Closes the jars and removes the copies of the embedded ones. */
	@Override
	public void shutdown() {
		super.shutdown();
		for (File f : extractedJars) {
			f.delete();
			f.getParentFile().delete();
		}
	}
}
