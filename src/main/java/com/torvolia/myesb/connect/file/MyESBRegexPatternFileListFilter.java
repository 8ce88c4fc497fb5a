/*
 * Accepts a file only when its entire name matches a regular expression, which is compiled from a
 * string or supplied ready-made. A null pattern or null file is rejected.
 */
package com.torvolia.myesb.connect.file;

import java.io.File;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.integration.file.filters.AbstractFileListFilter;

public class MyESBRegexPatternFileListFilter extends AbstractFileListFilter<File> {

	private volatile Pattern	pattern	= null;
	private Log log = LogFactory.getLog(getClass());

	/**
	 * An invalid pattern throws the PatternSyntaxException.
	 */
	public MyESBRegexPatternFileListFilter(String pattern) {

		try{
			this.pattern = Pattern.compile(pattern);
		}
		catch (PatternSyntaxException p) {
			log.debug("Pattern not regex: " + pattern);
			throw p;
		}
	}

	/**
	 * A null pattern is stored as given, and accept then rejects every file.
	 */
	public MyESBRegexPatternFileListFilter(Pattern pattern) {
		this.pattern = pattern;
	}

	@Override
	public boolean accept( File file ) {
		if(pattern == null) {
			return false;
		}
		// matches() must cover the whole file name, not just part of it. Directories are not
		// excluded.
		return file != null ? pattern.matcher( getFilename( file ) ).matches() : false;
	}

	/**
	 * Only the last name element is returned, so the pattern never sees the parent directory. For
	 * example, /in/a.xml gives a.xml.
	 */
	protected String getFilename( File file ) {
		return file != null ? file.getName() : null;
	}

}
