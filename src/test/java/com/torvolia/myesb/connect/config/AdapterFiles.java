/*
 * Builds Spring contexts for adapter files in tests. agentContext makes a refreshed parent that
 * holds the platform MBean server, a MyESBChannelResolver and a DirectChannel under the bean names
 * that adapter files refer to. read loads one adapter XML file into a child of that parent and
 * adds an MBean exporter and a placeholder configurer without refreshing, so definition errors
 * surface before any bean is built; start adds the refresh. The parent must already be refreshed
 * when a child starts.
 */
package com.torvolia.myesb.connect.config;

import com.torvolia.myesb.connect.jmx.MyESBNamingStrategy;
import com.torvolia.myesb.connect.router.MyESBChannelResolver;

import java.lang.management.ManagementFactory;
import java.util.Properties;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.Resource;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.jmx.export.annotation.AnnotationJmxAttributeSource;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;

/**
 * Loads an adapter file the way the agent's AdapterContext does: an XmlBeanDefinitionReader on a
 * GenericApplicationContext whose parent holds what the agent context offers (mbeanServer,
 * myesbChannelResolver, interAdapterSendChannel), plus an MBean exporter using
 * MyESBNamingStrategy and a placeholder configurer for the given settings.
 */
final class AdapterFiles {

	private AdapterFiles() {
	}

	static GenericApplicationContext agentContext() {
		GenericApplicationContext parent = new GenericApplicationContext();
		// Registered as a ready instance rather than a definition, so every context in the JVM
		// uses the one platform server, and MBeans from all tests meet there.
		parent.getBeanFactory().registerSingleton("mbeanServer", ManagementFactory.getPlatformMBeanServer());
		parent.registerBeanDefinition("myesbChannelResolver", BeanDefinitionBuilder.genericBeanDefinition(MyESBChannelResolver.class).getBeanDefinition());
		parent.registerBeanDefinition("interAdapterSendChannel", BeanDefinitionBuilder.genericBeanDefinition(DirectChannel.class).getBeanDefinition());
		parent.refresh();
		return parent;
	}

	/** Reads the adapter file only (no refresh): parse errors surface here. */
	static GenericApplicationContext read(GenericApplicationContext parent, Resource adapterFile, Properties settings) {
		GenericApplicationContext ctx = new GenericApplicationContext(parent);
		new XmlBeanDefinitionReader(ctx).loadBeanDefinitions(adapterFile);

		AnnotationJmxAttributeSource source = new AnnotationJmxAttributeSource();
		MyESBNamingStrategy naming = new MyESBNamingStrategy();
		naming.setAttributeSource(source);
		// Only a definition at this point: the naming strategy instance is passed in as a property
		// value, while the server is a reference to mbeanServer that resolves from the parent when
		// the child refreshes.
		ctx.registerBeanDefinition("mbeanExporter", BeanDefinitionBuilder.genericBeanDefinition(AnnotationMBeanExporter.class)
				.addPropertyValue("namingStrategy", naming)
				.addPropertyReference("server", "mbeanServer").getBeanDefinition());
		PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
		placeholders.setProperties(settings);
		// Added as a post-processor before refresh, so ${...} placeholders in the adapter file
		// take their values from settings when the context starts.
		ctx.addBeanFactoryPostProcessor(placeholders);
		return ctx;
	}

	static GenericApplicationContext start(GenericApplicationContext parent, Resource adapterFile, Properties settings) {
		GenericApplicationContext ctx = read(parent, adapterFile, settings);
		ctx.refresh();
		return ctx;
	}
}
