package com.torvolia.myesb.agent;

import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.naming.MetadataNamingStrategy;

/**
 * The Class AdapterContextNamingStrategy.
 * Registers beans under the configured domain (default com.torvolia.myesb.connect.management);
 * adapter contexts additionally get their bean key as "name" property.
 */
public class AdapterContextNamingStrategy extends  MetadataNamingStrategy{

	private final static String OBJECTNAME_TYPE = "type";
	private final static String OBJECTNAME_COMPONENTTYPE = "componentType";
	private final static String OBJECTNAME_CHANNELNAME = "channelName";
	private final static String OBJECTNAME_ADAPTERNAME = "adapterName";
	private final static String OBJECTNAME_BEAN = "bean";
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	private String domain = "com.torvolia.myesb.connect.management";
	
	/**
	 * Gets the domain.
	 *
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * Sets the domain.
	 *
	 * @param domain the new domain
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public ObjectName getObjectName(Object managedBean, String beanKey)
			throws MalformedObjectNameException {
		// Key properties come from the metadata-based name. Only its domain is swapped for the
		// configured one.
		ObjectName metadataObjectName = super.getObjectName(managedBean, beanKey);
		
		@SuppressWarnings("unchecked")
		Hashtable<String, String> properties = metadataObjectName.getKeyPropertyList();
		// Adapter contexts get their bean key as "name". This replaces any name key the metadata
		// gave, so each context is registered under its own key.
		if (managedBean instanceof AdapterContext) {
			properties.put("name", beanKey);
		}
		// Throws MalformedObjectNameException if the domain or a property value is not valid in an
		// ObjectName.
		ObjectName objectName = ObjectName.getInstance(domain, properties);
		logger.debug("Returning objectname {}",objectName.getCanonicalName());
		return objectName;
	}
	
}
