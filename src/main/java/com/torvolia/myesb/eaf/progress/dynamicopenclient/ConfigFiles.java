/*
 * Loads a properties file from a location string and lists the ids that prefix a given key suffix;
 * the factories use both to find their entries.
 */
package com.torvolia.myesb.eaf.progress.dynamicopenclient;

import com.torvolia.myesb.eaf.progress.dynamicopenclient.exception.ConfigException;

import java.io.InputStream;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.ResourceUtils;

/** Reads a configuration file: a file path, a file: URL or a classpath: location. */
final class ConfigFiles {

	private ConfigFiles() {
	}

	static Properties load(String location) throws ConfigException {
		if (location == null || location.trim().isEmpty()) {
			throw new ConfigException("No configuration location given");
		}
		Properties properties = new Properties();
		String path = location.trim();
		// ResourceUtils.isUrl is true for classpath: locations and valid URLs, which go through
		// Spring's resource loader; anything else is opened as a file system path.
		try (InputStream in = (ResourceUtils.isUrl(path) ? new DefaultResourceLoader().getResource(path)
				: new FileSystemResource(path)).getInputStream()) {
			properties.load(in);
		} catch (Exception e) {
			// Any failure, a missing file included, becomes a ConfigException naming the location.
			throw new ConfigException("Cannot read " + location + ": " + e.getMessage(), e);
		}
		return properties;
	}

	/** The ids before the given suffix, e.g. "1" of "1.url". */
	static SortedSet<String> ids(Properties properties, String suffix) {
		SortedSet<String> ids = new TreeSet<String>();
		// Keys are matched by suffix only, e.g. .url finds "a" in a.url and "a.b" in a.b.url. The
		// TreeSet returns the ids in string order, so "10" comes before "2".
		for (String key : properties.stringPropertyNames()) {
			if (key.endsWith(suffix)) {
				ids.add(key.substring(0, key.length() - suffix.length()));
			}
		}
		return ids;
	}
}
