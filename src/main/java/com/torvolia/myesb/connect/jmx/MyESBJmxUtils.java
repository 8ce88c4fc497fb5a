package com.torvolia.myesb.connect.jmx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMX utilities
 *
 */
public class MyESBJmxUtils {

	private static final Logger log = LoggerFactory.getLogger(MyESBJmxUtils.class);

	/**
	 * Static method to query all objects that matches the pattern of an ObjectName. 
	 * @param mbsc : MBeanServer connection object
	 * @param objectnameTemplate : ObjectName (template)
	 * @param qexpr : Query expression
	 * @return Set of matching objectnames, or null when there is no mbean server or the query failed
	 */
	public static Set<ObjectName> queryObjectNames(MBeanServerConnection mbsc, ObjectName objectnameTemplate,QueryExp qexpr) {

		Set<ObjectName> set = null;
		log.debug("queryObjectNames for {}",objectnameTemplate.getCanonicalName());
		if (mbsc==null) {
			log.error("mbean server not found");
		} else {
			try {
				// A null query expression selects every MBean matching the name. A name that is
				// not a pattern gives a one-element set or an empty set.
				set = mbsc.queryNames(objectnameTemplate,qexpr);
			} catch (NullPointerException e) {
				log.error("queryObjectNames NullPointer Exception {}",e.getMessage());
			} catch (IOException e) {
				log.error("queryObjectNames IO Exception {}",e.getMessage());
			}
		}

		return set;
	}

	/**
	 * Return the value of a single attribute if it exists.
	 * @param mbsc : MBeanServer connection object
	 * @param oname : ObjectName
	 * @param attribute : Attribute name
	 * @return Object value when able to retrieve value of attribute otherwise "NaN"
	 */
	public static Object getAttributeValue(MBeanServerConnection mbsc, ObjectName oname, String attribute) {
		Object result = null;
		try {
			// Any failure becomes the string NaN, so the entry is still listed. null is returned
			// only when the attribute value itself is null.
			result = mbsc.getAttribute(oname, attribute);
		} catch(Exception e){
			log.warn("Error get MBean attribute {} Reason : {}",attribute,e.getMessage());
			result = "NaN";
		}
		return result;
	}
	
	/**
	 * Retrieves all present attribute values for specific (or queried) objectname and adds it to a list.
	 * @param mbsc : MBeanServer connection object
	 * @param oname : ObjectName (or query)
	 * @param attribute : Attribute name
	 * @param list : List to fill with attribute values
	 * @return The filled list of objectname/attribute value pairs
	 */
	public static List<String> retrieveAttributeValues(MBeanServerConnection mbsc, ObjectName oname, String attribute, List<String> list) {
		// A null list is replaced by a new one, so such callers must use the return value. A given
		// list is appended to, not cleared.
		if (list == null) {
			list = new ArrayList<String>();
		}
		log.info("Retrieve attribute values for attribute {}", attribute);
		Set<ObjectName> setObjectNames = queryObjectNames(mbsc, oname, null);
		if (setObjectNames!=null && !setObjectNames.isEmpty()) {
			log.debug("Found nr of objectnames {}",setObjectNames.size());
			for (ObjectName name : setObjectNames) {
				Object value = null;
				try {
					log.debug("get attribute value for {}",name.getCanonicalName());
					value = getAttributeValue(mbsc, name, attribute);
				} catch (Exception e) {
					log.error("Error get MBean attribute : {}", e.getMessage(), e);
				}
				// Null values are skipped. Entries look like "java.lang:type=Threading
				// ThreadCount=42".
				if (value != null) {
					String listValue = name.getCanonicalName() +" "+attribute+"="+value.toString();
					list.add(listValue);
					log.debug("Value added to list : {}",listValue);
				}
			}
		}
		return list;
	}
	
}
