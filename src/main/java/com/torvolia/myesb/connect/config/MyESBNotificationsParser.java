package com.torvolia.myesb.connect.config;

import com.torvolia.myesb.connect.pojo.NotificationInfo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for multple notifications. Uses child tags to define different types
 * of notification. The 'NotificationPublishAdapter' handler requires a list of
 * notificationInfo, built from the parsed 'notification' tags. The adapter bean
 * definition is only available AFTER the outer context is parsed, so the list
 * is built and added in the 'postParseInternal' method
 * 
 *
 */
public class MyESBNotificationsParser extends AbstractMyESBRootComponentParser {

    private static final String RESOURCELOCATION = "classpath:/com/torvolia/myesb/connect/config/xml/myesb-notifications.xml";

    @Override
    protected void parseInit() {

        setIdPropertyName("myesb-component-id");
        setResourceLocation(RESOURCELOCATION);

    }

    @Override
    protected void postParseInternal(Element element, ParserContext parserContext) {
        /**
         * Create childbean notificationInfo definition
         */
        List<NotificationInfo> listNotificationInfo = new ArrayList<NotificationInfo>();

        // Text and comment nodes are skipped. Only element children named "notification" become
        // entries, in document order. With none, an empty list is still set.
        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i); // Gets the node
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (!node.getLocalName().equals("notification"))
                    continue;

                NotificationInfo notificationInfo = new NotificationInfo();

                NamedNodeMap nnm = node.getAttributes(); // Returns the map
                                                         // of attributes

                String name = nnm.getNamedItem("name") != null ? nnm.getNamedItem("name").getNodeValue() : null;
                // Each notification tag needs a 'type'. The name falls back to it when absent or
                // empty, for example type "error" and no name give name "error".
                String type = nnm.getNamedItem("type").getNodeValue();
                if (name == null || name.length() == 0)
                    name = type;
                notificationInfo.setName(name);
                notificationInfo.setType(type);
                if (nnm.getNamedItem("description") != null)
                    notificationInfo.setDescription(nnm.getNamedItem("description").getNodeValue());

                listNotificationInfo.add(notificationInfo);

            }
        }

        /**
         * Gets the notificationPublishAdapter
         */
        String adapterId = getMyesbProperties().getProperty("myesb-adapter-id");
        String channelId = getMyesbProperties().getProperty("myesb-channel-id");
        // Adapter "a" and channel "c" give "a.c.NotificationPublishAdapter". getBeanDefinition
        // throws if that bean is not registered yet.
        String publishAdapterName = adapterId + "." + channelId
                + ".NotificationPublishAdapter";

        // Looks up the parent definition
        AbstractBeanDefinition definition = (AbstractBeanDefinition) parserContext.getRegistry().getBeanDefinition(
                publishAdapterName);
        /**
         * Sets the endpoint bean definition, and add the notificationInfoList
         */
        MutablePropertyValues mpv = definition.getPropertyValues();
        PropertyValue pv = mpv.getPropertyValue("handler");

        // The handler must be registered as a reference by bean name. The list is added to the
        // referenced handler's definition, not to the adapter.
        RuntimeBeanReference beanref = (RuntimeBeanReference) pv.getValue();

        definition = (AbstractBeanDefinition) parserContext.getRegistry().getBeanDefinition(
                beanref.getBeanName());
        mpv = definition.getPropertyValues();
        mpv.addPropertyValue("notificationInfoList", listNotificationInfo);
    }

}
