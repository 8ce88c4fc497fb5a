package com.torvolia.myesb.agent.mbean.interfaces;

import org.springframework.context.Lifecycle;

/**
 * Management view of adapter contexts. Config location, state and last error are looked up by
 * adapterName, but loggers, resources and license calls take no adapter name. No method declares a
 * checked exception, so failures must surface as unchecked exceptions or in returned text. The
 * parameterless start and stop come from Spring's Lifecycle, so they cannot select a single
 * adapter.
 */
public interface IAdapterContextMBean extends Lifecycle {

	/* JavaDoc
	 * 
	 * Adds a configuration location for the specified adapter context.
	 * 
	 * @param adapterName the name of the adapter context.
	 * @param location the configuration location to add.
	 * 
	 */
	void addConfigLocation(String adapterName, String location);

	/* JavaDoc
	 * 
	 * Removes the configuration location for the specified adapter context.
	 * 
	 * @param adapterName the name of the adapter context.
	 * @param location the configuration location to remove.
	 * 
	 */
	void deleteConfigLocation(String adapterName, String location);

	/* JavaDoc
	 * 
	 * @param adapterName a placeholder for the Agent but used for the integrations and MBeans configurations.
	 * 
	 * @return the location of the current configuration files.
	 */
	String[] getConfigLocations(String adapterName);

	/* JavaDoc
	 * 
	 * Sets the logging level for the specified loggerName.
	 * 
	 * @param loggerName is a placeholder to differentiate in multiple instance scenarios. By default this will be Application.
	 * 
	 * @param level the level that is to be set.
	 * 
	 */
	void setLogLevel(String loggerName, String level);

	/* JavaDoc
	 * 
	 * @param loggerName returns the logging level for the specified loggerName.
	 * 
	 * @return the current logging level.
	 * 
	 */
	String getLogLevel(String loggerName);

	/* JavaDoc
	 * 
	 * @return the currently running loggers.
	 * 
	 */
	String[] getCurrentLoggers();

	/* JavaDoc
	 * 
	 * Adds the resource to the classpath.
	 * 
	 * @param resource a Resource to be added to the classloader.
	 * 
	 */
	void addResource(String resource);

	/* JavaDoc
	 * 
	 * @param adapterName a placeholder for the Agent but used for the integrations and MBeans configurations.
	 * 
	 * @return the current status for the individual integrations application switch.
	 * 
	 */
	String getAdapterState(String adapterName);

	/* JavaDoc
	 * 
	 * @param adapterName a placeholder for the Agent but used for the integrations and MBeans configurations
	 * 
	 * @return a list of the last errors from each of the individual integrations
	 */
	String getLastError(String adapterName);

	/* JavaDoc
	 * 
	 * @return a String of license information
	 */
	String getLicenseInformation();

	/* JavaDoc
	 * 
	 *@param licenseData array of byte 
	 * 
	 */
	void updateLicense(byte[] licenseData);
}
