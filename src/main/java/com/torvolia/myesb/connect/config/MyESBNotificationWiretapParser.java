/*
 * Turns a notification wiretap element into a bean definition for the NotificationWiretap class.
 * The wiretap is wired to the adapter's notification channel and given the element's value and
 * type, plus a selector and a timeout when they are set. The notification service comes either
 * from an inner bean or from the 'ref' attribute, and the two together are rejected.
 */
package com.torvolia.myesb.connect.config;

import org.springframework.beans.factory.parsing.BeanComponentDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.integration.config.xml.IntegrationNamespaceUtils;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * Parser for wiretap type = notification
 * 
 *
 */
public class MyESBNotificationWiretapParser extends
        AbstractMyESBInterceptorBeanDefinitionParser {

    @Override
    protected Object parseInterceptor(Element element, ParserContext parserContext) {

        Object configurationSource = parserContext.extractSource(element);

        String value = element.getAttribute("value");
        String type = element.getAttribute("type");
        String ref = element.getAttribute("ref");

        BeanComponentDefinition innerHandlerDefinition = IntegrationNamespaceUtils.parseInnerHandlerDefinition(
                element, parserContext);

        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition("com.torvolia.myesb.connect.wiretaps.NotificationWiretap");

        /**
         * Get 'NotificationChannel' channel
         */
        String adapterId = getMyesbProperties().getProperty("myesb-adapter-id");
        String channelId = getMyesbProperties().getProperty("myesb-channel-id");
        // With adapter a1 and channel c1 the referenced bean is 'a1.c1.NotificationChannel'.
        String notificationChannelName = adapterId + "." + channelId + ".NotificationChannel";

        // Constructor arguments are positional: channel, value, type, then the selector reference
        // only when one is given.
        builder.addConstructorArgReference(notificationChannelName);
        builder.addConstructorArgValue(value);
        builder.addConstructorArgValue(type);

        String selector = element.getAttribute("selector");
        if (StringUtils.hasText(selector)) {
            builder.addConstructorArgReference(selector);
        }

        String timeout = element.getAttribute("timeout");
        if (StringUtils.hasText(timeout)) {
            // A non-numeric timeout makes Long.parseLong throw NumberFormatException.
            builder.addPropertyValue("timeout", Long.parseLong(timeout));
        }

        if (innerHandlerDefinition != null) {
            if (ref != null && ref.length() > 0) {
                // Configuring both an inner bean and 'ref' is reported as an error, and no
                // definition is returned.
                parserContext.getReaderContext().error(
                        "'ref' nor permitted when an inner bean (<bean/>) is configured.",
                        configurationSource);
                return null;
            }
            builder.addPropertyValue("notificationService",
                    innerHandlerDefinition);
        } else if (ref != null && ref.length() > 0) {
            // With neither an inner bean nor a ref, notificationService is left unset.
            builder.addPropertyReference("notificationService", ref);
        }

        return builder.getBeanDefinition();
    }

}
