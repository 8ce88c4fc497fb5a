/*
 * Configures the nested encoding-convertor service element, built around a service-activator, and
 * also registers a conversion service. parseInit supplies the id property name, the template
 * resource and the attribute names with their fallback values. postParseInternal then adds a
 * ConversionServiceFactoryBean definition that carries a CodingErrorActionConvertor.
 */
package com.torvolia.myesb.connect.config;

import com.torvolia.myesb.connect.encoding.CodingErrorActionConvertor;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class MyESBEncodingConvertorServiceParser extends AbstractMyESBNestedComponentParser {

	private static final String RESOURCELOCATION = "/com/torvolia/myesb/connect/config/xml/myesb-encodingconvertor-service.xml";
	private static final String MAINCOMPONENT = "service-activator";

	public MyESBEncodingConvertorServiceParser(){
		super(MAINCOMPONENT);
	}
	
	@Override
	protected void parseInit() {
		setIdPropertyName("myesb-component-id");
		setResourceLocation(RESOURCELOCATION);
		addAttribute("source-encoding", "");
		addAttribute("target-encoding", "");
		addAttribute("coding-error-action", "");
		addAttribute("is-xml", "false");
		addAttribute("deliver-as-bytes", "false");
		addAttribute("replace-character", "");

		// Both message parts fall back to msgprt0, so unless configured otherwise the service
		// reads and writes the same part.
		addAttribute("messagepart-in", "msgprt0");
		addAttribute("messagepart-out", "msgprt0");
	}

	@Override
	protected void postParseInternal(Element element, ParserContext parserContext) {
		
		BeanDefinition bd = BeanDefinitionBuilder.genericBeanDefinition("org.springframework.context.support.ConversionServiceFactoryBean")
				.getBeanDefinition();
		
		List<CodingErrorActionConvertor> list = new ArrayList<>();
		list.add(new CodingErrorActionConvertor());
		
		// ConversionServiceFactoryBean adds the beans in its converters list to its default
		// converters.
		bd.getPropertyValues().add("converters", list);
	    
	    // The bean name is fixed, so each parse of this element registers under
	    // "conversionService". A later registration with that name replaces or conflicts with an
	    // earlier one, depending on the registry's bean-overriding setting.
	    parserContext.getRegistry().registerBeanDefinition("conversionService", bd);
		
	}
	
}
