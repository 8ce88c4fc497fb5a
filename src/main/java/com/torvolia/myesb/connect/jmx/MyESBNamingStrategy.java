package com.torvolia.myesb.connect.jmx;

import com.torvolia.myesb.connect.component.AbstractInterceptorComponent;
import com.torvolia.myesb.connect.component.Adapter;
import com.torvolia.myesb.connect.component.BaseInterface;
import com.torvolia.myesb.connect.component.Channel;
import com.torvolia.myesb.connect.component.Consumer;
import com.torvolia.myesb.connect.component.Producer;
import com.torvolia.myesb.connect.component.Service;

import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.naming.MetadataNamingStrategy;

/**
 * MyESB JMX-Naming strategy.
 * Create a specific ObjectName based on the component type, name and channelname if present
 * 
 *
 */
public class MyESBNamingStrategy extends MetadataNamingStrategy {

	private static final String OBJECTNAME_TYPE = "Type";
	private static final String OBJECTNAME_COMPONENTTYPE = "ComponentType";
	private static final String OBJECTNAME_CHANNELNAME = "ChannelName";
	private static final String OBJECTNAME_ADAPTERNAME = "AdapterName";
	private static final String OBJECTNAME_COMPONENTNAME = "ComponentName";
	private static final String OBJECTNAME_COMPONENTINDEX = "ComponentIndex";
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Default MyESB Domain is "com.torvolia.myesb.connect.management".
	 */
	private String domain = "com.torvolia.myesb.connect.management";
	
	/**
	 * Flag to include the index (number) nr of a component separately in the ObjectName
	 */
	private boolean componentIndexAsAttribute = false;
	
	/**
	 * Flag to include the index (number) nr of a component in the componentname (for easy sorting purposes in the jmx console)
	 */
	private boolean componentIndexInName = false;
	
	/**
	 * Default constructor.
	 */
	public MyESBNamingStrategy() {
		super();
	}

	/**
	 * Returns the default domain for all created objectnames. Default is "com.torvolia.myesb.connect.management"
	 * @return domain
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * Sets the default domain for all created objectnames. Default is "com.torvolia.myesb.connect.management"
	 * @param domain
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * @return true when the component index is added as a separate ObjectName property
	 */
	public boolean isComponentIndexAsAttribute() {
		return componentIndexAsAttribute;
	}

	/**
	 * @param componentIndexAsAttribute true to add the component index as a separate ObjectName property
	 */
	public void setComponentIndexAsAttribute(boolean componentIndexAsAttribute) {
		this.componentIndexAsAttribute = componentIndexAsAttribute;
	}

	/**
	 * @return true when the component index is prefixed to the componentname
	 */
	public boolean isComponentIndexInName() {
		return componentIndexInName;
	}

	/**
	 * @param componentIndexInName true to prefix the component index to the componentname
	 */
	public void setComponentIndexInName(boolean componentIndexInName) {
		this.componentIndexInName = componentIndexInName;
	}

	/**
	 * Based on the managed bean and its interfaces
	 * determine the ObjectName; otherwise the metadata ObjectName is returned.
	 * 
	 */
	@Override
	public ObjectName getObjectName(Object managedBean, String beanKey) throws MalformedObjectNameException {

		logger.debug("getObjectName for {} beankey {}", managedBean.getClass().getSimpleName(), beanKey);

		// The metadata name is the fallback for beans that are not a BaseInterface. For
		// BaseInterface beans it is replaced entirely.
		ObjectName metadataObjectName = super.getObjectName(managedBean, beanKey);
		ObjectName objectName = null;

		String adapterName = metadataObjectName.getKeyProperty(OBJECTNAME_ADAPTERNAME);
		String channelName = metadataObjectName.getKeyProperty(OBJECTNAME_CHANNELNAME);
		String componentType = metadataObjectName.getKeyProperty(OBJECTNAME_COMPONENTTYPE);
		String componentName = metadataObjectName.getKeyProperty(OBJECTNAME_COMPONENTNAME);

		// Hashtable rejects null values. For these beans the adapter name, channel name, bean name
		// and component type must not be null, or put throws NullPointerException.
		Hashtable<String,String> properties = new Hashtable<String,String>(); 

		if (managedBean instanceof BaseInterface) {
			adapterName = ((BaseInterface)managedBean).getAdapterName();

			properties.put(OBJECTNAME_ADAPTERNAME,adapterName);

			// The types are checked in this order, so a bean implementing several of these
			// interfaces is named by the first match.
			if (managedBean instanceof Adapter) {

				properties.put(OBJECTNAME_TYPE,"Adapter");

			} else
				if (managedBean instanceof Channel) {

					channelName = ((BaseInterface)managedBean).getChannelName();
					properties.put(OBJECTNAME_CHANNELNAME,channelName);

					properties.put(OBJECTNAME_TYPE,"Channel");

				} else
					if (managedBean instanceof Consumer) {

						channelName = ((BaseInterface)managedBean).getChannelName();
						componentName = ((BaseInterface)managedBean).getBeanName();

						properties.put(OBJECTNAME_CHANNELNAME,channelName);
						properties.put(OBJECTNAME_COMPONENTTYPE,"Consumer");
						setComponentNameAndIndex(managedBean, properties, componentName);	

					} else
						if (managedBean instanceof Producer) {

							channelName = ((BaseInterface)managedBean).getChannelName();
							componentName = ((BaseInterface)managedBean).getBeanName();

							properties.put(OBJECTNAME_CHANNELNAME,channelName);
							properties.put(OBJECTNAME_COMPONENTTYPE,"Producer");
							setComponentNameAndIndex(managedBean, properties, componentName);

						} else
							if (managedBean instanceof Service) {

								channelName = ((BaseInterface)managedBean).getChannelName();
								componentName = ((BaseInterface)managedBean).getBeanName();

								properties.put(OBJECTNAME_CHANNELNAME,channelName);
								properties.put(OBJECTNAME_COMPONENTTYPE,"Service");
								setComponentNameAndIndex(managedBean, properties, componentName);

							}
							else
							{
								// Any other BaseInterface bean gets ComponentType Service, unless
								// it is an AbstractInterceptorComponent, which supplies its own
								// type.
								channelName = ((BaseInterface)managedBean).getChannelName();
								componentName = ((BaseInterface)managedBean).getBeanName();
								componentType = "Service";

								properties.put(OBJECTNAME_CHANNELNAME,channelName);
								if (managedBean instanceof AbstractInterceptorComponent) {
									componentType = ((AbstractInterceptorComponent)managedBean).getComponentType();
								}
								properties.put(OBJECTNAME_COMPONENTTYPE,componentType);
								setComponentNameAndIndex(managedBean, properties, componentName);
							}
		}

		// This is non-empty for every BaseInterface bean, because AdapterName is always put.
		if(!properties.isEmpty()){
			StringBuffer name = new StringBuffer(domain+":");

			// Properties are written in a fixed order (AdapterName, ChannelName, ComponentType,
			// ComponentIndex, ComponentName, Type), and empty ones are left out. Example:
			// com.torvolia.myesb.connect.management:AdapterName=a1,ChannelName=c1,ComponentType=Consumer,ComponentName=03-in.
			if (!isEmpty(properties.get(OBJECTNAME_ADAPTERNAME))) {
				name.append(OBJECTNAME_ADAPTERNAME).append("=").append(properties.get(OBJECTNAME_ADAPTERNAME));
			}

			if (!isEmpty(properties.get(OBJECTNAME_CHANNELNAME))) {
				name.append(",").append(OBJECTNAME_CHANNELNAME).append("=").append(properties.get(OBJECTNAME_CHANNELNAME));
			}			

			if (!isEmpty(properties.get(OBJECTNAME_COMPONENTTYPE))) {
				name.append(",").append(OBJECTNAME_COMPONENTTYPE).append("=").append(properties.get(OBJECTNAME_COMPONENTTYPE));
			}

			if (!isEmpty(properties.get(OBJECTNAME_COMPONENTINDEX))) {
				name.append(",").append(OBJECTNAME_COMPONENTINDEX).append("=").append(properties.get(OBJECTNAME_COMPONENTINDEX));
			}

			if (!isEmpty(properties.get(OBJECTNAME_COMPONENTNAME))) {
				name.append(",").append(OBJECTNAME_COMPONENTNAME).append("=").append(properties.get(OBJECTNAME_COMPONENTNAME));
			}

			if (!isEmpty(properties.get(OBJECTNAME_TYPE))) {
				name.append(",").append(OBJECTNAME_TYPE).append("=").append(properties.get(OBJECTNAME_TYPE));
			}

			// Throws MalformedObjectNameException when a value contains characters not allowed in
			// an unquoted ObjectName value, such as ',', '=', ':' or '"'.
			objectName = new ObjectName (name.toString());

		} else {
			objectName = metadataObjectName;
		}

		logger.debug("Returning objectname {}",objectName.getCanonicalName());
		return objectName;
	}


	/**
	 * Define Componentname and/or ComponentIndexNumber
	 */
	private void setComponentNameAndIndex(Object managedBean, Hashtable<String,String> properties,String componentName){

		if(componentIndexAsAttribute){
			// %02d pads to at least two digits: index 3 gives "03", while 123 stays "123". Both
			// flags may be set together.
			properties.put(OBJECTNAME_COMPONENTINDEX,String.format("%02d", ((BaseInterface)managedBean).getIndexNr()));
		}
		if(componentIndexInName){
			// Example: index 3 and bean name "in" give "03-in", so names sort by index in a JMX
			// console.
			componentName = String.format("%02d", ((BaseInterface)managedBean).getIndexNr())+"-"+componentName;
		}
		properties.put(OBJECTNAME_COMPONENTNAME,componentName);
	}

	/**
	 * Returns true when the parsed value is null or empty
	 */
	private boolean isEmpty(String str){
		return str==null || str.isEmpty(); 
	}

}
