package com.torvolia.myesb.connect.encoding;

import org.springframework.core.convert.converter.Converter;

/**
 * This Converter converts a single String into a CodingErrorActionCode
 *
 */
public final class CodingErrorActionConvertor implements Converter<String, EncodingConvertorService.CodingErrorActionCode> {

	/**
	 * valueOf is case-sensitive. Anything other than IGNORE or REPLACE throws
	 * IllegalArgumentException, and null throws NullPointerException.
	 */
	@Override
	public EncodingConvertorService.CodingErrorActionCode convert(String source) {
		return EncodingConvertorService.CodingErrorActionCode.valueOf(source);
	}
}
