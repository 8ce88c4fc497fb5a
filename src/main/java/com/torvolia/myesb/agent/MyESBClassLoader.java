/*
 * A URLClassLoader over the given URLs and parent that logs its creation and each class it looks
 * up itself, with a shutdown that closes it.
 */
package com.torvolia.myesb.agent;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyESBClassLoader extends URLClassLoader {

	private Logger log = LoggerFactory.getLogger(MyESBClassLoader.class);
	
	public MyESBClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
		log.info("Instantiate MyESBClassLoader : {}",this.toString());
	}

	
	
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		log.debug("Find class : {}",name);
		return super.findClass(name);
		
	}

	/**
	 * Call this method when instance is unused anymore. It unlocks the file system.
	 */
	public void shutdown() {
		try {
			this.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	
}
