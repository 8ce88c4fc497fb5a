/*
 * Serves agent operations by forwarding them to a connect-agent MBean and a JMX server connection,
 * both looked up from the Spring context in setApplicationContext, which must run before any other
 * method because they start out unset. Bundle installation decodes a Base64 payload, installs it,
 * and if the new context is offline starts it and polls a shared AtomicBoolean that
 * StartNotificationHandler sets when a state notification arrives. Certificate methods read or
 * change the trust store or key store through CertificateUtils and return either the refreshed
 * list or an error string. Log and version methods mostly pass through to the MBean and add a text
 * prefix or a fallback.
 */
package com.torvolia.myesb.web.deploy.controller;

import com.torvolia.myesb.agent.mbean.interfaces.IConnectAgentMultiChildMBean;
import com.torvolia.myesb.certificate.pojo.KeyStoreModel;
import com.torvolia.myesb.certificate.pojo.KeyStoreModelList;
import com.torvolia.myesb.certificates.CertificateUtils;
import com.torvolia.myesb.connect.controller.AbstractController;
import com.torvolia.myesb.deployment.pojo.BundleDescriptor;
import com.torvolia.myesb.deployment.pojo.BundleDescriptorList;
import com.torvolia.myesb.deployment.support.BundleSupport;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.commons.net.util.Base64;
import org.mvel2.sh.CommandException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Controller for MyESB Agent.
 */

public class MyESBAgentController extends AbstractController implements ApplicationContextAware {

	private final Logger log = LoggerFactory.getLogger(MyESBAgentController.class);

	private ApplicationContext ctx;
	/**
	 * Used only in installStartBundle, to attach and detach the start listener for one context.
	 */
	private MBeanServerConnection mbsc = null;
	private IConnectAgentMultiChildMBean connectAgentMBean;
	/**
	 * Prefix of the ObjectName that the start listener is registered on.
	 */
	private String domain = "com.torvolia.myesb.connect.management";
	/**
	 * Milliseconds installStartBundle waits for the start notification of the context.
	 */
	private long startTimeout = 120000;
	
	/**
	 * Relative paths, so both stores resolve against the process working directory; the location
	 * and password pairs are passed to CertificateUtils on every certificate call.
	 */
	private String trustStoreLoc = "./context/myesb_truststore.jks";
	private String keyStoreLoc = "./context/myesb_keystore.jks";
	private String trustStorePw = "CHANGE_ME";
	private String keyStorePw = "CHANGE_ME";
	
	public String getTrustStoreLoc() {
		return trustStoreLoc;
	}

	public void setTrustStoreLoc(String trustStoreLoc) {
		this.trustStoreLoc = trustStoreLoc;
	}

	public String getKeyStoreLoc() {
		return keyStoreLoc;
	}

	public void setKeyStoreLoc(String keyStoreLoc) {
		this.keyStoreLoc = keyStoreLoc;
	}

	public String getTrustStorePw() {
		return trustStorePw;
	}

	public void setTrustStorePw(String trustStorePw) {
		this.trustStorePw = trustStorePw;
	}

	public String getKeyStorePw() {
		return keyStorePw;
	}

	public void setKeyStorePw(String keyStorePw) {
		this.keyStorePw = keyStorePw;
	}

	public String getLicense() {
		String result = "false";
		log.info("Get License");
		// The MBean's answer is returned as is, including null, so the "false" default is never
		// returned.
		result = connectAgentMBean.getLicenseInformation();

		return result;

	}

	public String getLicenseKey() {
		String result = "not found";
		log.info("Get LicenseKey");
		// The raw key is never returned; callers only get "KEY:" plus the hash, or "not found"
		// when the key is null or empty or SHA-1 is unavailable.
		String key = connectAgentMBean.getLicenseKey();
		if ((key != null) && (!key.isEmpty())) {
			try {
				result = "KEY:" + toBase64SHA1(key);
			} catch (NoSuchAlgorithmException e) {
				log.error("Unable to hash licensekey {}", e.getMessage());
			}
		}
		return result;
	}

	public String getVersionXML() {
		String result = "not found";
		log.info("Get Version");
		// Uses getVersion, while getVersion() below uses getVersionNumber and catches its
		// failures; this one lets MBean exceptions propagate.
		String version = connectAgentMBean.getVersion();
		if ((version != null) && (!version.isEmpty())) {
			result = "Version:" + version;
		}
		return result;
	}

	public String getVersion() {
		String result = "not found";
		log.info("Get Version");
		String version = null;
		try {
			version = connectAgentMBean.getVersionNumber();
		} catch (Exception e) {
			log.error("Unable to find version number {}", e.getMessage());
			e.printStackTrace();
		}
		if ((version != null) && (!version.isEmpty())) {
			result = "Version:" + version;
		}
		return result;
	}

	/**
	 * Hashes the input with SHA-1, renders the digest as uppercase hex and
	 * returns that hex text Base64 encoded.
	 */
	private String toBase64SHA1(String convertme) throws NoSuchAlgorithmException {
		String result = "";

		MessageDigest md = null;
		md = MessageDigest.getInstance("SHA-1");
		// getBytes() uses the platform default charset, so the digest of non-ASCII input depends
		// on it.
		md.update(convertme.getBytes());
		byte[] messageDigest = md.digest();
		StringBuffer hexString = new StringBuffer();
		// SHA-1 yields 20 bytes, so the hex string is 40 characters before encoding; masking with
		// 0xFF turns byte -1 into "FF" instead of a sign-extended "FFFFFFFF".
		for (int i = 0; i < messageDigest.length; i++)
			hexString.append(String.format("%02X", 0xFF & messageDigest[i]));

		result = Base64.encodeBase64String(hexString.toString().getBytes());

		return result;
	}

	public BundleDescriptorList getInstalledBundles() throws CommandException {

		log.info("Get Installed Bundles BundleDescriptors");
		// now recover the statuses from the MyESBContext and fill them in
		// the bundleDescriptors.

		String[] results = connectAgentMBean.getInstalledBundles();

		BundleDescriptorList list = new BundleDescriptorList();

		// Name and version are parsed from each filename, and every per-bundle lookup below is
		// keyed by that parsed name, not by the filename.
		for (String s : results) {
			BundleDescriptor bd = new BundleDescriptor();
			bd.setFilename(s);
			bd.setName(BundleSupport.getNameFromAdapterFileName(s));
			bd.setVersion(BundleSupport.getVersionFromAdapterFileName(s));

			// fetch file specific info
			try {
				// If any lookup throws, the fields after it stay unset, but the descriptor is
				// still added with the error text, so the list always has one entry per installed
				// file.
				bd.setLastError(connectAgentMBean.getLastError(bd.getName()));
				bd.setLocation(connectAgentMBean.getBundleLocation(bd.getName()));
				bd.setFileDateTime(connectAgentMBean.getBundleDateTime(bd.getName()));
				bd.setFileSize(connectAgentMBean.getBundleSize(bd.getName()));
				bd.setStatus(connectAgentMBean.getAdapterContextState(bd.getName()));
			} catch (Exception e) {
				log.error("Exception while getting info from adaptercontext. Most reasonable error : adapterbundle still exist, context removed. (happens if windhoos cannot delete file)", e);
				bd.setLastError("Error delete adapterbundle " + s);
			}

			list.add(bd);
		}

		return list;
	}

	public Properties getBundleProperties(String bundleName) throws CommandException {
		log.info("Getting Properties for adapter {}", bundleName);
		// Returns the MBean's Properties object directly, without copying it.
		return connectAgentMBean.getBundleProperties(bundleName);
	}

	public String[] installStartBundle(String name, String bundle) throws CommandException {
		List<String> resultList = new ArrayList<String>();
		// install
		byte[] bundleData = Base64.decodeBase64(bundle);
		try {
			// The returned array holds the context name first, then a state line and the start
			// outcome; if the context is not OFFLINE, only the name is returned. Any failure,
			// including a null state, adds "Error occured." and the exception message instead.
			String contextName = connectAgentMBean.installAdapterBundle(name, bundleData);
			resultList.add(contextName);
			String state = connectAgentMBean.getAdapterContextState(contextName);
			if (state.equals("OFFLINE")) {
				// start and wait for a state notification

				AtomicBoolean notificationReceived = new AtomicBoolean(false);
				NotificationListener listener = new StartNotificationHandler();
				// The name is "<domain>:name=<context>", e.g.
				// "com.torvolia.myesb.connect.management:name=orders". A context name that is not a
				// valid ObjectName value throws here and is caught below.
				ObjectName objectName = new ObjectName(domain + ":name=" + contextName);
				// The AtomicBoolean is passed as handback, so the handler sets only this call's
				// flag; registering before start means a notification sent during start is not
				// missed.
				mbsc.addNotificationListener(objectName, listener, null, notificationReceived);
				try {
					connectAgentMBean.start(contextName);
					// Polls every 50 ms until the handler has set the flag, for at most startTimeout
					// ms, so a start that is never reported does not hold the request for good.
					long waitUntil = System.currentTimeMillis() + startTimeout;
					// With the 120000 ms default and 50 ms sleeps, this makes at most about 2400
					// checks; on timeout the loop just ends with no error.
					while (!notificationReceived.get() && System.currentTimeMillis() < waitUntil) {
						Thread.sleep(50);
					}
					Thread.sleep(50);
					// The state is read whether the notification arrived or the wait timed out, so
					// a timed-out start that is still OFFLINE is reported as not started, with the
					// agent's last error.
					state = connectAgentMBean.getAdapterContextState(contextName);
					resultList.add("State " + state);
					if (state.equals("ONLINE")) {
						resultList.add("Configurations successfully started");
					} else {
						resultList.add("Configurations not started.");
						resultList.add("Error : " + connectAgentMBean.getLastError(contextName));
					}
				} finally {
					// Detaches the listener so it no longer receives events for this context, also
					// when the start or a lookup fails.
					mbsc.removeNotificationListener(objectName, listener);
				}
			}

		} catch (Exception e) {
			resultList.add("Error occured.");
			resultList.add(e.getMessage());

		}
		return resultList.toArray(new String[0]);
	}
	

	public String[] uninstallBundle(String bundleName) throws CommandException {
		List<String> resultList = new ArrayList<String>();
		try {
			// The outcome is reported only in the returned messages, never as an exception:
			// success gives one line, failure gives "Error occured." and the message.
			connectAgentMBean.uninstallAdapterBundle(bundleName);
			resultList.add("Bundle " + bundleName + " succesfully uninstalled");
		} catch (Exception e) {
			resultList.add("Error occured.");
			resultList.add(e.getMessage());
	
		}
		return resultList.toArray(new String[0]);
	}
	
	public Object getAllTrustedCertificates() {
		KeyStoreModelList list = new KeyStoreModelList();
		
		try {
			// On any store error the list built so far, possibly empty, is returned and the error
			// is only logged.
			for(KeyStoreModel model : CertificateUtils.getTrustedCertificates(trustStoreLoc, trustStorePw)){
				list.add(model);
			}
		} catch (KeyStoreException | NoSuchAlgorithmException
				| CertificateException | IOException e) {
			log.error("Error retrieving trusted certificates", e);
		}
		
		return list;
	}
	
	public Object getAllKeyCertificates() {
		KeyStoreModelList list = new KeyStoreModelList();
		
		try {
			// Reads the key store through the same getTrustedCertificates call, using the key
			// store path and password.
			for(KeyStoreModel model : CertificateUtils.getTrustedCertificates(keyStoreLoc, keyStorePw)){
				list.add(model);
			}
		} catch (KeyStoreException | NoSuchAlgorithmException
				| CertificateException | IOException e) {
			log.error("Error retrieving key certificates", e);
		}
		
		return list;
	}
	
	/**
	 * Returns Object because the result is either the refreshed certificate list or an error
	 * String, so callers must check which they got.
	 */
	public Object addTrustedCertificate(String alias, String base64) {
		try {
			CertificateUtils.addCertificate(trustStoreLoc, trustStorePw, alias, base64);
		} catch (KeyStoreException | NoSuchAlgorithmException
				| CertificateException | IOException e) {
			log.error("Error adding trusted certificate", e);
			return "Error adding trusted certificate. Reason: " + e.getMessage();
		}
		
		return getAllTrustedCertificates();
	}
	
	/**
	 * Same result contract as addTrustedCertificate, applied to the key store.
	 */
	public Object addKeyCertificate(String alias, String base64) {
		try {
			CertificateUtils.addCertificate(keyStoreLoc, keyStorePw, alias, base64);
		} catch (KeyStoreException | NoSuchAlgorithmException
				| CertificateException | IOException e) {
			log.error("Error adding key certificate", e);
			return "Error adding key certificate. Reason: " + e.getMessage();
		}
		
		return getAllKeyCertificates();
	}
	
	public Object deleteTrustedCertificate(String alias) {
		try {
			// On success the trust store is read again, so the caller sees its contents after the
			// deletion.
			CertificateUtils.deleteCertificate(trustStoreLoc, trustStorePw, alias);
		} catch (KeyStoreException | NoSuchAlgorithmException
				| CertificateException | IOException e) {
			log.error("Error deleted trusted certificate", e);
			return "Error deleting trusted certificate. Reason: " + e.getMessage();
		}
		return getAllTrustedCertificates();
	}
	
	public Object deleteKeyCertificate(String alias) {
		try {
			// On success the key store is read again and returned; on failure the error text is
			// returned instead of the list.
			CertificateUtils.deleteCertificate(keyStoreLoc, keyStorePw, alias);
		} catch (KeyStoreException | NoSuchAlgorithmException
				| CertificateException | IOException e) {
			log.error("Error deleting key certificate", e);
			return "Error deleting key certificate. Reason: " + e.getMessage();
		}
		return getAllKeyCertificates();
	}

	/**
	 * Non-static, so each instance is tied to this controller. Both notification types count as
	 * started; other types and handbacks that are not an AtomicBoolean are ignored.
	 */
	public class StartNotificationHandler implements NotificationListener {
		@Override
		public void handleNotification(Notification notification, Object handback) {

			if (handback instanceof AtomicBoolean) {
				AtomicBoolean b = (AtomicBoolean) handback;
				if (notification.getType().equals("adaptercontext.state.start")) {
					b.set(true);
				} else if (notification.getType().equals("adaptercontext.state")) {
					b.set(true);
				}
			}

		}
	}
	
	
	public  String[] getAdapterContextNames() throws Exception
	{
		log.info("Getting adaptercontextnames");
		return connectAgentMBean.getAdapterContextNames();
	}
	
	public  String getLogFile(String filename) throws Exception
	{
		log.info("Getting getLogFiles");
		String[] logFileNames = connectAgentMBean.getLogFileNames();
		// Only names in the agent's current list are fetched; a null name, a null list or an
		// unknown name throws before the MBean reads the file.
		if (filename == null || logFileNames == null || !Arrays.asList(logFileNames).contains(filename)) {
			throw new IllegalArgumentException("Unknown log file: " + filename);
		}
		// The file bytes are returned as Base64 text.
		return Base64.encodeBase64String(connectAgentMBean.getLogFile(filename));
	}
	
	public  String[] getLogFileNames() throws Exception
	{
		log.info("Getting getLogFiles");
		
				return connectAgentMBean.getLogFileNames();
	}

	public String getLogTail(String bundleName, Integer bytes) throws CommandException {
		String tail = "";
		log.info("Getting log tail for adapter {}", bundleName);

		// A null or empty bundle name selects the agent-wide tail; bytes is passed on unchanged in
		// both cases, including null.
		if((bundleName != null)&&(!bundleName.isEmpty())){
			tail = connectAgentMBean.getLogTail(bundleName, bytes);
		} else {
			tail = connectAgentMBean.getLogTail(bytes);
		}
		return tail;
	}
	
	public String setLogLevel(String bundleName, String level){
		// The MBean's response string is returned unchanged.
		return connectAgentMBean.setConnectLogLevel(bundleName, level);
	}
	
	public String getLogLevel(String bundleName){
		return connectAgentMBean.getConnectLogLevel(bundleName);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		ctx = applicationContext;

		// Both beans must exist under these names with these types; otherwise getBean throws a
		// BeansException and the controller stays without its MBean or connection.
		connectAgentMBean = ctx.getBean("connectAgentMBean", IConnectAgentMultiChildMBean.class);
		
			mbsc = ctx.getBean("mbeanServer", MBeanServerConnection.class);
	}

}
