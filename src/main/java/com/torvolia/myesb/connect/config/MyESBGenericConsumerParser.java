/*
 * Builds a polling consumer definition by turning the trigger and concurrency attributes into
 * ready-made attribute text, which preParseInternal registers for the template.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class MyESBGenericConsumerParser extends AbstractMyESBRootComponentParser {
	private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-generic-consumer.xml";

	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);

		addAttribute("ref", "emptyConsumer");
		addAttribute("messagepart", "msgprt0");
		addAttribute("max-messages-per-poll", "1");

	}
	
	@Override
	protected void preParseInternal(Element element, ParserContext parserContext) {
		// Precedence is cron-expression, then fixed-delay, then fixed-interval (emitted as
		// fixed-rate), then trigger-ref (emitted as trigger); with none of them, the default cron
		// string is used.
		String triggerAttribute = "cron";
		String triggerAttributeValue = "*/1 * * * * *";
		if (element.hasAttribute("cron-expression")) {
			triggerAttributeValue = element.getAttribute("cron-expression");
		} else if (element.hasAttribute("fixed-delay")) {
			triggerAttribute = "fixed-delay";
			triggerAttributeValue = element.getAttribute("fixed-delay");
		}
		else if (element.hasAttribute("fixed-interval")) {
			triggerAttribute = "fixed-rate";
			triggerAttributeValue = element.getAttribute("fixed-interval");
		}
		else if (element.hasAttribute("trigger-ref")) {
			triggerAttribute = "trigger";
			triggerAttributeValue = element.getAttribute("trigger-ref");
		}
		// Example: fixed-delay="5000" yields the text fixed-delay="5000" followed by a space.
		addAttribute("trigger", triggerAttribute + "=\"" + triggerAttributeValue + "\" ");

		String executorDefinition = "task-executor=\"TaskExecutorPool\"";
		if (element.hasAttribute("concurrent")) {
			String value = element.getAttribute("concurrent");
			// parseBoolean is true only for "true" in any case, so concurrent="yes" or "0" also
			// drops the executor reference; without the attribute the pool is kept.
			if (Boolean.parseBoolean(value) == false) {
				executorDefinition = "";
			}
		}
		addAttribute("executor", executorDefinition);
	}
}
