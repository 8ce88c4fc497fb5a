/*
 * Exposes a management facade, published over JMX through Spring's annotations, for a set of named
 * child Spring contexts, each holding one AdapterContext bean and built on this bean's own
 * application context. Most operations look up a child by name in adapterContexts and delegate to
 * it, throwing when the name is unknown. The Lifecycle start finds a jar matching
 * myesb-license-adapter*.jar on the classpath, reads one entry from it and instantiates and starts
 * it through the adapterExtender bean; any failure creates a ./shutdown file and exits the JVM.
 * The class also serves log tails, log levels, the license file, adapter jar uploads and version
 * data from the logs, adapters and conf folders and the version.xml file, all resolved against the
 * working directory.
 */
package com.torvolia.myesb.agent;

import ch.qos.logback.classic.Level;

import com.torvolia.LicenseChecker;
import com.torvolia.myesb.connect.util.ConnectLogLevel;
import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.connect.utils.RegisteredFileDeleter;
import com.torvolia.myesb.connect.utils.XMLUtil;
import com.torvolia.myesb.logback.LoggerUtils;
import com.websina.license.LicenseManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.jar.JarFile;

import javax.management.Notification;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.Lifecycle;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedNotification;
import org.springframework.jmx.export.annotation.ManagedNotifications;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.export.notification.NotificationPublisher;
import org.springframework.jmx.export.notification.NotificationPublisherAware;
import org.springframework.jmx.export.notification.UnableToSendNotificationException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * When exported through Spring's annotation-based assembly, only members carrying ManagedAttribute
 * or ManagedOperation become visible over JMX, so plain accessors such as setCloudInstance or
 * addAdapterContext are reachable only from Java code.
 */
@ManagedResource(objectName="com.torvolia.myesb.connect.management:name=ConnectAgentMBean", description="Managed Bean to manage the Connect Agent", persistPolicy="OnUpdate")
@ManagedNotifications({
    // These entries describe the notification types that JMX listeners can subscribe to;
    // setLogLevel sends the agent.state.loglevel type through the injected publisher.
    @ManagedNotification(name="agent.state",
        notificationTypes="agent.state",
        description="Reports the current agent state"),
	@ManagedNotification(name="agent.state.start",
        notificationTypes="agent.state.start",
        description="Reports the system is started"),
    @ManagedNotification(name="agent.state.stop",
        notificationTypes="agent.state.stop",
        description="Reports the system is stopped"),
    @ManagedNotification(name="agent.state.loglevel",
        notificationTypes="agent.state.loglevel",
        description="Reports the current loglevel for specified logger"),
    @ManagedNotification(name="agent.state.heartbeat",
        notificationTypes="agent.state.heartbeat",
        description="Signals agent heartbeat."),
    @ManagedNotification(name="agent.state.error",
        notificationTypes="agent.state.error",
        description="Reports an error occured")
})
public class ConnectAgentMultiChildMBean implements NotificationPublisherAware, ApplicationContextAware, Lifecycle
{
	
	private Logger log = LoggerFactory.getLogger(ConnectAgentMultiChildMBean.class);
	// Injected by setApplicationContext. It becomes the parent of every child context created in
	// addAdapterContext and is the source of the adapterExtender bean, so it must be set before
	// either is used.
	private ApplicationContext ctx;
	// Keys are the names given to addAdapterContext, which are also the bean names inside each
	// child context. getAdapterContexts hands out this same map, so callers share it.
	private HashMap<String,AdapterContext> adapterContexts = new HashMap<String,AdapterContext>();
	// Stays null until Spring injects it; setLogLevel only sends when it is present.
	private  NotificationPublisher publisher;
	// Incremented once for each log-level notification that is built, including ones that are
	// never sent because no publisher is set.
	private int sequenceNr=0;
	// When true, getLicenseInformation returns a fixed text and does not look for a license file.
	private boolean cloudInstance;
	private String licenseKey;
	// The agent-wide preset, changed by setConnectLogLevel(contextName, level) when the context
	// name is null or empty.
	private ConnectLogLevel connectLogLevel=ConnectLogLevel.NORMAL;
	

	// Looks the bean up in the parent context on every call, so it works only after
	// setApplicationContext has run.
	public MyESBAdapterExtender getAdapterExtender()
	{
		return ctx.getBean("adapterExtender", MyESBAdapterExtender.class);
	}
	
	// Returns the live registry, not a copy; changes made by the caller affect every lookup in
	// this class.
	public HashMap<String, AdapterContext> getAdapterContexts() {
		return adapterContexts;
	}

	public boolean isCloudInstance() {
		return cloudInstance;
	}

	public void setCloudInstance(boolean cloudInstance) {
		this.cloudInstance = cloudInstance;
	}

	@ManagedAttribute(description="License key")
	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	} 
	
	public ConnectLogLevel getConnectLogLevel() {
		return connectLogLevel;
	}

	public void setConnectLogLevel(ConnectLogLevel connectLogLevel) {
		this.connectLogLevel = connectLogLevel;
	}

	// Builds a GenericApplicationContext whose parent is ctx, registers an AdapterContext
	// definition under contextName, loads adapterContext.xml, refreshes the context and stores the
	// resulting bean. A duplicate name throws at once. Any failure while building is rethrown as a
	// plain Exception that carries only the original message.
	public void addAdapterContext(String contextName) throws Exception {

		AdapterContext child = adapterContexts.get(contextName);
		
		if(null == child)
		{
			try {
				// create a new spring context on top of this (class) application context
				GenericApplicationContext ctxAdapter = new GenericApplicationContext(this.ctx);
				
				//register the new name
				BeanDefinition beanDefinition = BeanDefinitionBuilder.genericBeanDefinition(AdapterContext.class)
						.getBeanDefinition();
				// The bean is registered under the context name itself, so getBean below can fetch
				// it by that same name.
				ctxAdapter.registerBeanDefinition(contextName, beanDefinition);
				
				//create the reader and load standard spring-bean configuration elements
				XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(ctxAdapter);
				// The XML definitions are added after the AdapterContext definition, and refresh
				// must come after both so that both are instantiated together.
				xmlReader.loadBeanDefinitions(new ClassPathResource("/META-INF/spring/adapterContext.xml"));
				
				// finally refresh the context
				ctxAdapter.refresh();
				
				//Lets get a reference which we can register
				child = ctxAdapter.getBean(contextName, AdapterContext.class);	
				// The context is stored only after refresh and getBean succeed, so a failed build
				// leaves the map unchanged.
				adapterContexts.put(contextName, child);
			}
			catch (Exception e)
			{
				throw new Exception("Unable to create AdapterContext " + contextName+" Reason : "+e.getMessage());
			}
		}
		else // Wow its already there
		{
				throw new Exception("AdapterContext " + contextName+" already exists.");
		}
	}

	// Polls the child every 100 ms until it reports OFFLINE, then shuts it down and removes it. If
	// it is ONLINE and MBeans are enabled, stop is called on it; other states just wait for the
	// next poll. If MBeans are disabled and the state is not OFFLINE, the loop ends without
	// removing anything, so the context stays registered. An interrupt during the pause is
	// ignored.
	public void removeAdapterContext(String contextName) throws Exception {
		
		AdapterContext child = adapterContexts.get(contextName);
		
		if(null != child )
		{
			boolean fStop = false;
			while( ! fStop)
			{
				if(child.getAdapterContextState().equals("OFFLINE") )
				{
					child.shutdownContext();
					log.info("Deleting context {}",contextName);
					adapterContexts.remove(contextName);
					fStop = true;
				}
				else
				{
					if( child.isEnableMBeans() )
					{
						if(child.getAdapterContextState().equals("ONLINE") )
						{
							child.stop();
						}
					}
					else
					{
						// MBeans disabled: leave the context as it is
						fStop = true;
					}
					try {
						// The pause gives the stop requested above time to take effect before the
						// state is read again.
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}
				
			}
		}
		else
		{
			throw new Exception("AdapterContext " + contextName+" does not exists.");
		}
	}

	// A snapshot of the keys, in HashMap iteration order rather than insertion order.
	@ManagedAttribute(description="Get the current adapter contexts")
	public String[] getAdapterContextNames() throws Exception {

		return adapterContexts.keySet().toArray(new String[0]);
	}

	
	// Unlike the single-argument overload, this one never creates a context; the name must already
	// be registered.
	public void addConfigLocation(String contextName, String configLocation) throws Exception {
		// need to exist !
	
		AdapterContext child = adapterContexts.get(contextName);
		
		if(null != child )
		{
			child.addConfigLocation(configLocation);
		}
		else
		{
			throw new Exception("AdapterContext " + contextName+" does not exists.");
		}
	}
	
	// Takes the context name from the adapter id inside the configuration, creates that context if
	// it is missing, then appends the location. For example, a file whose first adapter element
	// has id="orders" creates "orders" on first use, adds the location and returns "orders". A
	// null or empty id throws before anything is created.
	public String addConfigLocation(String configLocation) throws Exception {
		
		// it is allowed to add a config-location if the contextName does not exists.
		String contextName = getContextNameFromResourceLocation(configLocation); //extract contextName from configurationFile

		if (null != contextName && contextName.length() > 0)
		{
			// find the adapter context
			AdapterContext child = adapterContexts.get(contextName);
			
			if(null == child ) // no adapterContext found -> create one
			{
				// The map is read again afterwards because addAdapterContext returns nothing; here
				// it cannot fail as a duplicate, because absence was just checked.
				addAdapterContext(contextName);
				child = adapterContexts.get(contextName);

			}
			child.addConfigLocation(configLocation);

			return contextName;
		}
		else
		{
			throw new Exception("ConfigLocation does not contain an adapter configuration");
		}
	}

	public void deleteConfigLocation(String contextName, String configLocation) throws Exception {
		
		// need to exist !
	
		AdapterContext child = adapterContexts.get(contextName);
		
		if(null != child )
		{
			child.deleteConfigLocation(configLocation);
		}
		else
		{
			throw new Exception("AdapterContext " + contextName+" does not exists.");
		}
	}

	public String[] getConfigLocations(String contextName) throws Exception 
	{
		// get locations. Cannot add !
		
		String[] result = null;
		
		AdapterContext child = adapterContexts.get(contextName);
		
		if(null != child )
		{
			// The child's location collection is copied into a new array, so the caller cannot
			// change it through the result.
			result =  child.getConfigLocations().toArray(new String[0]);			
		}
		else
		{
			throw new Exception("AdapterContext " + contextName+" does not exists.");
		}
		
		return result;		
	}

	// This and the lookups that follow share one pattern: find the child by name, delegate to it,
	// and throw when the name is not registered.
	@ManagedOperation(description="Current adapter state")
	public String getAdapterContextState(String contextName) throws Exception
	{
		String result = null;
		
		// need to exist !
			
			AdapterContext child = adapterContexts.get(contextName);
			
			if(null != child )
			{
				result = child.getAdapterContextState();			
			}
			else
			{
				throw new Exception("AdapterContext " + contextName+" does not exists.");
			}
		
		return result;
	}
	

	@ManagedOperation(description="Last error message")
	public String getLastError(String contextName) throws Exception
	{
		String result = null;
		
		// need to exist !			
		AdapterContext child = adapterContexts.get(contextName);			
		if(null != child )
		{
			result = child.getLastError();			
		}
		else
		{
			throw new Exception("AdapterContext " + contextName+" does not exists.");
		}
		
	
		return result;
	}
	
	@ManagedOperation(description="Bundle properties")
	public List<String> getBundlePropertyFilenames(String contextName) throws Exception
	{
		log.info("Get property filenames for bundle {}",contextName);
		List<String> result = null;
		
		AdapterContext child = adapterContexts.get(contextName);
		if(null != child )
		{
			result = child.getBundlePropertyFileNames();  
			
		}
		else
		{
			throw new Exception("AdapterContext " + contextName+" does not exists.");
		}
		
		return result;
	}
	
	@ManagedOperation(description="Bundle properties")
	public Properties getBundleProperties(String contextName) throws Exception
	{
		log.info("Get properties for bundle {}",contextName);
		Properties result = null;
		
		AdapterContext child = adapterContexts.get(contextName);
		if(null != child )
		{
			result = child.getBundleProperties();  
			
		}
		else
		{
			throw new Exception("AdapterContext " + contextName+" does not exists.");
		}
		
		return result;
	}
	
	@ManagedOperation(description="Bundle properties by property filename")
	public Properties getBundleProperties(String contextName, String propertyFileName) throws Exception
	{
		log.info("Get properties {} for bundle {}",propertyFileName,contextName);
		Properties result = null;
		
		AdapterContext child = adapterContexts.get(contextName);
		if(null != child )
		{
			result = child.getBundleProperties(propertyFileName);
			
		}
		else
		{
			throw new Exception("AdapterContext " + contextName+" does not exists.");
		}
		
		return result;
	}
	
	@ManagedOperation(description="Set bundle properties by property filename")
	public void setBundleProperties(String contextName, String propertyFileName, Properties props) throws Exception
	{
		log.info("Set properties for bundle {} in file {}",contextName, propertyFileName);
		
		AdapterContext child = adapterContexts.get(contextName);
		if(null != child )
		{
			child.setBundleProperties(propertyFileName, props);
		}
		else
		{
			throw new Exception("AdapterContext " + contextName+" does not exists.");
		}
	}
	
	@ManagedOperation(description="Bundle location")
	public String getBundleLocation(String contextName) throws Exception
	{
		String result = null;
		
		// need to exist !			
			AdapterContext child = adapterContexts.get(contextName);			
			if(null != child )
			{
				// Reports the absolute path of the bundle file held by the child.
				result = child.getAdapterBundle().getAbsolutePath();
				
			
			}
			else
			{
				throw new Exception("AdapterContext " + contextName+" does not exists.");
			}
		
		return result;
	}

	@ManagedOperation(description="Bundle file datetime")
	public String getBundleDateTime(String contextName) throws Exception
	{
		String result = null;
				
		AdapterContext child = adapterContexts.get(contextName);			
		if(null != child )
		{
			result = child.getAdapterBundleDateTime();
		}
		else
		{
			throw new Exception("AdapterContext " + contextName+" does not exists.");
		}
		
		return result;
	}

	@ManagedOperation(description="Bundle file datetime")
	public String getBundleSize(String contextName) throws Exception
	{
		String result = null;
		
		// need to exist !			
			AdapterContext child = adapterContexts.get(contextName);			
			if(null != child )
			{
				result = child.getAdapterBundleSize();
			
			}
			else
			{
				throw new Exception("AdapterContext " + contextName+" does not exists.");
			}
		
		return result;
	}

	
	@ManagedOperation(description="Start an adapter context")
	public void start(String contextName) throws Exception
	{
		
		// need to exist !			
			AdapterContext child = adapterContexts.get(contextName);			
			if(null != child )
			{
				child.start();
			}
			else
			{
				throw new Exception("AdapterContext " + contextName+" does not exists.");
			}
		
			
	}

	
	@ManagedOperation(description="Stop an adapter context")
	public void stop(String contextName) throws Exception
	{
		
		// need to exist !			
			AdapterContext child = adapterContexts.get(contextName);			
			if(null != child )
			{
				child.stop();
			}
			else
			{
				throw new Exception("AdapterContext " + contextName+" does not exists.");
			}
		
			
	}
	
	// The file path is relative to the working directory. Read failures are logged and turned into
	// a null result rather than an exception.
	@ManagedOperation(description="Get logtail for agent")
	public String getLogTail(int bytes) 
	{
		String logFileName="logs/connectplaza-agent.log";
		try {
			return LoggerUtils.getLogTail(logFileName,bytes);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return null;
	}

	
	// Starts from an empty string; an unknown context throws instead of returning it.
	@ManagedOperation(description="Get logtail for context")
	public String getLogTail(String contextName,int bytes) throws Exception
	{
		log.info("Get log tail for bundle {}",contextName);
		String result = "";
		
		// need to exist !			
			AdapterContext child = adapterContexts.get(contextName);			
			if(null != child )
			{
				result = child.getLogTail(bytes);
			
			}
			else
			{
				throw new Exception("AdapterContext " + contextName+" does not exists.");
			}
		
		return result;
	}

	@ManagedAttribute(description="Get files in log directory")
	public String[] getLogFileNames() 
	{
		List<String> list = LoggerUtils.getLogFiles("logs");
		return list.toArray((new String[0]));
	}
	
	// The name is checked against the logs directory before anything is read. A rejected name is
	// logged and yields null.
	@ManagedOperation
	public byte[] getLogFile(String filename) 
	{
		if (!isInsideDirectory("logs", filename))
		{
			log.error("Invalid log file name {}", filename);
			return null;
		}
		return LoggerUtils.getLogFile("logs/" + filename);
	}	

	// Resolves both logs-style base and base/name to canonical files, which removes ".." segments
	// and follows symbolic links, then requires the target to lie strictly below the base.
	// Examples with base "logs": "agent.log" passes; "../conf/license.lic" resolves outside and
	// fails; "." resolves to the base itself and fails; a null name or an IOException also returns
	// false.
	private static boolean isInsideDirectory(String baseDir, String name)
	{
		if (name == null)
		{
			return false;
		}
		try {
			File base = new File(baseDir).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			// Path.startsWith compares whole name elements, so a sibling such as logs2/x.log does
			// not count as being inside logs. The equals test excludes the directory itself.
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}
	
	// Applies the level in the "default" logger context through LoggerUtils, logs the change at
	// WARN and sends an agent.state.loglevel notification whose user data holds the logger and
	// level properties. Returns the level reported by LoggerUtils, or an empty string if that call
	// throws.
	@ManagedOperation(description="Set new loglevel for this logger")
	@ManagedOperationParameters ({ @ManagedOperationParameter (name = "loggerName", description = "The name for the logger ot change"),
	@ManagedOperationParameter (name = "logLevel", description = "The log level")} )
	public String setLogLevel(String loggerName,String logLevel) 
	{
		String newLevel = "";
		try {
			newLevel = LoggerUtils.setLoglevel("default", loggerName,logLevel);
            String msg = "Logger "+loggerName+" set to loglevel "+newLevel;
            log.warn(msg);
            // The notification and its sequence number are created before the publisher check, so
            // sequence numbers are used up even when nothing is sent.
            Notification notif = new Notification("agent.state.loglevel", this, sequenceNr++,msg);
            if (publisher!=null)
            {
            	Properties props = new Properties();
                props.setProperty("logger", loggerName);
                props.setProperty("level", newLevel);
            	notif.setUserData(props);
                publisher.sendNotification(notif);
            }    	
		} catch(UnableToSendNotificationException e) {
			log.error("Cannot send notification.");	
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		return newLevel;
	}
	
		
	// An unknown context is only logged, and the method returns an empty string, whereas
	// getLogLevel(contextName, loggerName) throws in that case.
	@ManagedOperation(description="Set loglevel for this logger")
	public String setLogLevel(String contextName,String loggerName,String logLevel) 
	{
		log.info("Set loglevel for logger {} in bundle {} to level {}", loggerName, contextName,logLevel);
		String level="";

		//set for the adapter
		AdapterContext child = adapterContexts.get(contextName);			
		if(null != child )
		{
			level = child.setLogLevel(loggerName, logLevel);
		}
		else
		{
			log.error("AdapterContext " + contextName+" does not exists.");
		}

		return level;
	}
	
	@ManagedOperation(description="Get loglevel for this logger")
	@ManagedOperationParameters(
		@ManagedOperationParameter (name = "loggerName", description = "The name for the logger ot change")  
	)
	public String getLogLevel(String loggerName) 
	{
		return LoggerUtils.getLoglevel("default", loggerName);
	}

	
	@ManagedOperation(description="Get loglevel for this logger")
	public String getLogLevel(String contextName,String loggerName) throws Exception
	{
		log.info("Get loglevel for logger {} in bundle {}", loggerName, contextName);
		
		String level=null;
		
		//get for the adapter
		AdapterContext child = adapterContexts.get(contextName);			
		if(null != child )
		{
			level = child.getLogLevel(loggerName);
		}
		else
		{
			throw new Exception("AdapterContext " + contextName+" does not exists.");
		}

		return level;
	}

	
	@ManagedAttribute(description="Get current loggers")
	public String[] getCurrentLoggers() 
	{
		List<String> loggers = LoggerUtils.getLoggers("default");
		return loggers.toArray((new String[0]));
	}
	
	
	@ManagedOperation(description="Get logtail for context")
	public String[] getCurrentLoggers(String contextName) throws Exception
	{
		log.info("Get current loggers for bundle {}",contextName);
		String[] loggers= null;
		
		// need to exist !			
			AdapterContext child = adapterContexts.get(contextName);			
			if(null != child )
			{
				loggers = child.getCurrentLoggers();
			}
			else
			{
				throw new Exception("AdapterContext " + contextName+" does not exists.");
			}
		
		return loggers;
	}
	
	
	// Turns a preset name into a list of logger and level pairs and applies them in list order:
	// ROOT is always set to WARN first. Which logger is used depends on the context name: with a
	// context name, "com.torvolia.myesb.connect" is used; without one, "com.torvolia.myesb" is
	// used. Example: contextName "orders" with TRACELOG sets ROOT to WARN,
	// com.torvolia.myesb.connect to WARN and com.torvolia.myesb.connect.log to INFO, all inside
	// "orders".
	@ManagedOperation(description="Set the ConnectLogLevel for this context")
	public String setConnectLogLevel(String contextName,String level) 
	{
		log.info("Set ConnectLogLevel for bundle {} to {}", contextName,level);
		ConnectLogLevel cll;
		List<LogSet> list = new ArrayList<LogSet>();
		LogSet logset = new LogSet("ROOT",Level.WARN.levelStr);
		list.add(logset);
		String strLogger = (contextName!=null &&!contextName.isEmpty())?"com.torvolia.myesb.connect":"com.torvolia.myesb";
		String strLogLogger = "com.torvolia.myesb.connect.log";
		
		try{
			// valueOf throws for names that are not constants and for null. Any exception anywhere
			// in this try, including while applying the levels, produces the same "Unknown level"
			// reply.
			cll=ConnectLogLevel.valueOf(level);

			switch (cll) {
				case FULL:
					// logger=debug, log logger=debug
					logset = new LogSet(strLogger,Level.DEBUG.levelStr);
					list.add(logset);
					logset = new LogSet(strLogLogger,Level.DEBUG.levelStr);
					list.add(logset);
					break;
				case NORMAL:
					// logger=info, log logger=info
					logset = new LogSet(strLogger,Level.INFO.levelStr);
					list.add(logset);
					logset = new LogSet(strLogLogger,Level.INFO.levelStr);
					list.add(logset);
					break;
				case MINIMAL:
					// logger=warn, log logger=warn
					logset = new LogSet(strLogger,Level.WARN.levelStr);
					list.add(logset);
					logset = new LogSet(strLogLogger,Level.WARN.levelStr);
					list.add(logset);
					break;
				case TRACELOG:
					// logger=warn, log logger=info
					logset = new LogSet(strLogger,Level.WARN.levelStr);
					list.add(logset);
					logset = new LogSet(strLogLogger,Level.INFO.levelStr);
					list.add(logset);
					break;
				case TRACELOGMSG:
					// logger=warn, log logger=debug
					logset = new LogSet(strLogger,Level.WARN.levelStr);
					list.add(logset);
					logset = new LogSet(strLogLogger,Level.DEBUG.levelStr);
					list.add(logset);
					break;
				// Reached for constants not handled above. It returns before any preset is stored
				// or any level is changed.
				default:
					return "Level "+cll.toString() +" not implemented";
			}
			//set for the adapter
			if(contextName!=null && !contextName.isEmpty()) {
				AdapterContext child = adapterContexts.get(contextName);			
				if(null != child )
					child.setConnectLogLevel(cll);
			}
			else{
				// Calls the single-argument setter, which changes the agent-wide field rather than
				// calling this method again.
				setConnectLogLevel(cll);
			}

			// set loglevels
			if(!list.isEmpty()){
				for(LogSet l:list){
					if(contextName!=null && !contextName.isEmpty())
						setLogLevel(contextName,l.getLoggerName(),l.getLoglevel());
					else
						setLogLevel(l.getLoggerName(),l.getLoglevel());
				}
			}
		}
		catch(Exception e){
			return "Unknown level "+level;
		}
			
		return level;
	}
	
	// Returns "unknown" for an unregistered name. A null or empty name reads the agent-wide
	// preset.
	@ManagedOperation(description="Get the ConnectLogLevel for this context")
	public String getConnectLogLevel(String contextName) 
	{
		String level="unknown";
		if(contextName!=null && !contextName.isEmpty()) {
			//get for the adapter
			AdapterContext child = adapterContexts.get(contextName);			
			if(null != child )
				level = child.getConnectLogLevel().toString();
		}
		else{
			level = getConnectLogLevel().toString();
		}
	
		return level;
	}	
	
	// Pairs a logger name with a level string, so that setConnectLogLevel can build its list
	// before applying it.
	private class LogSet
	{
		private String loggerName,loglevel;
		public LogSet(String loggerName,String logLevel){
			this.loggerName=loggerName;this.loglevel=logLevel;
		}
		public String getLoggerName(){
			return this.loggerName;
		}
		public String getLoglevel(){
			return this.loglevel;
		}
	}

	// Spring calls this before start; addAdapterContext and getAdapterExtender both rely on the
	// context set here.
	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		this.ctx = ctx;
		
	}

	@Override
	public void setNotificationPublisher(NotificationPublisher publisher) {
		this.publisher=publisher;	
	}

	// For a cloud instance, returns a fixed text. Otherwise it clears the LicenseManager instance
	// and builds a new LicenseChecker on each call; if construction throws, the exception is
	// dropped and "No license found." is returned.
	@ManagedAttribute(description="License information")
	public String getLicenseInformation()  {
		String result="No license found."; 
		LicenseChecker license = null;
		if(isCloudInstance()){
			result = "cloud license";
		}
		else {
			try {
				log.info("Get license file system");
				LicenseManager.clearInstance();
				license=new LicenseChecker();
				
			} catch (Exception e) { 
			}		
			//success ?
			if(license!=null){
				result = license.toString();
			}
			else{
				log.error("No license found");
			}
		}
		return result;
	}
	
	// Builds a LicenseManager from the uploaded bytes and, only if it reports valid, writes those
	// same bytes to disk. The target is conf/license.lic unless a /license.lic resource resolves
	// on the classpath, in which case the file part of its URL is used. An invalid license clears
	// the manager instance. Every exception is logged, and the caller receives no result.
	@ManagedOperation
	public void updateLicense(byte[] bLicense) {
		log.info("updateLicense ");
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(bLicense);
			LicenseManager manager = LicenseManager.createInstance(is);
			if(manager.isValid()){
				log.info("license is valid");
				String licenseFileName="conf/license.lic";
			     URL url = this.getClass().getResource("/license.lic");
			        if (url != null) {
			            log.info("Resouce location {}",url);
			            licenseFileName = url.getFile();
			        }
				// ByteArrayInputStream.reset returns to position 0 by default, so the full upload
				// is read again even if createInstance consumed the stream.
				is.reset();
				// After the reset, available() equals the full array length, and read fills the
				// buffer in one call.
				byte[] bytes = new byte[is.available()];
				is.read(bytes);
				FileOutputStream fos = new FileOutputStream(licenseFileName);
				fos.write(bytes);
				fos.close();
				log.info("License written to {}",licenseFileName);
			}
			else{
				log.error("license invalid");
				LicenseManager.clearInstance();
			}
		} catch (RuntimeException e) {
			log.error("Runtime exception",e);
		}
		catch (Exception e) {
			log.error("Exception",e);
		}
	}

	// Delegates to installAdapterBundle and discards the context name it returns.
	public void uploadAdapter(String name, byte[] bAdapter) throws Exception
	{
		installAdapterBundle(name,bAdapter);
	}
	
	// The name must resolve strictly below the adapters directory, or the method throws before
	// writing. The bytes then overwrite adapters/name, and the file is handed to the adapter
	// extender, whose returned context name is passed back to the caller.
	@ManagedOperation
	public String installAdapterBundle(String name, byte[] bAdapter) throws Exception 
	{
		log.info("installAdapterBundle");
		if (!isInsideDirectory("adapters", name))
		{
			throw new Exception("Invalid adapter file name " + name);
		}
		ByteArrayInputStream is = new ByteArrayInputStream(bAdapter);
		String adapterFileName = "adapters/"+ name;
		File adapterFile = new File(adapterFileName);
		
		
		is.reset();
		// The reset on the fresh stream leaves it at position 0, so available() is the upload
		// size; for example, a 4096-byte upload produces a 4096-byte file.
		byte[] bytes = new byte[is.available()];
		is.read(bytes);
		FileOutputStream fos = new FileOutputStream(adapterFile);
		fos.write(bytes);
		fos.flush();
		fos.close();
		log.info("Adapter written to {}",adapterFileName);
		
		RegisteredFileDeleter.unregisterFileToDelete(name);

		String contextName =  getAdapterExtender().instantiateBundle(adapterFile);			
		return contextName;			
	}

	@ManagedOperation
	public void uninstallAdapterBundle(String name) throws Exception
	{
		log.info("uninstallAdapterBundle");
		
			getAdapterExtender().uninstantiateBundle(name);
		
	}
	
	// Returns null when adapters is not a directory. Otherwise it lists the .jar files that
	// RegisteredFileDeleter does not report as deleted and whose names start with none of the
	// extender's dontStartContexts prefixes. For example, with prefixes {"test"}, test-adapter.jar
	// is hidden and orders.jar is listed.
	@ManagedAttribute
	public String[] getInstalledBundles()
	{
		String[] result = null;
		
		File adapterDir = new File("adapters");
		if(adapterDir.isDirectory())
		{
				File[] jarFiles = adapterDir.listFiles(new FilenameFilter() {				
					@Override
					public boolean accept(File dir, String name) {
						boolean result = false;
						if( name.endsWith(".jar"))
						{
							if(!RegisteredFileDeleter.fileDeleted(name))
							{
								result = true;
								// The extender bean is fetched again for each file that is
								// checked, because the filter calls getAdapterExtender every time.
								if(getAdapterExtender().getDontStartContexts() != null && getAdapterExtender().getDontStartContexts().length > 0 )
								{
									for(String dontstartadapter : getAdapterExtender().getDontStartContexts())
									{
										if(name.startsWith(dontstartadapter))
										{
											result = false;
											break;
										}
									}
								}
							}
						}
						return result;
					}
				});
				
				result = new String[jarFiles.length];
				for (int i=0;i<jarFiles.length;i++)
				{
					result[i]=jarFiles[i].getName();
				}
			
		}
		return result;
	}
	
	@ManagedAttribute
	public String getVersion()
	{
		String result = null;
		
		try {
			// The \Z delimiter matches only at the end of input, so next() returns the whole of
			// version.xml as one token. A missing file yields null.
			result = new Scanner( new File("version.xml") ).useDelimiter("\\Z").next();
		} catch (FileNotFoundException e) {
		}
		
		return result;
	}
	
	// Parses the text from getVersion and reads versionName under currentVersion. An XPath failure
	// is rethrown as a generic "Unable to read Version information" exception.
	@ManagedAttribute
	public String getVersionNumber() throws Exception
	{
		String result = getVersion();
				
		Document resultDoc = ConnectUtils.stringToDocument(result);
		String version = null; 
		
		try {
			version = XMLUtil.getXPathValue(resultDoc, "/versioning/currentVersion/versionName/text()");
		} catch (XPathExpressionException e) {
			e.printStackTrace();

			throw new Exception("Unable to read Version information");
		}
		
		return version;
	}
	
	// Parses the location as an XML document with namespace awareness and external entities
	// disabled. Returns the id attribute of the first adapter element in the myesb-si namespace,
	// or null when there is none. Example: an adapter element with id="orders" yields "orders". An
	// adapter element without an id causes an exception, which is reported as "Cannot find adapter
	// configuration".
	private String getContextNameFromResourceLocation(String configLocation) throws Exception
	{
		String ctxName = null;
		try
		{							
			
			// small DOM parse to extract the adapter id
			DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();		      
			fac.setNamespaceAware(true);
			// no external entities
			fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			fac.setExpandEntityReferences(false);

			DocumentBuilder builder = fac.newDocumentBuilder();
		    // DocumentBuilder.parse(String) treats its argument as a URI, so callers pass a
		    // location such as a file URL, not the XML text itself.
		    Document doc = builder.parse(configLocation);
		    
		    //find adapter node
		    NodeList list = doc.getElementsByTagNameNS("http://www.torvolia.com/schema/myesb-si", "adapter");
		    
		    if(list != null && list.getLength() >= 1)
		    {
		    	Node node = list.item(0);
			    NamedNodeMap map = node.getAttributes();
			    Node idNode = map.getNamedItem("id");
			    
			    ctxName = idNode.getNodeValue(); 
		    }
		}		
		catch(Exception e)
		{
			e.printStackTrace();
			throw new Exception("Cannot find adapter configuration at " + configLocation);
		}
		
		return ctxName;
	}

/// Lifecycle interface

	@Override
	public void start() {
		log.debug("ConnectAgentMultiChildMBean start");
		
		try {
			// If no jar matches, the null result makes the following steps throw, and that path
			// also ends in the shutdown branch below.
			File licenseAdapterFile = findFileOnClassPath("myesb-license-adapter*.jar");
			verifySignedJar(licenseAdapterFile);
			String contextName =  getAdapterExtender().instantiateBundle(licenseAdapterFile);
			if(contextName!=null)	{
				//licenseAdapter should not be manageable..
				adapterContexts.get(contextName).setEnableMBeans(false);
				this.start(contextName);
			}
		} catch (Exception e) {
			log.error("License adapter not detected! System going down",e);
			
			try {
				// The empty ./shutdown marker is created before the JVM exits; if creating it
				// fails with an IOException, the error is ignored and the exit still happens.
				File f = new File("./shutdown");
				f.createNewFile();
			} catch (IOException e1) {	}
			System.exit(4202);
		}
	}



	@Override
	public void stop() {
		log.debug("ConnectAgentMultiChildMBean stop");
		try {
			// The names are copied into an array first, so removals do not change the map while it
			// is being iterated. The first exception stops the loop, and any remaining contexts
			// are not processed.
			String[] contextNames = getAdapterContextNames();

			if(contextNames!=null && contextNames.length>0){
				for(String contextName:contextNames){
					this.removeAdapterContext(contextName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Returns true unconditionally; no running state is tracked between start and stop.
	@Override
	public boolean isRunning() {
		return true;
	}
			
	
	
	// Walks the classpath entries in order. For a file entry, it searches the file's parent
	// directory; for any other entry, it lists the entry itself as a directory. It returns the
	// first match found. Example: with classpath "lib/app.jar:classes" and the pattern
	// myesb-license-adapter*.jar, lib/ is searched first. Entries that do not exist list as null
	// and are skipped. If several files match in one directory, listFiles order decides which one
	// is returned.
	public static File findFileOnClassPath(String fileName) {
		String classpath = System.getProperty("java.class.path");
		String pathSeparator = System.getProperty("path.separator");
		
		StringTokenizer tokenizer = new StringTokenizer(classpath, pathSeparator);

		WildcardFileFilter filter = new WildcardFileFilter(fileName);
		while (tokenizer.hasMoreTokens()) {
			String pathElement = tokenizer.nextToken();
			File directoryOrJar = new File(pathElement);
			if (directoryOrJar.isFile()) {
				// ok lets assume its a jar and get the Parent directory
				File[] files = directoryOrJar.getParentFile().listFiles(
						(FileFilter) filter);
				if (files != null && files.length > 0) { // we found something
					return files[0];
				}
			} else {
				// assume directory
				// check directory if the filter condition matches
				File[] files = directoryOrJar.listFiles((FileFilter) filter);
				if (files != null && files.length > 0) { // we found something
					return files[0];
				}
			}
		}

		return null;
	}
	
	// Opens the jar and reads the first line of META-INF/spring/license-adapter.xml. A missing
	// entry or an unreadable jar is logged as corrupt and rethrown.
	private void verifySignedJar(File file) throws IOException  {
		try
		{
		    JarFile jar = new JarFile(file);
		    InputStream is = jar.getInputStream(jar.getEntry("META-INF/spring/license-adapter.xml")); 
		    BufferedReader br = new BufferedReader(new InputStreamReader(is));
		    br.readLine(); //read the first line to check if the file is corrupt
		    is.close();

		}
		catch(Exception e)
		{
			// entry missing or unreadable
			log.error("{} is corrupt.",file.getName());
			// Rethrowing the caught Exception compiles under the IOException clause because of
			// precise rethrow: the try block can throw only IOException or unchecked exceptions.
			throw(e);
		}
	}
}
