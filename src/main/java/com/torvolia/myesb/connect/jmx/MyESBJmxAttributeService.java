package com.torvolia.myesb.connect.jmx;

import com.torvolia.myesb.connect.service.AbstractMyESBService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Service wrapper around JMX feature<br/>
 * Used to retrieve one or more attribute values from one or more ObjectName's.<br/>
 * Following input format is used (mandatory format per line):<br/>
 * <p>
 *  <b><i>Objectname(or query) attribute</i></b>
 * </p>
 * 
 * 
 * Returns a List of string in a "Property" format (propertyname=propertyvalue)
 *  or :
 *  a newline (platform depending) separated string or xml document <results/> <result>...</result>  
 * 
 * <pre>
 *    &lt;bean id="jmxAttributeService" class="com.torvolia.myesb.connect.jmx.MyESBJmxAttributeService"  scope="prototype"&gt;
 *    		&lt;property name="batchedResult" value="true" /&gt;
 *    		&lt;property name="xmloutput" value="true" /&gt;
 *    &lt;/bean&gt;
 *    
 *       &lt;bean id="jmxAttributeValueService" class="com.torvolia.myesb.connect.jmx.MyESBJmxAttributeService"  scope="prototype"&gt;
 *    		&lt;property name="batchedResult" value="false" /&gt;
 *    		&lt;property name="xmloutput" value="false" /&gt;
 *    &lt;/bean&gt;
 *    
 * </pre>
 * Using this service in your flow:
 * 
 * <pre>
 *      &lt;int:service-activator id="TEST-JMX-PERFORMANCE-A1"
 *			channel="-" 
 *			expression="@jmxAttributeValueService?content=${PROJECT.TEST.JMX.PERFORMANCE}" 
 * </pre>
 */
public class MyESBJmxAttributeService extends AbstractMyESBService implements ApplicationContextAware {

	private static final Pattern ATTRIBUTE_START = Pattern.compile(" [^ ,=]+=");
	private String lineseparator = System.getProperty("line.separator");
	private MBeanServerConnection mbsc = null;	

	
	/** 
	 * True : The result will be returned as one string (delimited with a lineseparator, platform depending)<br>
	 * False (=default) : The result will be returned as a List of strings<br>
	 */
	private boolean batchedResult = false; 
	
	/** 
	 * True : The result will be returned as one string (xml document)<br>
	 * <pre>
	 * &lt;results&gt;&lt;result&gt;&lt;object domain=""&gt;...&lt;/object&gt;&lt;attribute name=""&gt;&lt;/attribute&gt;&lt;/result&gt;&lt;/results&gt;
	 * </pre>
	 * False (=default) : The result will be returned as a List of strings/Properties<br/>
	 * 
	 * <p>
	 * If xmloutput is true then the batchedResult option is not used.
	 * </p>
	 */
	private boolean xmloutput = false; 
	
	
	public MyESBJmxAttributeService() {
		super();
	}

	public MBeanServerConnection getMbsc() {
		return mbsc;
	}

	public void setMbsc(MBeanServerConnection mbsc) {
		if (mbsc != null) {
			this.mbsc = mbsc;
		} 
	}
	

	public boolean isBatchedResult() {
		return batchedResult;
	}

	public void setBatchedResult(boolean batchedResult) {
		this.batchedResult = batchedResult;
	}

	
	public boolean isXmloutput() {
		return xmloutput;
	}

	public void setXmloutput(boolean xmloutput) {
		this.xmloutput = xmloutput;
	}
	
	/**
	 * Returns null when content is neither a String nor a String[], or when no value was
	 * retrieved. A MalformedObjectNameException from a request line propagates to the caller.
	 */
	@Override
	public Object invoke(Object content) throws Exception {
		
		Object result = null;
		
		List<String> list = null;
		String[] requestNames = null;
		if (content instanceof String) {
			// Split on the platform line separator, used as a regex. Content with other line
			// endings stays a single request.
			requestNames = ((String)content).split(lineseparator);
		} else
			if (content instanceof String[]) {
				requestNames = (String[])content;
			}
		
		
		if (requestNames!=null && requestNames.length>0) {
			list = new ArrayList<String>();
			for (String request : requestNames) {
				// Empty lines and lines starting with # are skipped.
				if (!request.isEmpty()&& !request.startsWith("#")) {
					// Everything after the first space is the attribute name. A leading space (idx
					// 0) is rejected as invalid. Example: "java.lang:type=Memory HeapMemoryUsage".
					int idx=request.indexOf(' ');
					if(idx > 0){
						String objectName = request.substring(0,idx);
						String attributeName = request.substring(idx+1);
						MyESBJmxUtils.retrieveAttributeValues(mbsc, new ObjectName(objectName), attributeName, list);
					}
					else {
						log.error("Invalid request format : "+request);
					}
				}
			}
		}
		
		if (list != null && !list.isEmpty()) {
			// xmloutput takes precedence over batchedResult.
			if (xmloutput) {
				result = convertToXML(list);				
			} else
			if (batchedResult) {
				StringBuffer sb = new StringBuffer();
				// Every line ends with the separator, including the last one.
				for (String line : list) {
					sb.append(line).append(lineseparator);
				}
				result = sb.toString();
			} else {
				result = list;
			}
		}
		
		return result;
	}

	private Object convertToXML(List<String> list) {
		StringBuffer sb = new StringBuffer();
		sb.append("<results>");
		for (String line : list) {
			sb.append(convertLineToXML(line));
		}
		sb.append("</results>");
		return sb.toString();
	}
	
	/**
	 * Expects the "canonicalName attribute=value" form built by MyESBJmxUtils. The line is split
	 * at the first space followed by an attribute name (no space or comma) and '=', as the name
	 * may hold spaces (e.g. name=PS Scavenge), and then at the first '=', so the value keeps any
	 * further '=' characters. Lines that do not parse yield an empty string and are left out of
	 * the XML.
	 */
	private String convertLineToXML(String line) {
		StringBuffer sb = new StringBuffer();
		
		Matcher attribute = ATTRIBUTE_START.matcher(line);
		int idx = attribute.find() ? attribute.start() : -1;
		if(idx > 0){
			try {
				String objectName = line.substring(0,idx);
				
				String attributeNameValue = line.substring(idx+1);
				idx=attributeNameValue.indexOf('=');
				if(idx>0){
					ObjectName oName = new ObjectName(objectName);
					
					String attributeName = attributeNameValue.substring(0,idx);
					String attributeValue = attributeNameValue.substring(idx+1);
					sb.append("<result>");
					sb.append("<object domain=\"").append(escapeXml(oName.getDomain())).append("\">");
					if (! oName.getKeyPropertyList().isEmpty()) {
						sb.append("<properties>");
						Hashtable<String, String> table = oName.getKeyPropertyList();
						// Iteration follows Hashtable order, so the prop elements need not follow
						// the key order of the ObjectName.
						for (String key : table.keySet()) {
							String value = table.get(key);
							sb.append("<prop key=\"").append(escapeXml(key)).append("\">");
							sb.append(escapeXml(value));
							sb.append("</prop>");
						}
						sb.append("</properties>");
					}
					sb.append("</object>");
					sb.append("<attribute name=\"").append(escapeXml(attributeName)).append("\">");
					sb.append(escapeXml(attributeValue));
					sb.append("</attribute>");
					sb.append("</result>");
				}
			} catch (MalformedObjectNameException | NullPointerException e) {
				
			}

		}
		return sb.toString();
	}

	/**
	 * Escapes the XML special characters of a text or attribute value
	 */
	private String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// & is replaced first so the entities added by the later replacements are not escaped
		// again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	@Override
	public void setApplicationContext(ApplicationContext ctx)
			throws BeansException {
		// This runs after property injection, so the MBeanServerConnection from the context
		// replaces any mbsc set as a property. Spring throws if there is not exactly one bean of
		// that type.
		mbsc = ctx.getBean(MBeanServerConnection.class);
	}


}
