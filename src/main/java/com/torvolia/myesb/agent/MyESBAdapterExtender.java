package com.torvolia.myesb.agent;

import com.torvolia.myesb.connect.utils.RegisteredFileDeleter;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Document;

public class MyESBAdapterExtender {

	private Logger log = LoggerFactory.getLogger(MyESBAdapterExtender.class);
	private ConnectAgentMultiChildMBean agent;
	private HashMap<String, URLConnection> map = new HashMap<String, URLConnection>();
	private String[] dontStartContexts;
	
	public MyESBAdapterExtender(){

	}
	
	public ConnectAgentMultiChildMBean getAgent() {
		return agent;
	}

	public void setAgent(ConnectAgentMultiChildMBean agent) {
		this.agent = agent;
	}

	public String[] getDontStartContexts() {
		return dontStartContexts;
	}

	/**
	 * Takes a comma-separated list of context names, and entries are not trimmed. A null or empty
	 * value leaves the previous array in place, and that array starts as null, so every context is
	 * allowed.
	 */
	public void setDontStartContexts(String dontStartContexts) {
		if (dontStartContexts != null && !dontStartContexts.isEmpty()){
			this.dontStartContexts =  dontStartContexts.split(",");
		}
	}


	public void scanAdapterDirectory(){
		File adapterDir = new File("adapters");
		String contextName;

		if (adapterDir.isDirectory()) {

			//get all jar files from adapters folder (except the ones which are deleted)
			File[] jarFiles = adapterDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					boolean result = false;
					// Names registered with RegisteredFileDeleter by uninstantiateBundle are
					// skipped, so a jar that could not be deleted is not loaded again.
					if (name.endsWith(".jar") && !RegisteredFileDeleter.fileDeleted(name)){
						result = true;
					}
					return result;
				}
			});

			for (File jarFile : jarFiles){
				try {
					log.debug("Found bundle {}",jarFile.getCanonicalPath());
					contextName = getContextNameFromAdapterFile(jarFile.getCanonicalPath());
					// The name is checked before instantiation, so an excluded bundle gets no
					// context at all.
					if (startAllowed(contextName)){
						contextName = instantiateBundle(jarFile);
						// only a context whose adapter does not say autostart="false"
						if (contextName != null && agent.getAdapterContexts().get(contextName).isAutostart()){ 
							agent.start(contextName);
						}
					}
				} catch (Exception e) {
					// A failing bundle is logged by file name, and the loop goes on with the next
					// jar.
					log.error("Unable to instantiate adapter bundle {} Reason : {}",jarFile.getName(),e.getMessage());
				}
			}
		}
}


	/**
	 * Compares case-insensitively against whole entries; with no list, every context may start.
	 */
	private boolean startAllowed(String contextName) {
		boolean result = true;
		if (dontStartContexts != null && dontStartContexts.length > 0){
			for (String c : dontStartContexts){
				if (c.equalsIgnoreCase(contextName)){
					log.warn("Adapter {} will not be started as configured in myesb-connect.properties",contextName);
					result = false;
					break;
				}
			}
		}
		return result;
	}


	/**
	 * Instantiate the bundle and returns the context name.
	 *
	 * @param bundleFile PROJECTNAME-VERSION.jar from folder "adapters"
	 * @return the context name
	 * @throws Exception the exception
	 */
	public String instantiateBundle(File bundleFile) throws Exception {

		String contextName;
		boolean autostart;
		AdapterContext child;
		Resource[] propertyResources;

		log.info("Instantiating bundle {}", bundleFile.getName());
		// Find the adapter configuration files inside the bundle jar
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();

		// Builds a URL such as jar:file:/opt/agent/adapters/orders-1.0.jar!/ so the resolver can
		// match patterns inside the archive.
		URL jarUrl = new URL("jar", "", -1, bundleFile.toURI().toString()
				+ "!/");

		Resource[] resources = resolver.getResources(jarUrl.toString()
				+ "META-INF/spring/*adapter.xml");
		if (resources.length > 0) {
			log.debug("Nr of found adapter files : {}", resources.length);
		} else {
			log.warn("No adapter file found!. Check META-INF/spring. Adapter file must end with adapter.xml!!!");
		}
		
		propertyResources = resolver.getResources(jarUrl.toString()
				+ "META-INF/conf/*.properties");
		
		contextName = getContextNameFromAdapterFile(bundleFile.getCanonicalPath());
			
		//Check if Context exists already, eventually stop it.
		child = agent.getAdapterContexts().get(contextName);
		// The same jar file name means the bundle is reloaded in place: the context is stopped and
		// kept, so its autostart flag is not evaluated again. A different jar with the same
		// context name, for example a newer version, first removes the old context and its jar,
		// and a fresh context is created below.
		if (child != null){				
			if (child.getBundleFileName().equals(bundleFile.getName())){
				log.info("Context {} already exists. Stop and reset.",contextName);
				child.stop();
				child.deleteConfigLocation(null);
			}else{
				uninstantiateBundle(child.getBundleFileName());
				child = null;
			}
		}

		if (child == null){
		
			agent.addAdapterContext(contextName);
			child = agent.getAdapterContexts().get(contextName);
			
			//set additional information to the context (autostart, bundle)
			child.setBundleFile(bundleFile.getName());
			child.setAdapterBundle(bundleFile);
			//evaluate autostartproperty in adapter config (none found: warned above, autostart stays true)
			autostart = resources.length == 0 || evaluateContextAutostart(resources[0], propertyResources);
			child.setAutostart(autostart);
			log.info("Create new context {} Autostart = {}",contextName,child.isAutostart());
		}
		
		
		//Register the Spring config files of the bundle with the context.
		for (Resource resource : resources) {
			// Every matched adapter file becomes a config location. The context is not started
			// here; scanAdapterDirectory decides that.
			agent.addConfigLocation(contextName, resource.getURI().toASCIIString());
		}

		return contextName;
	}
	
	
	public void uninstantiateBundle(String bundleName) throws Exception {


		String contextName = getContextNameFromAdapterFile(bundleName);

		agent.removeAdapterContext(contextName);

		
		try{
			Thread.sleep(1000);
		}catch (Exception noexception){
			
		}

		
		String adapterFileName = "adapters/"+bundleName;
		File file = new File(adapterFileName);
		int retries = 0;
		log.info("Deleting bundle {}",adapterFileName);

		// Up to six delete attempts are made, with 200 ms pauses between them. After the sixth
		// failure the file name is registered with RegisteredFileDeleter, which also keeps
		// scanAdapterDirectory from loading that jar.
		while (!file.delete()){
		    if (retries < 5){
		    	retries++;
		    	log.info("Deleting bundle {} failed. Retry in 200 ms",adapterFileName);
		    	try{
		    		Thread.sleep(200);
		    	}catch (Exception noexception){
			
		    	}
		    }else{
		    	// give up and delete the file later
		    	RegisteredFileDeleter.registerFileToDelete(file.getName());
		    	break;
		    }
		}
	}
	
	
	private String getContextNameFromAdapterFile(String adapterFileName){
		String result = "";
		File file = new File(adapterFileName);
		String strippedName = file.getName();
		// Splits at the version part and keeps what comes before it: "orders-adapter-1.2.3.jar"
		// splits at "-1.2." and gives "orders-adapter". With no version, as in "orders.jar", the
		// ".jar" suffix is cut off instead and gives "orders".
		String[] strs = strippedName.split("[.-][0-9]+\\.[0-9]+[.-]");
		if (strs[0].endsWith(".jar")) {
			result = strs[0].substring(0, strs[0].lastIndexOf(".jar"));
		} else {
			result = strs[0];
		}
		
		return result;
	}
	
	

	/**
	 * Returns false only when the adapter element's autostart attribute, after placeholder
	 * resolution, equals "false" ignoring case. A missing attribute, an unresolved placeholder, or
	 * any parse or read error leaves it true.
	 */
	private boolean evaluateContextAutostart(Resource resource, Resource[] propertyResources) {
		boolean autostart = true;
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(resource.getInputStream());

			// Read the autostart attribute of the adapter
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();
			String strAutostart = xPath.compile("//adapter/@autostart").evaluate(doc);
			
			if (strAutostart != null){
				if (strAutostart.startsWith("${")){
					// For "${adapter.autostart}" this takes "adapter.autostart" and uses the value
					// from the first bundle properties file that defines it. If none does, the
					// placeholder text stays and autostart remains true.
					String propertyName = strAutostart.substring(2, strAutostart.length()-1);
					if (propertyResources != null && propertyResources.length>0){
						for (Resource r  : propertyResources){
							Properties props = new Properties();
							props.load(r.getInputStream());
							if (props.containsKey(propertyName)){
								strAutostart = (String)props.get(propertyName);
								break;
							}
						}
					}
				}
				if (strAutostart != null && strAutostart.equalsIgnoreCase("false")){
					autostart = false;
				}
			}
		}catch (Exception xpathe){
			
		}
		return autostart;
	}


}
