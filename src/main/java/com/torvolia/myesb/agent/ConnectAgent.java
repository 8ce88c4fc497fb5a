package com.torvolia.myesb.agent;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;

/**
 * The Class Agent.
 * This is the starting point for a Connect Agent. It loads the common and adapter Spring configuration
 * from the classpath plus any custom bean definitions found in the "context" directory.
 */
public class ConnectAgent {

	public static Logger log = LoggerFactory.getLogger(ConnectAgent.class);
	
	private static String MIN_VERSION = "1.8";

	/**
	 * The main method.
	 *
	 * @param args the arguments (not used)
	 */
	public static void main(String[] args) {
		
		System.out.println("Performing Java requirement check");
		
		// Passes for 1.8 and later: "1.8.0_292", or "17.0.15" since Java 9 dropped the "1." prefix.
		// Older versions exit with status 1 before any context is built.
		if (System.getProperty("java.version").startsWith(MIN_VERSION) || !System.getProperty("java.version").startsWith("1.")) {
			System.out.println("Detected Java version: " + System.getProperty("java.version"));
		} else {			
			System.out.println("Incorrect Java version: " + System.getProperty("java.version")
				+ ", should be at least " + MIN_VERSION +  ". Please upgrade your Java JDK!"
					);
			System.exit(1);
		}
		
		System.out.println("Starting ConnectPlaza Agent...");
	    // Create a new application context.  Since it is not populated with
	    // any bean definition, there is nothing in it yet.
	    GenericApplicationContext ctx = new GenericApplicationContext();
	    XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(ctx);

	    // Add beans to the context from XML resources in the classpath
	    xmlReader.loadBeanDefinitions(new ClassPathResource("/META-INF/config/myesb-connect-common.xml"));
	    // Definitions load in this order. Under Spring's default overriding, a later bean with the
	    // same id replaces an earlier one.
	    xmlReader.loadBeanDefinitions(new ClassPathResource("/META-INF/config/myesb-connect-adapter.xml"));
	    xmlReader.loadBeanDefinitions(new ClassPathResource("/META-INF/spring/resend-channel.xml"));
	    xmlReader.loadBeanDefinitions(new ClassPathResource("/META-INF/spring/inter-adapter-send-channel.xml"));
	    xmlReader.loadBeanDefinitions(new ClassPathResource("/META-INF/spring/common.xml"));
	    xmlReader.loadBeanDefinitions(new ClassPathResource("/META-INF/spring/applicationContext.xml"));
	    
	    // Resolved against the working directory. If it is missing or not a directory, only the
	    // classpath files are loaded.
	    File fileContexts = new File("context");
	    if (fileContexts.isDirectory()) {	
	    	// Not recursive, and only files ending in .xml are read. Because these load last, they
	    	// can override classpath beans with the same id.
	    	Collection<File> list = FileUtils.listFiles(fileContexts, new String[]{"xml"}, false);
	    
		    if (list != null && !list.isEmpty()){
			    for (File f : list) {	 	
			    	log.info("Loading custom beans from " + f.getName());	    	
			    	xmlReader.loadBeanDefinitions(new FileSystemResource(f));
			    }
		    }
	    }
	    
	    // Instantiates the singletons, so it must come after every definition has been loaded.
	    ctx.refresh();
	    
	    // Closes the context on JVM exit so bean destroy callbacks run.
	    ctx.registerShutdownHook();
	    
	}

}
