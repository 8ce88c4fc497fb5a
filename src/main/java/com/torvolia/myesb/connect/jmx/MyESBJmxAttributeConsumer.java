package com.torvolia.myesb.connect.jmx;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage example in spring context file : 
 * <p>
 * <pre>
 * &lt;bean id="jmxAttributeConsumer1" class="com.torvolia.myesb.connect.jmx.MyESBJmxAttributeConsumer" scope="prototype"&gt;
 * 	      &lt;property name="objectname" value="java.lang:type=Threading" /&gt;
 * 	      &lt;property name="attributename" value="ThreadCount" /&gt;
 * &lt;/bean&gt;
 * 
 * &lt;bean id="jmxAttributeConsumer2" class="com.torvolia.myesb.connect.jmx.MyESBJmxAttributeConsumer" scope="prototype"&gt;
 * 	      &lt;property name="objectname" value="java.lang:type=OperatingSystem" /&gt;
 * 	      &lt;property name="attributename" value="ProcessCpuLoad" /&gt;
 * &lt;/bean&gt;
 * &lt;bean id="jmxAttributeConsumer3" class="com.torvolia.myesb.connect.jmx.MyESBJmxAttributeConsumer" scope="prototype"&gt;
 * 	      &lt;property name="objectname" value="java.lang:type=OperatingSystem" /&gt;
 * 	      &lt;property name="attributename" value="SystemCpuLoad" /&gt;
 * &lt;/bean&gt;
 * 
 * &lt;bean id="jmxAttributeConsumer4" class="com.torvolia.myesb.connect.jmx.MyESBJmxAttributeConsumer" scope="prototype"&gt;
 * 	      &lt;property name="objectname" value="java.lang:type=Memory" /&gt;
 * 	      &lt;property name="attributename" value="HeapMemoryUsage" /&gt;
 * &lt;/bean&gt;
 * </pre>
 * </p>
 * <p>
 *  Each call to invoke() returns one "objectname attribute=value" entry; once all entries
 *  are returned a single null is returned before the values are retrieved again.
 * </p>
 *
 */
public class MyESBJmxAttributeConsumer  {

	private final Logger log = LoggerFactory.getLogger(MyESBJmxAttributeConsumer.class);
	
	private MBeanServerConnection mbsc = null;	

	private String attributename;	
	private ObjectName objectname;


	private List<String> list = new ArrayList<String>();
	private boolean fillList = true;

	public MyESBJmxAttributeConsumer() {}

	public MBeanServerConnection getMbsc() {
		return mbsc;
	}

	public void setMbsc(MBeanServerConnection mbsc) {
		// A null connection is ignored, and the connection already set is kept.
		if (mbsc != null) {
			this.mbsc = mbsc;
		} 
	}

	public String getAttributename() {
		return attributename;
	}

	public void setAttributename(String attributename) {
		this.attributename = attributename;
	}

	public String getObjectname() {
		return objectname!=null?objectname.getCanonicalName():"";
	}

	/**
	 * The name is parsed when the property is set, so an invalid name or pattern fails at
	 * configuration time.
	 */
	public void setObjectname(String objectname) throws MalformedObjectNameException, NullPointerException {
		this.objectname = new ObjectName(objectname);
	}

	/**
	 * Returns one cached entry per call. Example: a query matching two MBeans gives A, B, null,
	 * and then a fresh retrieval. While retrieval yields nothing, fillList stays true, so every
	 * call retries and returns null.
	 */
	public Object invoke() {
		String result = null;
		if (this.list.isEmpty()) {
			if (fillList) {
				MyESBJmxUtils.retrieveAttributeValues(mbsc, objectname, attributename, list);
				if (!list.isEmpty()) {
					fillList=false;
				}
			} else {
				// The list is empty after a full pass. Return null once and refetch on the next
				// call.
				fillList = true;
			}
		}
		if (!list.isEmpty()) {
			result = list.get(0);
			list.remove(0);
		}
		log.debug("Returned value {}",result);
		return result;
	}

}
