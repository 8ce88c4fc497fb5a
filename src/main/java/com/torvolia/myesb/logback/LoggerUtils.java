package com.torvolia.myesb.logback;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextSelectorStaticBinder;

/**
 * Log files and levels of the logback LoggerContexts: "default" is the agent's own context, any
 * other name the context of that adapter (see AdapterContextSelector).
 */
public class LoggerUtils {

	/** The last bytes of a log file (the whole file when it is shorter). */
	public static String getLogTail(String file, int bytes) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			long start = Math.max(0, raf.length() - bytes);
			byte[] buf = new byte[(int) (raf.length() - start)];
			raf.seek(start);
			raf.readFully(buf);
			return new String(buf, "UTF-8");
		} finally {
			raf.close();
		}
	}

	/** Names of the files in a log directory, sorted. */
	public static List<String> getLogFiles(String dir) {
		List<String> result = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					result.add(f.getName());
				}
			}
		}
		Collections.sort(result);
		return result;
	}

	/** Content of a log file, null when it cannot be read. */
	public static byte[] getLogFile(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	/** Sets the level of a logger and returns its new level. */
	public static String setLoglevel(String loggerContext, String logger, String level) {
		Level newLevel = Level.toLevel(level, null);
		if (newLevel == null) {
			throw new IllegalArgumentException("Unknown log level " + level);
		}
		Logger l = getContext(loggerContext).getLogger(logger);
		l.setLevel(newLevel);
		return l.getLevel().toString();
	}

	/** The effective level of a logger. */
	public static String getLoglevel(String loggerContext, String logger) {
		return getContext(loggerContext).getLogger(logger).getEffectiveLevel().toString();
	}

	/** Names of the loggers of a context, empty when there is no such context. */
	public static List<String> getLoggers(String loggerContext) {
		List<String> result = new ArrayList<String>();
		LoggerContext lc = findContext(loggerContext);
		if (lc != null) {
			for (Logger l : lc.getLoggerList()) {
				result.add(l.getName());
			}
		}
		return result;
	}

	private static LoggerContext getContext(String name) {
		LoggerContext lc = findContext(name);
		if (lc == null) {
			throw new IllegalArgumentException("No logger context " + name);
		}
		return lc;
	}

	private static LoggerContext findContext(String name) {
		// initialises logback, which sets up the selector
		LoggerFactory.getILoggerFactory();
		return ContextSelectorStaticBinder.getSingleton().getContextSelector().getLoggerContext(name);
	}
}
