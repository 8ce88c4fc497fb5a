package com.torvolia.myesb.connect.jndi;

import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;

import org.springframework.jndi.JndiObjectFactoryBean;

/**
 * Lookup that never gives up on a failed JNDI lookup. It tries again every five seconds until an
 * object comes back or the thread is interrupted. A null or empty name returns null without any
 * lookup.
 */
public class ReconnectableJndiObjectFactory  extends JndiObjectFactoryBean {
	
	@Override
	public <T> T lookup(String jndiName, Class<T> requiredType) throws NamingException {
		Object object = null;
		int count = 1;
		if(jndiName != null && jndiName.length() > 0) {
			while(object == null) {
				logger.info("Attempting to retrieve jndi object with name: " + jndiName);
				try {
					object = super.lookup(jndiName, requiredType);
				} catch(NamingException ex) {
					// Each failure logs the JNDI environment, so the settings behind the failed
					// attempt can be seen; the credentials are masked.
					Properties props = getJndiTemplate().getEnvironment();
					Set<Object> keys = props.keySet();
					logger.info("JNDI environment :");
					for(Object key : keys) {
						logger.info("Property " + key + " Value "
								+ (Context.SECURITY_CREDENTIALS.equals(key) ? "********" : props.getProperty((String)key)));
					}
					logger.error("Unable to retrieve jndi object: " + ex.getMessage());
					logger.info("Attempting retry: " + count++);
					try {
						Thread.sleep(5000);
					} catch(InterruptedException e) {
						// An interrupted thread (e.g. at shutdown) stops retrying with the lookup's error.
						Thread.currentThread().interrupt();
						throw ex;
					}
				}
			}
		}
		return (T)object;
	}
}
