/*
 * Configures a file consumer element. It picks one of two templates and still accepts an older
 * attribute name. parseInit lists the attributes with their fallback values. preParseInternal runs
 * for each element: it chooses the template, and when messagetype is present it feeds that value
 * into the outputtype entry.
 */
package com.torvolia.myesb.connect.config;

import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class MyESBFileConsumerParser extends AbstractMyESBRootComponentParser {

	private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-file-consumer.xml";
	private static final String RESOURCELOCATION_LEGACY = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-file-consumer-legacy.xml";

	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		addAttribute("directory", null);
		addAttribute("filename-pattern", "*");
		addAttribute("backup-directory", null);
		addAttribute("delete-files", "true");
		addAttribute("messagepart", "msgprt0");
		addAttribute("outputtype", ConnectMessagePartContentType.TEXT.toString());
		addAttribute("max-messages-per-poll", "1");
		addAttribute("cron-expression", "*/1 * * * * *");
		addAttribute("filesize-checktime", "0");
		addAttribute("legacy", "true");
		addAttribute("encoding", "UTF-8");
	}

	@Override
	protected void preParseInternal(Element element, ParserContext parserContext) {

		// Only an explicit "false", in any letter case, selects the newer template. A missing
		// attribute or any other value, such as "no", picks the legacy one, which matches the
		// "true" fallback for legacy.
		if (element.hasAttribute("legacy") && element.getAttribute("legacy").equalsIgnoreCase("false")) {

			setResourceLocation(RESOURCELOCATION);

		} else {
			setResourceLocation(RESOURCELOCATION_LEGACY);
		}

		// Depricated : must be changed to outputtype, but it must still work !
		if (element.hasAttribute("messagetype")) {

			log.warn("DEPRICATED ATTRIBUTE!!! Change to outputtype");
			String value = element.getAttribute("messagetype");

			// The messagetype value is passed under outputtype, so older configurations keep
			// producing the chosen output type.
			addAttribute("outputtype", value);

		}

	}

}
