package com.torvolia.myesb.logback;

import com.torvolia.myesb.agent.MyESBEmbeddedJarClassLoader;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.selector.ContextSelector;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

/**
 * Logback ContextSelector (set with -Dlogback.ContextSelector=this class): code running with an
 * adapter bundle's class loader as thread context class loader logs into that adapter's own
 * LoggerContext, named after the loader's context name and configured by /logback-adapter.xml
 * (logs/&lt;contextName&gt;.log). Everything else logs into the agent's default context.
 */
public class AdapterContextSelector implements ContextSelector {

	private final LoggerContext defaultContext;
	private final Map<String, LoggerContext> contexts = new HashMap<String, LoggerContext>();

	public AdapterContextSelector(LoggerContext context) {
		this.defaultContext = context;
	}

	@Override
	public synchronized LoggerContext getLoggerContext() {
		String name = null;
		for (ClassLoader cl = Thread.currentThread().getContextClassLoader(); cl != null && name == null; cl = cl.getParent()) {
			if (cl instanceof MyESBEmbeddedJarClassLoader) {
				name = ((MyESBEmbeddedJarClassLoader) cl).getContextName();
			}
		}
		if (name == null) {
			return defaultContext;
		}
		LoggerContext lc = contexts.get(name);
		if (lc == null) {
			lc = new LoggerContext();
			lc.setName(name);
			contexts.put(name, lc);
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(lc);
			URL config = AdapterContextSelector.class.getResource("/logback-adapter.xml");
			try {
				configurator.doConfigure(config);
			} catch (JoranException e) {
				// the errors are in the context's status list, printed below
			}
			StatusPrinter.printInCaseOfErrorsOrWarnings(lc);
		}
		return lc;
	}

	@Override
	public synchronized LoggerContext getLoggerContext(String name) {
		if (defaultContext.getName().equals(name)) {
			return defaultContext;
		}
		return contexts.get(name);
	}

	@Override
	public LoggerContext getDefaultLoggerContext() {
		return defaultContext;
	}

	@Override
	public synchronized LoggerContext detachLoggerContext(String loggerContextName) {
		return contexts.remove(loggerContextName);
	}

	@Override
	public synchronized List<String> getContextNames() {
		List<String> names = new ArrayList<String>();
		names.add(defaultContext.getName());
		names.addAll(contexts.keySet());
		return names;
	}
}
