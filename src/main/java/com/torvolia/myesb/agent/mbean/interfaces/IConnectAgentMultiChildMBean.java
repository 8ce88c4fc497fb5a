package com.torvolia.myesb.agent.mbean.interfaces;

import java.util.List;
import java.util.Properties;

import org.springframework.context.Lifecycle;

public interface IConnectAgentMultiChildMBean extends Lifecycle {

	/**
	 * Adds the specified agent context.
	 * 
	 * @param contextName a name of the child agent context to add.
	 * 
	 * @return void.
	 * 
	 */
	void addAdapterContext(String contextName) throws Exception;

	/**
	 * Removes the specified agent context.
	 * 
	 * @param contextName a name of the child agent context to remove.
	 * 
	 * @return void.
	 * 
	 */
	void removeAdapterContext(String contextName) throws Exception;

	/**
	 * Gets the agent context names.
	 * 
	 * @return a String array of the agent context names.
	 * 
	 */
	String[] getAdapterContextNames() throws Exception;

	/**
	 * Adds a configuration location for the specified agent context.
	 * 
	 * @param adapterName a name of the agent context.
	 * 
	 */
	String addConfigLocation(String adapterName) throws Exception;

	/**
	 * Adds the specified configuration location to the XML file.
	 * 
	 * @param adapterName a name of the agent context.
	 * @param location a configuration file to add to the agent context.
	 * 
	 * @return void.
	 * 
	 */
	void addConfigLocation(String adapterName, String location) throws Exception;

	/**
	 * Deletes the specified configuration location to the XML file.
	 * 
	 * @param adapterName a name of the agent context.
	 * @param location a configuration file to delete from the agent context.
	 * 
	 * @return void.
	 * 
	 */
	void deleteConfigLocation(String adapterName, String location) throws Exception;

	/**
	 * Gets the configuration location for the specified agent context.
	 * 
	 * @param adapterName a name of the agent context.
	 * 
	 * @return a String array containing the location of the configuration files.
	 * 
	 */
	String[] getConfigLocations(String adapterName) throws Exception;

	/**
	 * Gets the agent context state for the specified agent context.
	 * 
	 * @param adapterName a name of the agent context.
	 * 
	 * @return a String describing the state of the agent context.
	 * 
	 */
	String getAdapterContextState(String adapterName) throws Exception;

	/**
	 * Gets the last error for the specified agent context.
	 * 
	 * @param adapterName a name of the agent context.
	 * 
	 * @return a String containing the last error 
	 * 
	 */
	String getLastError(String adapterName);

	/**
	 * Gets a List<String> of filenames for all property files in the bundle.
	 * 
	 * @param bundleName a name of the bundle containing properties.
	 * 
	 * @return a List<String> containing filenames.
	 * 
	 */
	List<String> getBundlePropertyFilenames(String bundleName);

	/**
	 * Gets the properties for the specified bundle.
	 * 
	 * @param bundleName a name of the bundle.
	 * 
	 * @return properties for the specified bundle.
	 * 
	 */
	Properties getBundleProperties(String bundleName);

	/**
	 * Gets the properties for the specified bundle and property name.
	 * The property name is only specified if more than one property file exists 
	 * in the bundle to disambiguate otherwise pass null or empty string.
	 * 
	 * @param bundleName a name of the bundle.
	 * @param propertyName a property file name in the case of multiple properties file in the bundle.
	 * 
	 * @return properties for the specified bundle and properties name.
	 * 
	 */
	Properties getBundleProperties(String bundleName, String propertyName);

	/**
	 * Sets the properties for the specified bundle and property name.
	 * The property name is only specified if more than one property file exists 
	 * in the bundle to disambiguate otherwise pass null.
	 * 
	 * @param bundleName a name of the bundle to update.
	 * @param propertyName a property file name in the case of multiple properties file in the bundle.
	 * @param properties the properties data.
	 * 
	 * @return void.
	 * 
	 */
	void setBundleProperties(String bundleName, String propertyName, Properties properties);
	
	/**
	 * Gets the file location for the specified bundle.
	 * 
	 * @param bundleName a name of the bundle to get the file location for.
	 * 
	 * @return location of the bundle.
	 * 
	 */
	String getBundleLocation(String bundleName);

	/**
	 * Gets the date & time for the specified bundle.
	 * 
	 * @param bundleName a name of the bundle to get the date / time for.
	 * 
	 * @return date and time of the bundle.
	 * 
	 */
	String getBundleDateTime(String bundleName);	

	/**
	 * Gets the file size for the specified bundle.
	 * 
	 * @param bundleName a name of the bundle to get the file size for.
	 * 
	 * @return size in bytes of the bundle.
	 * 
	 */
	String getBundleSize(String bundleName);	

	/**
	 * Sets the log level for the specified Agent context.
	 * 
	 * @param loggerName is a placeholder to differentiate in multiple instance scenarios. By default this will be Application.
	 * @param Level the level that is to be set.
	 * 
	 * @return String The current logging level or Error message if failed.
	 * 
	 */
	String setLogLevel(String loggerName, String Level);

	/**
	 * Gets the log level for the specified Agent context.
	 * 
	 * @param loggerName is a placeholder to differentiate in multiple instance scenarios. By default this will be Application.
	 * 
	 * @return a String containing the log level.
	 * 
	 */
	String getLogLevel(String loggerName);

	/**
	 * Sets the log level for the specified Agent context.
	 * 
	 * @param adapterName a name of the agent context.
	 * @param loggerName is a placeholder to differentiate in multiple instance scenarios. By default this will be Application.
	 * @param Level the level that is to be set.
	 * 
	 * @return String The logging level or Error message if failed.
	 * 
	 */
	String setLogLevel(String adapterName, String loggerName, String Level);

	/**
	 * Gets the log level for the specified Agent context.
	 * 
	 * @param adapterName a name of the agent context.
	 * @param loggerName is a placeholder to differentiate in multiple instance scenarios. By default this will be Application.
	 * 
	 * @return a String containing the log level.
	 * 
	 */
	String getLogLevel(String adapterName, String loggerName);

	/**
	 * Sets the log level for the Connect AgentMBean.
	 * 
	 * @param adapterName a name of the agent context.
	 * @param Level the level that is to be set.
	 * 
	 * @return String The log level or Error message if failed.
	 * 
	 */
	String setConnectLogLevel(String adapterName, String Level);

	/**
	 * Gets the log level for the Connect AgentMBean.
	 * 
	 * @param adapterName a name of the agent context.
	 * 
	 * @return a String containing the log level.
	 * 
	 */
	String getConnectLogLevel(String adapterName);

	/**
	 * Gets a String array of the currently running loggers for the Agent context.
	 * 
	 * @return a String array of the loggers.
	 * 
	 */
	String[] getCurrentLoggers();

	/**
	 * Gets a String array of the archived log file names.
	 * 
	 * @return a String array of the log file names.
	 * 
	 */
	String[] getLogFileNames();

	/**
	 * Gets the content of the specified log file.
	 * 
	 * @param filename the name of the log file to get.
	 * 
	 * @return the log file as a byte array.
	 * 
	 */
	byte[] getLogFile(String filename);

	/**
	 * Gets the specified number of bytes from the end of the agent log file.
	 * 
	 * @param bytes number of bytes to return.
	 * 
	 * @return the last bytes of the log file.
	 * 
	 */
	String getLogTail(int bytes);

	/**
	 * Gets the specified number of bytes from the end of the log file of the specified agent context.
	 * 
	 * @param adapterName a name of the agent context.
	 * @param bytes number of bytes to return.
	 * 
	 * @return the last bytes of the log file.
	 * 
	 */
	String getLogTail(String adapterName, int bytes);

	/**
	 * Adds the resource to the classpath.
	 * 
	 * @param resource a resource to be added to the classloader.
	 * 
	 * @return void.
	 * 
	 */
	void addResource(String resource);

	/**
	 *  Gets the Agent state.
	 * 
	 * @return state of all the adapters and there name, state, configuration files, classpath jars, property files.
	 * 
	 */
	String getAgentState();

	/**
	 * Gets the last error for the Agent.
	 * 
	 * @return a String containing the last error.
	 * 
	 */
	String getLastError() throws Exception;

	/**
	 * Gets the license key. The license key contains expiry dates etc required 
	 * to calculate license status.
	 * 
	 * @return a String containing the Agent license key.
	 * 
	 */
	String getLicenseKey();

	/**
	 * Gets the license information. This provides a human readable form of 
	 * license status, expiry date, features enabled etc.
	 * 
	 * @return a String containing the Agent license information.
	 * 
	 */
	String getLicenseInformation();

	/**
	 * Updates the license with a new license in the form of a byte array of the
	 * ASCII encoded license key file.
	 * 
	 * @param licenseData a byte array license data.
	 * 
	 * @return void.
	 * 
	 */
	void updateLicense(byte[] licenseData);

	/**
	 * Uploads an agent context as a byte array.
	 * 
	 * @param adapterName the name of the agent context to upload.
	 * @param adaptersData contains the agent context encoded in a byte array.
	 * 
	 * @return void.
	 * 
	 */
	void uploadAdapter(String adapterName, byte[] adaptersData) throws Exception;

	/**
	 * Adds an OSGi bundle, configuration files etc to the adapters context
	 * directory and starts it.
	 * 
	 * @param jarSpec the name of the bundle jar to install.
	 * @param fileData the bundle encoded as a byte array.
	 * 
	 * @return String the name, location, size, date & time of the added bundle or error message.
	 * 
	 */
	String installAdapterBundle(String jarSpec, byte[] fileData) throws Exception;

	/**
	 * Removes the bundle with name bundleName, configuration files etc.
	 * 
	 * @param bundleName the name of the bundle jar to uninstall.
	 * 
	 * @return void.
	 * 
	 */
	void uninstallAdapterBundle(String bundleName) throws Exception;

	/**
	 * Gets the installed adapter bundle names.
	 * 
	 * @return String array bundle names.
	 * 
	 */
	String[] getInstalledBundles();

	/**
	 * Starts the specified agent context.
	 * 
	 * @param adapterName the name of the agent context to start.
	 * 
	 * @return void.
	 * 
	 */
	void start(String adapterName) throws Exception;

	/**
	 * Stops the specified agent context.
	 * 
	 * @param adapterName the name of the agent context to stop.
	 * 
	 * @return void.
	 * 
	 */
	void stop(String adapterName) throws Exception;

	/**
	 * Gets the Connect version information as a string.
	 * 
	 * @return version information for the agent including a human readable 
	 * build date.
	 * 
	 */
	String getVersion();
	
	/**
	 * Gets the Connect service/version number as a string.
	 * 
	 * @return version number.
	 * 
	 */
	String getVersionNumber() throws Exception;

}
