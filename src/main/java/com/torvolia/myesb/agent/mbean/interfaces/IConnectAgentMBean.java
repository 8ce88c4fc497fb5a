package com.torvolia.myesb.agent.mbean.interfaces;

import org.springframework.context.Lifecycle;

/**
 * Agent-wide counterpart of the adapter context MBean: config locations, state and last error take
 * no adapter name here. No method declares a checked exception, and setLogLevel returns void, so a
 * rejected level cannot be reported back through a return value. Lifecycle supplies start, stop
 * and isRunning, which must behave the same as on the other MBeans that extend it.
 */
public interface IConnectAgentMBean extends Lifecycle {

	/**
	 * Adds a configuration location for the AgentMBeans.
	 * 
	 * @param location the location of configuration files to add to the agent.
	 * 
	 * @return void.
	 * 
	 */
	void addConfigLocation(String location);

	/**
	 * Deletes the configuration location for the AgentMBeans.
	 * 
	 * @param location the location of configuration files to remove from the agent.
	 * 
	 * @return void.
	 * 
	 */
	void deleteConfigLocation(String location);

	/**
	 * Gets the configuration location for the agent context.
	 * 
	 * @return a String array containing the location of the configuration files.
	 * 
	 */
	String[] getConfigLocations();

	/**
	 * Sets the log level for the specified logger.
	 * 
	 * @param loggerName is a placeholder to differentiate in multiple instance scenarios. By default this will be Application.
	 * @param Level the level that is to be set.
	 * 
	 */
	void setLogLevel(String loggerName, String Level);

	/**
	 * Gets the log level for the specified logger.
	 * 
	 * @param loggerName is a placeholder to differentiate in multiple instance scenarios. By default this will be Application.
	 * 
	 * @return a String containing the current logging level.
	 * 
	 */
	String getLogLevel(String loggerName);

	/**
	 * Gets a String array of category names that represents the currently running loggers for the running instance Agent in use integrations.
	 * 
	 * @return a String array of the category names.
	 * 
	 */
	String[] getCurrentLoggers();

	/**
	 * Adds the resource to the classpath.
	 * 
	 * @param resource a resource to be added to the classloader.
	 * 
	 */
	void addResource(String resource);

	/**
	 * Gets the agent context state.
	 * 
	 * 
	 * @return String representing the state of the agent.
	 * 
	 */
	String getAgentState();

	/**
	 * Gets the last error for the agent context.
	 * 
	 * @return a String containing the last error 
	 * 
	 */
	String getLastError();

	/**
	 * Gets the license information.
	 * 
	 * @return a license information.
	 * 
	 */
	String getLicenseInformation();

	/**
	 * Updates the license for the agent context.
	 * 
	 * @param licenseData the license data.
	 * 
	 */
	void updateLicense(byte[] licenseData);

}
