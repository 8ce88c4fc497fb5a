/*
 * Holds the parse state that all MyESB parsers share, as static fields: the properties collecting
 * component values, a parser context and a running index counter. Because the fields are static,
 * every parser instance and nested parse reads and writes the same values. resetIndex restarts the
 * numbering.
 */
package com.torvolia.myesb.connect.config;

import java.util.Properties;

import org.springframework.beans.factory.xml.AbstractBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;

public abstract class AbstractMyESBBeanDefinitionParser extends AbstractBeanDefinitionParser {

	private static Properties myesbProperties;
	private static ParserContext parserContext;
	private static Integer indexCounter = 0;

	public static Properties getMyesbProperties() {
		return myesbProperties;
	}

	public static void setMyesbProperties(Properties myesbProperties) {
		AbstractMyESBBeanDefinitionParser.myesbProperties = myesbProperties;
	}

	public static ParserContext getParserContext() {
		return parserContext;
	}

	public static void setParserContext(ParserContext parserContext) {
		AbstractMyESBBeanDefinitionParser.parserContext = parserContext;
	}

	public static Integer incrementIndex() {
		// Returns the current value and then advances it, so the first call after resetIndex gives
		// 0 and the next gives 1.
		Integer index = AbstractMyESBBeanDefinitionParser.indexCounter;
		AbstractMyESBBeanDefinitionParser.indexCounter++;

		return index;
	}

	public static void resetIndex() {
		indexCounter = 0;
	}

}
