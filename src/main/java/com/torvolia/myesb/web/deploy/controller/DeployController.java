package com.torvolia.myesb.web.deploy.controller;

import com.torvolia.myesb.connect.controller.AbstractController;
import com.torvolia.myesb.connect.util.ConnectLogLevel;
import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.deployment.pojo.BundleDescriptor;
import com.torvolia.myesb.deployment.pojo.BundleDescriptorList;
import com.torvolia.myesb.deployment.pojo.DeployInterface;
import com.torvolia.myesb.deployment.support.BundleFileFinder;
import com.torvolia.myesb.deployment.support.BundleSupport;
import com.torvolia.myesb.deployment.support.DeployInterfaceFactory;
import com.torvolia.myesb.json.domain.Parameter;
import com.torvolia.myesb.json.domain.ServiceRequest;
import com.torvolia.myesb.json.domain.StringWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipError;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DeployController extends AbstractController {

	private final Logger log = LoggerFactory.getLogger(DeployController.class);
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private final String CONNECTERROR = "ERROR Connection refused";
	private final Tika tika = new Tika();

	private String deployStoreBaseDir = "./temp/deploystore";
	
	private RestTemplate restTemplate = null;
	private Unmarshaller jaxbUnmarshaller = null;

	/**
	 * Constructor of {@link DeployController}
	 * @param sslPort the ssl port
	 * @throws JAXBException
	 * @throws NoSuchAlgorithmException
	 */	
	public DeployController(final int sslPort) throws JAXBException, NoSuchAlgorithmException {
		this(sslPort, false);
	}
	
	/**
	 * Constructor of {@link DeployController}
	 * @param sslPort the ssl port
	 * @param ignoreCert disable the hostname verification of the agent certificate
	 * @throws JAXBException
	 * @throws NoSuchAlgorithmException
	 */
	public DeployController(final int sslPort, final boolean ignoreCert) throws JAXBException, NoSuchAlgorithmException {
		List<HttpMessageConverter<?>> list = new ArrayList<HttpMessageConverter<?>>();
		list.add(new MappingJackson2HttpMessageConverter());

		HttpComponentsClientHttpRequestFactory fac = new HttpComponentsClientHttpRequestFactory();
		if (ignoreCert) {
			CloseableHttpClient httpClient = HttpClients.custom()
				.setSSLHostnameVerifier(new NoopHostnameVerifier())
				.build();
			fac = new HttpComponentsClientHttpRequestFactory();
			fac.setHttpClient(httpClient);
		}
		restTemplate = new RestTemplate(fac);
		
		
		restTemplate.setMessageConverters(list);

		JAXBContext jaxbContext = JAXBContext.newInstance("com.torvolia.myesb.deployment.xml.impl.binding:" +
				"com.torvolia.myesb.deployment.xml.deployinterface.impl.binding");
		jaxbUnmarshaller = jaxbContext.createUnmarshaller();
	}

	/**
	 * The default POST request to the MyESB Agent
	 * @param url The URL for the POST request
	 * @param request The servicerequest object
	 * @param responseType The fully qualified class type
	 * @return typed object result
	 */
    private <T> T restPostRequest(String url, ServiceRequest request, Class<T> responseType) {
	    return restTemplate.postForObject(url, request, responseType);
    }

		
	/**
	 * Do a test connection to the agent
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @return String OK or the message.
	 */
	public String testConnection(final String agentURL) {
		String result = "false";
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Test connection to {}", connectionURL);
				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("getLicense");

				StringWrapper sw = restPostRequest(connectionURL, request, StringWrapper.class);

				if (sw.getStr() != null && !sw.getStr().isEmpty()) {
					result = "OK";
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result = CONNECTERROR + " " + e.getMessage();
		}
		return result;
	}
	
	/**
	 * Get the licensekey from the MyESB Agent
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @return The licensekey in plain text
	 */
	public String getLicenseKey(final String agentURL) {
		String result = "";
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Get license key from {}", connectionURL);
				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("getLicenseKey");

				StringWrapper sw = restPostRequest(connectionURL, request, StringWrapper.class);

				if (sw.getStr() != null && !sw.getStr().isEmpty()) {
					result = sw.getStr();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result = CONNECTERROR + " " + e.getMessage();
		}
		return result;
	}
	
	/**
	 * Get the version from the MyESB Agent
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @return The version in plain text
	 */
	public String getVersion(final String agentURL) {
		String result = "";
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Get version from {}", connectionURL);
				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("getVersion");

				StringWrapper sw = restPostRequest(connectionURL, request, StringWrapper.class);

				if (sw.getStr() != null && !sw.getStr().isEmpty()) {
					result = sw.getStr();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result = CONNECTERROR + " " + e.getMessage();
		}
		return result;
	}
	
	/**
	 * Get all trusted certificates from the MyESB Agent
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @return The certificates as returned by the agent
	 */
	public Object getAllTrustedCertificates(final String agentURL) {
		Object result = null;
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Get trusted certificates from {}", connectionURL);
				
				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("getAllTrustedCertificates");

				result = restPostRequest(connectionURL, request, Object.class);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e); 
			result = CONNECTERROR + " " + e.getMessage();
		}
		return result;
	}
	
	/**
	 * Get all key certificates from the MyESB Agent
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @return The certificates as returned by the agent
	 */
	public Object getAllKeyCertificates(final String agentURL) {
		Object result = null;
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Get key certificates from {}", connectionURL);
				
				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("getAllKeyCertificates");

				result = restPostRequest(connectionURL, request, Object.class);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result = CONNECTERROR + " " + e.getMessage(); 
		}
		return result;
	}

	/**
	 * Add trusted certificate to the MyESB Agent
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @param alias The alias of the certificate
	 * @param base64Certificate The base64 encoded X509certificate
	 * @return The agent result or the error message
	 */
	public Object addTrustedCertificate(final String agentURL, final String alias, final String base64Certificate) {
		Object result = null;
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Add trusted certificates to truststore on {}", connectionURL);
				List<Parameter> parameters = new ArrayList<Parameter>();
				parameters.add(new Parameter("java.lang.String", alias));
				parameters.add(new Parameter("java.lang.String", base64Certificate));

				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("addTrustedCertificate");
				request.setParameters(parameters);

				result = restPostRequest(connectionURL, request, Object.class);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e); 
			result = CONNECTERROR + " " + e.getMessage();
		}
		return result;
	}

	/**
	 * Add key certificate to the MyESB Agent
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @param alias The alias of the certificate
	 * @param base64Certificate The base64 encoded X509certificate
	 * @return The agent result or the error message
	 */	
	public Object addKeyCertificate(final String agentURL, final String alias, final String base64Certificate) {
		Object result = null;
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Add key certificates to truststore on {}", connectionURL);
				List<Parameter> parameters = new ArrayList<Parameter>();
				parameters.add(new Parameter("java.lang.String", alias));
				parameters.add(new Parameter("java.lang.String", base64Certificate));

				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("addKeyCertificate");
				request.setParameters(parameters);

				result = restPostRequest(connectionURL, request, Object.class);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e); 
			result = CONNECTERROR + " " + e.getMessage();
		}
		return result;
	}

	/**
	 * Delete trusted certificate from the MyESB Agent
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @param alias The alias of the certificate
	 * @return The agent result or the error message
	 */
	public Object deleteTrustedCertificate(final String agentURL, final String alias) {
		Object result = null;
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Delete trusted certificate from truststore on {}", connectionURL);
				List<Parameter> parameters = new ArrayList<Parameter>();
				parameters.add(new Parameter("java.lang.String", alias));
				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("deleteTrustedCertificate");
				request.setParameters(parameters);

				result = restPostRequest(connectionURL, request, Object.class);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e); 
			result = CONNECTERROR + " " + e.getMessage();
		}
		return result;
	}
	
	/**
	 * Delete key certificate from the MyESB Agent
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @param alias The alias of the certificate
	 * @return The agent result or the error message
	 */
	public Object deleteKeyCertificate(final String agentURL, final String alias) {
		Object result = null;
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Delete key certificate from truststore on {}", connectionURL);
				List<Parameter> parameters = new ArrayList<Parameter>();
				parameters.add(new Parameter("java.lang.String", alias));
				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("deleteKeyCertificate");
				request.setParameters(parameters);

				result = restPostRequest(connectionURL, request, Object.class);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e); 
			result = CONNECTERROR + " " + e.getMessage();
		}
		return result;
	}

	/**
	 * Get the currently active bundles from the MyESB Agent
	 * @param profileid The profile id
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @return Object BundleDescriptorList (com.torvolia.myesb.deployment.pojo.BundleDescriptor) 
	 */
	public Object getActiveBundles(final String profileid, final String agentURL) {

		BundleDescriptorList list = new BundleDescriptorList();
		try {
			final String connectionURL = getAgentManagementURL(agentURL);

			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Getting Bundles: {}", connectionURL);

				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("getInstalledBundles");

				BundleDescriptorList listAgent = restPostRequest(connectionURL, request, BundleDescriptorList.class);

				if (listAgent != null && !listAgent.isEmpty()) {
					// Add properties from the deployable bundles
					List<BundleDescriptor> listDeployable = getDeployableBundles(profileid);
					if (listDeployable != null && !listDeployable.isEmpty()) {
						for (BundleDescriptor bd: listAgent) {
							for (BundleDescriptor bdDeploy: listDeployable) {
								if (bd.getName().equals(bdDeploy.getName())) {
									bd.setDisplayName(bdDeploy.getDisplayName());
									bd.setDescription(bdDeploy.getDescription());
									bd.setImage(bdDeploy.getImage());
									bd.setImageMediaType(bdDeploy.getImageMediaType());
									bd.setBusinessAdapterId(bdDeploy.getBusinessAdapterId());
									bd.setAdapterId(bdDeploy.getAdapterId());
									list.add(bd);
									break;
								}
							}
						}
					}	
				}
			}
			return list;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return CONNECTERROR;
		}
	}

	/**
	 * Get the deployable bundles for this server
	 * @param profileid The profile id 
	 * @return Object a {@link List} of {@link BundleDescriptor}
	 */
	public BundleDescriptorList getDeployableBundles(final String profileid) {
		List<File> listFiles = listBundles(deployStoreBaseDir, profileid);
		BundleDescriptorList list = new BundleDescriptorList();
		for (File f: listFiles) {
			if (BundleSupport.isValidBundleFileName(f.getName())) {
				DeployInterface dint = getDeployInterfaceFromBundle(f);
				if (dint != null) {
					BundleDescriptor bd = new BundleDescriptor();
					bd.setLocation(f.getAbsolutePath());
					bd.setFilename(f.getName());
					bd.setName(BundleSupport.getNameFromAdapterFileName(f.getName()));
					bd.setVersion(BundleSupport.getVersionFromAdapterFileName(f.getName()));
					bd.setFileDateTime(sdf.format(new Date(f.lastModified())));
					bd.setFileSize(Long.toString(f.length()));
					bd.setDescription(dint.getAdapterDescription());
					bd.setImage(dint.getAdapterImage());
					bd.setImageMediaType(dint.getAdapterImageMediaType());
					bd.setDisplayName(dint.getAdapterDisplayName());
					bd.setBusinessAdapterId(dint.getBusinessAdapterId());
					bd.setAdapterId(dint.getAdapterId());
					list.add(bd);
				}
			} 
		}
		log.info("Found {} bundles.", list.size());
		return list;
	}

	/**
	 * Get the deployinterface from the bundle copy in the deploy store
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @param profile The profile name
	 * @param bundleName The bundle name
	 * @param bundleVersion The bundle version 
	 * @return {@link DeployInterface} 
	 */
	public Object getDeployInterface(final String agentURL, final String profile, final String bundleName, final String bundleVersion) {
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			File bundleFile = getBundleCopyForThisAgent(connectionURL, profile, bundleName, bundleVersion);
				
			DeployInterface di = getDeployInterfaceFromBundle(bundleFile);
			
			if (di != null) {
				// Try to get remote data, if unable to get remote properties of bundle then try the local properties
				Properties localProps = null;
				Properties remoteProps = null;
				try {
					// Try to obtain props from remote bundle on agent, only if exists
					remoteProps = getRemotePropertiesFromBundle(connectionURL, bundleName);
				} catch (Exception e) {
					log.error("Exception on connection to {}", connectionURL, e);
				}

				try {
					localProps = getPropertiesFromBundle(bundleFile, di.getPropertyFileName());
				} catch (IOException ioex) {
				}
				if (di.getGenericProperties() != null) {
					for (DeployInterface.PropertyDescriptor pt : di.getGenericProperties()) {
						if (remoteProps != null && remoteProps.containsKey(pt.getKey())) {
							pt.setValue(remoteProps.getProperty(pt.getKey()));
						} else if (localProps != null && localProps.containsKey(pt.getKey())) {
							pt.setValue(localProps.getProperty(pt.getKey()));
						}
					}
				}
				if (di.getChannels() != null) {
					for (DeployInterface.ChannelType ct : di.getChannels()) {
						if (ct.getChannelProperties() != null) {
							for (DeployInterface.PropertyDescriptor pt : ct.getChannelProperties()) {
								String keyName = pt.getKey();
								// If key name is ending with UUID then clean key name..
								if (keyName.length()>37) {
									keyName = keyName.replaceAll("-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}" ,  "");
								}
								boolean valueSet = false;
								// check remote key first..
								if (!valueSet && remoteProps != null) {
									String remoteKey = containsKeyExUUID(remoteProps, keyName);
									if (remoteKey != null) {
										pt.setValue(remoteProps.getProperty(remoteKey));
										valueSet = true;
										log.debug("Remote key {} value {} copied to key {}", remoteKey, pt.getValue(), pt.getKey());
									}

								}
								// check value in local key..
								if (!valueSet && localProps != null) {
									String localKey = containsKeyExUUID(localProps, keyName);
									if (localKey != null) {
										pt.setValue(localProps.getProperty(localKey));
										valueSet = true;
										log.debug("Local key {} value {} copied to key {}", localKey, pt.getValue(), pt.getKey());
									}
								}
							}	
						}
					}
				}
			}
			
			return di;
		} catch (IOException ioex) {
			return "ERROR " + ioex.getMessage();
		}
	}

	/**
	 * Check if key exists within UUID ending on key..
	 * @param props The properties
	 * @param key The key name to find
	 * @return String with result key name or null if not existing
	 */
	private String containsKeyExUUID(Properties props, String key) {
		String result = null;
		for (Object k: props.keySet()) {
			if (k instanceof String) {
				String foundKey = ((String)k).replaceAll("-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}" ,  "");
				if (foundKey.equals(key)) {
					result = (String) k;
					break;
				}
			}			
		}
		return result;
	}
	
	/**
	 * Set the properties in the deployment store
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @param profile The profile name
	 * @param bundleName The bundle name
	 * @param bundleVersion The bundle version 
	 * @param props The properties with values
	 * @return String with OK or error
	 */
	public Object setBundleProperties(final String agentURL, final String profile, final String bundleName, final String bundleVersion, final Properties props) {
		String result = "OK";
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			File bundleFile = getBundleCopyForThisAgent(connectionURL, profile, bundleName, bundleVersion);
			DeployInterface di = getDeployInterfaceFromBundle(bundleFile);
			
			Properties localProps = getPropertiesFromBundle(bundleFile, di.getPropertyFileName());
			for (String key: props.stringPropertyNames()) {
				String value = props.getProperty(key);
				if (localProps.containsKey(key)) {
					localProps.put(key, value);
				}
			}
			writePropertiesToBundle(bundleFile, di.getPropertyFileName(), localProps);
		} catch (Exception e) {
			result = "ERROR " + e.getMessage();
		}
		return result;
	}

	/**
	 * Get the properties from the deployment store
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @param profile The profile name
	 * @param bundleName The bundle name
	 * @param bundleVersion The bundle version 
	 * @return The {@link Properties} with key/value.
	 * @throws IOException 
	 */
	public Properties getBundleProperties(final String agentURL, final String profile, final String bundleName, final String bundleVersion) throws IOException {
		final String connectionURL = getAgentManagementURL(agentURL);
		File bundleFile = getBundleCopyForThisAgent(connectionURL, profile, bundleName, bundleVersion);
		
		DeployInterface di = getDeployInterfaceFromBundle(bundleFile);
		
		return getPropertiesFromBundle(bundleFile, di.getPropertyFileName());
	}

	
	/**
	 * Deploy the adapter to the MyESB Agent
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @param profile The profile name
	 * @param bundleName The bundle name
	 * @param bundleVersion The bundle version 
	 * @return The agent result or the error message
	 */
	public Object deployBundle(final String agentURL, final String profile, final String bundleName, final String bundleVersion) {
		List<String> result = null;
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			File bundleFile = getBundleCopyForThisAgent(connectionURL, profile, bundleName, bundleVersion);
			File orgBundleFile =  new File(deployStoreBaseDir + File.separator + profile + File.separator + bundleName + "-" + bundleVersion + ".jar");
			
			if (connectionURL != null && !connectionURL.isEmpty()) {
				String encodedString = null;
				try { 
					FileInputStream fin = new FileInputStream(bundleFile);
		            byte fileContent[] = new byte[(int)bundleFile.length()];
		            fin.read(fileContent);
		            fin.close();
					byte [] encoded = Base64.encodeBase64(fileContent);
					encodedString = new String(encoded);
				} catch (Exception e) {
					log.error("Error while base64 encoding bundle {} Error {}", bundleFile, e.getMessage());
				}
	
				if (encodedString != null) {
					ServiceRequest request = new ServiceRequest();
					request.setController("MyESBAgentController");
					request.setMethod("installStartBundle");
	
					List<Parameter> parameters = new ArrayList<Parameter>();
					Parameter pBundleName = new Parameter("java.lang.String", orgBundleFile.getName());
					parameters.add(pBundleName);
					Parameter pBundleData = new Parameter("java.lang.String", encodedString);
					request.setParameters(parameters);
					parameters.add(pBundleData);
	
					result = restPostRequest(connectionURL, request, List.class);
	
					
				}
			}
			return result;
		} catch (ResourceAccessException e) {
			return CONNECTERROR;
		} catch (Exception e) {
			return "ERROR " + e.getMessage();
		}
	}
	
	
	/**
	 * Undeploy the adapter from the MyESB Agent
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @param profile The profile name
	 * @param bundleName The bundle name
	 * @param bundleVersion The bundle version 
	 * @return The agent result or the error message
	 */
	public Object undeployBundle(final String agentURL, final String profile, final String bundleName, final String bundleVersion) {
		List<String> result = null;
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			File bundleFile = new File(deployStoreBaseDir + File.separator + profile + File.separator + bundleName + "-" + bundleVersion + ".jar");	
			if (connectionURL != null && !connectionURL.isEmpty()) {
				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("uninstallBundle");

				List<Parameter> parameters = new ArrayList<Parameter>();
				Parameter pBundleName = new Parameter("java.lang.String", bundleFile.getName());
				parameters.add(pBundleName);
				request.setParameters(parameters);

				result = restPostRequest(connectionURL, request, List.class);
			}
			return result;
		} catch (ResourceAccessException e) {
			return CONNECTERROR;
		} catch (Exception e) {
			return "ERROR " + e.getMessage();
		}
	}
	
	
	/**
	 * Add the adapter to the deploy store
	 * @param profile The profile name
	 * @param bundleFileName The adapter bundle filename 
	 * @param base64BundleData The base64 encoded bundle data
	 * @return Object String
	 */
	public Object addDeployableBundle(final String profile, final String bundleFileName, String base64BundleData) {
		String result = "Adapter has been succesfully added to the deploy store";
		
		try {
			if (base64BundleData != null && ! "".equals(base64BundleData) ) {
				String base = deployStoreBaseDir + File.separator + profile;
				File basepath = new File(base);
				File bundleFile = new File(base + File.separator + bundleFileName); 
				checkInDeployStore(basepath);
				checkInDeployStore(bundleFile);
				if (!basepath.exists()) {
					basepath.mkdirs();
				}
				byte[] bAdapter = Base64.decodeBase64(base64BundleData);
				try {
					bAdapter = resetAdapterIdAndBCId(bAdapter);
				} catch (IOException ex) {
					log.error("Unable to reset ids: " + ex.getMessage());
					ex.printStackTrace();
				}
				try (FileOutputStream fos = new FileOutputStream(bundleFile)) {
					fos.write(bAdapter);
				} catch (IOException e) {
					// no partly written bundle stays in the deploy store
					bundleFile.delete();
					throw e;
				}
				log.info("Adapter written to {}", bundleFile.getAbsolutePath());
			} else {
				result = "ERROR Invalid Base64 data detected, unable to save bundle";
			}
			
			
		} catch (FileNotFoundException e) {
			result = "ERROR File not found";
		} catch (IOException e) {
			result = "ERROR " + e.getMessage();
		}
		return result;
	}
	
	
	/**
	 * Delete the adapter from the deploy store
	 * @param profile The profile name
	 * @param bundleFileName The adapter bundle filename 
	 * @return Object String
	 */
	public Object deleteDeployableBundle(final String profile, final String bundleFileName) {
		
		String result = "ERROR Unable to delete";
		final File bundleDir = new File(deployStoreBaseDir + File.separator + profile);
		File bundleFile = new File(bundleDir, bundleFileName); 
		try {
			checkInDeployStore(bundleDir);
			checkInDeployStore(bundleFile);
		} catch (IOException e) {
			return result;
		}
		if (bundleFile.exists() && bundleFile.isFile()) {
			if (bundleFile.delete()) {
				result = "OK";
			} 
		}
		// Delete all agent copies of the bundle (<bundle file>.<agent>)
		if (bundleDir.isDirectory()) {
			File[] files = bundleDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().startsWith(bundleFileName.toLowerCase() + ".");
				}
			});
			if (files != null && files.length > 0) {
				for (File f: files) {
					log.debug("Deleting file {}", f.getName());
					f.delete();
				}
			}
		}
		
		return result;
	}


	/**
	 * Get the MyESB Agent adapter contexts
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @return The context names as returned by the agent
	 */
	public Object getAdapterContextNames(final String agentURL) {
		Object result = null;
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Get adapter context names from {}", connectionURL);
				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("getAdapterContextNames");

				result = restPostRequest(connectionURL, request, Object.class);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result = CONNECTERROR + " " + e.getMessage();
		}
		return result;
	}
	
	
	/**
	 * Get the MyESB Agent logfiles
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @return The log file names as returned by the agent
	 */
	public Object getLogFileNames(final String agentURL) {
		Object result = null;
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Get log file names from {}", connectionURL);
				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("getLogFileNames");

				result = restPostRequest(connectionURL, request, Object.class);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result = CONNECTERROR + " " + e.getMessage();
		}
		return result;
	}

	/**
	 * Get the MyESB Agent logfile, the data is base64 encoded
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @param logfilename The name of the logfile
	 * @return String, the base64 encoded data as returned by the agent
	 */
	public String getLogFile(final String agentURL, final String logfilename) {
		String base64result = null;
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Get log file {} from {}", logfilename, connectionURL);
				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("getLogFile");
				List<Parameter> parameters = new ArrayList<Parameter>();
				parameters.add(new Parameter("java.lang.String", logfilename));
				request.setParameters(parameters);		
				
				StringWrapper sw = restPostRequest(connectionURL, request, StringWrapper.class);
				
				if (sw.getStr() != null && !sw.getStr().isEmpty()) {
					base64result = sw.getStr();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			base64result = CONNECTERROR + " " + e.getMessage();
		}
		return base64result;
	}
	
	/**
	 * Get the MyESB Agent logtail
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @param bundleName The bundle name, if empty string use the agent logfile
	 * @param bytes The number of bytes from the end of the logfile
	 * @return String, the contents of the end of the logfile
	 */
	public String getLogTail(final String agentURL, final String bundleName, final Integer bytes) {
		String result = "";
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Get logtail for {} from {}", bundleName != null && !bundleName.isEmpty() ? "adapter " + bundleName: "agent", connectionURL);
				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("getLogTail");
				List<Parameter> parameters = new ArrayList<Parameter>();
				parameters.add(new Parameter("java.lang.String", bundleName));
				parameters.add(new Parameter("java.lang.Integer", bytes));
				request.setParameters(parameters);		
				
				StringWrapper sw = restPostRequest(connectionURL, request, StringWrapper.class);
				
				if (sw.getStr() != null && !sw.getStr().isEmpty()) {
					result = sw.getStr();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result = CONNECTERROR + " " + e.getMessage();
		}
		return result;
	}

	
	/**
	 * Set the loglevel of the MyESB Agent
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @param bundleName The adapter bundle 
	 * @param level The loglevel to be set
	 * @return The result from the agent or the error message
	 */
	public String setLogLevel(final String agentURL, final String bundleName, final String level) {
		String result = "";
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Set loglevel for {} from {}", bundleName != null && !bundleName.isEmpty() ? "adapter " + bundleName: "agent", connectionURL);
				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("setLogLevel");
				List<Parameter> parameters = new ArrayList<Parameter>();
				parameters.add(new Parameter("java.lang.String", bundleName));
				parameters.add(new Parameter("java.lang.String", level));
				request.setParameters(parameters);				

				StringWrapper sw = restPostRequest(connectionURL, request, StringWrapper.class);
				
				if (sw.getStr() != null && !sw.getStr().isEmpty()) {
					result = sw.getStr();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result = CONNECTERROR + " " + e.getMessage();
		}
		return result;
	}
	
	/**
	 * Get the loglevels of the MyESB Agent
	 * @return The possible loglevels
	 */
	public Object getLogLevels() {
		Map<String, String> levels = new HashMap<String, String>();
		for (ConnectLogLevel cll: ConnectLogLevel.values()) {
			levels.put(cll.toString(), cll.getDescription());
		}
		return levels;
	}
	
	/**
	 * Get the loglevel of a MyESB Adapter
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @param bundleName The adapter bundle 
	 * @return The loglevel as a keyword {@link ConnectLogLevel}
	 */
	public String getLogLevel(final String agentURL, final String bundleName) {
		String result = "";
		try {
			final String connectionURL = getAgentManagementURL(agentURL);
			if (connectionURL != null && !connectionURL.isEmpty()) {
				log.info("Get loglevel for {} from {}", bundleName != null && !bundleName.isEmpty() ? "adapter " + bundleName: "agent", connectionURL);
				ServiceRequest request = new ServiceRequest();
				request.setController("MyESBAgentController");
				request.setMethod("getLogLevel");
				List<Parameter> parameters = new ArrayList<Parameter>();
				parameters.add(new Parameter("java.lang.String", bundleName));
				request.setParameters(parameters);				

				StringWrapper sw = restPostRequest(connectionURL, request, StringWrapper.class);
				
				if (sw.getStr() != null && !sw.getStr().isEmpty()) {
					result = sw.getStr();
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result = CONNECTERROR + " " + e.getMessage();
		}
		return result;
	}
	
	/**
	 * Get the deploy interface information for this bundle.
	 * @param bundleFile The bundle as a {@link File}
	 * @return {@link DeployInterface}
	 */
	private DeployInterface getDeployInterfaceFromBundle(File bundleFile) {
		DeployInterface deployInterface = null;
		FileSystem bundleFS = null;
		try {
			URI uri = bundleFile.toURI();
			Path jarPath = Paths.get(uri).normalize();
			try {
				bundleFS = FileSystems.newFileSystem(jarPath, null);
			} catch (Exception e1) {
				e1.printStackTrace();
			} catch (ZipError ziperror) {
				log.warn("Unable to open {} . Probable not an jar file.", jarPath);
				Files.move(jarPath, jarPath.resolveSibling(jarPath.getFileName().toString() + ".invalid_bundle_format"));
			}
			
			if (bundleFS == null) return deployInterface;
			
			Path startingDir = bundleFS.getPath("/META-INF", "interfaces");
			List<Path> result = BundleFileFinder.find(bundleFS, startingDir, "*-interface.xml");
			
			if (!result.isEmpty()) {
				// Read the interface xml without DTDs and external entities
				XMLInputFactory xif = XMLInputFactory.newFactory();
				xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				XMLStreamReader xsr = xif.createXMLStreamReader(Files.newInputStream(result.get(0)));
				Object o = jaxbUnmarshaller.unmarshal(xsr);
				deployInterface = DeployInterfaceFactory.createDeployInterface(o);
				if (deployInterface.getAdapterImageLocation() != null && !deployInterface.getAdapterImageLocation().isEmpty()) {
					Path imagePath = bundleFS.getPath(deployInterface.getAdapterImageLocation(), "");
					try {
						// Get the image from the bundle, add it to the deployinterface
						byte[] fileContent = Files.readAllBytes(imagePath);
						byte[] encoded = Base64.encodeBase64(fileContent);
						deployInterface.setAdapterImage(new String(encoded));
						// Set the image media type
						deployInterface.setAdapterImageMediaType(tika.detect(fileContent));
					} catch (Exception e) {
						log.warn("Error while base64 encoding adapter image {}. Error {}", imagePath, e.getMessage());
					}
				}
			}
		} catch (IOException ioex) {
			log.error("IOException : {}", ioex.getMessage());
		} catch (JAXBException jaxbe) {
			log.error("JAXBException : {}", jaxbe.getMessage());
		} catch (Exception ex) {
			log.error("Exception : {}", ex.getMessage());
		} finally {
			if (bundleFS != null) {
				try {
					bundleFS.close();
				} catch (IOException ioex) {
				}			
			}
		}
		return deployInterface; 
	}

	/**
	 * Get the properties from the bundle in the store
	 * @param bundleFile The bundle as a {@link File}
	 * @param propertiesFileName the name of the properties
	 * @return {@link Properties}
	 * @throws IOException
	 */
	private Properties getPropertiesFromBundle(File bundleFile, String propertiesFileName) throws IOException {
		Properties props = null;
		FileSystem bundleFS = null;
		try {
			URI uri = bundleFile.toURI();
			Path jarPath = Paths.get(uri).normalize();
			bundleFS = FileSystems.newFileSystem(jarPath, null);
			Path startingDir = bundleFS.getPath("/META-INF", "conf");
			List<Path> result = BundleFileFinder.find(bundleFS, startingDir, propertiesFileName);
			if (!result.isEmpty()) {
				props = new Properties();
				props.load(Files.newInputStream(result.get(0)));
			} 
		} finally {
			if (bundleFS != null) {
				try {
					bundleFS.close();
				} catch (IOException ioex) {
				}			
			}
		}
		return props;
	}

	/**
	 * Write the properties to the bundle in the store
	 * @param bundleFile The bundle as a {@link File}
	 * @param propertiesFileName the name of the properties
	 * @param props The properties to be writen
	 * @throws IOException
	 */
	private void writePropertiesToBundle(File bundleFile, String propertiesFileName, Properties props) throws IOException {
		FileSystem bundleFS = null;
		try {
			URI uri = bundleFile.toURI();
			Path jarPath = Paths.get(uri).normalize();
			bundleFS = FileSystems.newFileSystem(jarPath, null);
			Path startingDir = bundleFS.getPath("/META-INF", "conf");
			List<Path> result = BundleFileFinder.find(bundleFS, startingDir, propertiesFileName);
			if (!result.isEmpty()) {
				OutputStream os = Files.newOutputStream(result.get(0), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
				props.store(os, "Properties written by MyESB Deploy");
				os.flush();
				os.close();
				bundleFS.close();
			} 
		} finally {
			if (bundleFS != null) {
				try {
					bundleFS.close();
				} catch (IOException ioex) {
				}			
			}
		}
	}

	/**
	 * Getting the remote properties from the bundle deployed at the remote MyESB Agent engine
	 * @param connectionURL The connection URL of the agent jmx interface
	 * @param bundleName The bundle name
	 * @return The {@link Properties} as returned by the agent
	 */
	private Properties getRemotePropertiesFromBundle(String connectionURL, String bundleName) {
		Properties props = null;
		if (connectionURL != null && !connectionURL.isEmpty()) {
			List<Parameter> parameters = new ArrayList<Parameter>();
			parameters.add(new Parameter("java.lang.String", bundleName));
			
			ServiceRequest request = new ServiceRequest();
			request.setController("MyESBAgentController");
			request.setMethod("getBundleProperties");
			request.setParameters(parameters);

			props = restPostRequest(connectionURL, request, Properties.class);
		}
		return props;
	}

	/**
	 * First copy the original file as a new file, or return the existing file copy.
	 * @param connectionURL The connection URL of the agent jmx interface
	 * @param profile The profile id
	 * @param bundleName The bundle name
	 * @param bundleVersion The bundle version
	 * @return The file location.
	 * @throws IOException
	 */
	private File getBundleCopyForThisAgent(final String connectionURL, final String profile, final String bundleName, final String bundleVersion) throws IOException {
		File orgBundleFile =  new File(deployStoreBaseDir + File.separator + profile + File.separator + bundleName + "-" + bundleVersion + ".jar");
		File bundleFile = new File(deployStoreBaseDir + File.separator + profile + File.separator + bundleName + "-" + bundleVersion + ".jar" + "." + getFileExtension(connectionURL)); 
		checkInDeployStore(orgBundleFile);
		checkInDeployStore(bundleFile);
		if (!bundleFile.exists()) {
			Files.copy(orgBundleFile.toPath(), bundleFile.toPath());
		}
		return bundleFile;
	}
	
	/**
	 * Check that the file is located inside the deploy store directory
	 * @param file The file to check
	 * @throws IOException if the file is outside the deploy store directory
	 */
	private void checkInDeployStore(File file) throws IOException {
		Path base = new File(deployStoreBaseDir).getCanonicalFile().toPath();
		Path target = file.getCanonicalFile().toPath();
		if (!target.startsWith(base)) {
			throw new IOException("Invalid location " + file.getName());
		}
	}
	
	/**
	 * List all jar files in the directory
	 * @param path The path to search for
	 * @param jarFiles The {@link List} of jar {@link File}'s
	 */
	private void listJarFiles(File path, List<File> jarFiles) {
		File[] list = path.listFiles();
		for (File file : list) {
			if (file.isDirectory()) {
				listJarFiles(file, jarFiles);
			} else {
				if (file.isFile()) {
					if (file.getName().endsWith(".jar")) {
						jarFiles.add(file);
					}
				}
			}
		}
	}
	
	/**
	 * Find bundles in deploystore
	 * @param bundleStoreBase The base path to the bundlestore
	 * @param profileId The profile id
	 * @return The jar files, newest first; none for a profile outside the deploy store
	 */
	private List<File> listBundles(String bundleStoreBase, String profileId) {
		File targetDir = new File(bundleStoreBase + File.separator + profileId);
		log.debug("BundleStore dir {}", targetDir.getAbsolutePath());
		// Find all jar files in the bundlestore dir
		List<File> jarFiles = new ArrayList<File>();
		try {
			checkInDeployStore(targetDir);
		} catch (IOException e) {
			return jarFiles;
		}
		if (targetDir.exists()) {
			listJarFiles(targetDir, jarFiles);
			if (jarFiles.size()>0) {
				Collections.sort(jarFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
			}
		}
		return jarFiles;
	}
	

	/**
	 * Get the connection string
	 * @param agentURL The URL to the agent jmx interface, e.g. localhost:8443 (https will be auto-added)
	 * @return String with the URL of the agent's /jmx/ endpoint
	 */
	private String getAgentManagementURL(String agentURL) {
		if (agentURL.startsWith("http")) {
			return agentURL + "/jmx/";
		} else {
			return "https://" + agentURL + "/jmx/";
		}
	}
	
	
	/**
	 * Generate a filename extension, based on the connection url
	 * @param connectionURL
	 * @return The filename extension.
	 */
	private String getFileExtension(String connectionURL) {
		int idxStart = 0;
		if (connectionURL.startsWith("https://")) {
			idxStart = 8;
		} else if (connectionURL.startsWith("http://")) {
			idxStart = 7;
		}
		
		int idxEnd = connectionURL.indexOf("/", idxStart);
		String result;
		if (idxEnd >0) {
			result = connectionURL.substring(idxStart, idxEnd);
		} else {
			result = connectionURL.substring(idxStart);
		}
		// Replace the colon
		result = result.replace(':', '_');
		return result;
	}
	
	class JarFilenameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			boolean ok = false;
			if (name.endsWith(".jar")) {
				ok = true;
			}
			return ok;
		}
	}
	
	
	private static byte[] resetAdapterIdAndBCId(byte[] jarFile) throws IOException {
		ZipInputStream zipFile = new ZipInputStream(new ByteArrayInputStream(jarFile));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(baos);
		ZipEntry entryIn;
			
		while ((entryIn = zipFile.getNextEntry()) != null) {
			if (!entryIn.getName().endsWith("-interface.xml")) {
				// copy file, compressed anew: the compressed size read with the entry no longer holds
				ZipEntry entryOut = new ZipEntry(entryIn);
				entryOut.setCompressedSize(-1);
				zos.putNextEntry(entryOut);

				byte[] buf = new byte[1024];
				int len;
				while ((len = zipFile.read(buf)) > 0) {
					zos.write(buf, 0, len);
				}
			} else {
				zos.putNextEntry(new ZipEntry(entryIn.getName()));
				String docStr = StreamUtils.copyToString(zipFile, Charset.defaultCharset());
				Document doc = ConnectUtils.stringToDocument(docStr);
				if (doc != null) {
					removeNodeFromDocument(doc, "businessAdapterId");
					removeNodeFromDocument(doc, "adapterId");
					ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
					try {
						printDocument(doc, baos2);
						docStr = baos2.toString();
					} catch (TransformerException e) {
						docStr = ConnectUtils.documentToString(doc);
					}
				}
				zos.write(docStr.getBytes());

			}
			
			zos.closeEntry();
		}
		
		zos.close();
		zipFile.close();
		
		return baos.toByteArray();
	}
	
	private static void removeNodeFromDocument(final Document doc, final String tag) {
		NodeList nodes = doc.getElementsByTagName("DeployInterface");
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Element root = (Element) nodes.item(i);
				Element element = (Element) root.getElementsByTagName(tag).item(0);
				if (element != null) {
					element.getParentNode().removeChild(element); 
				}
			}
		}
		
	}
	
	private static void printDocument(Document doc, OutputStream out) throws IOException, TransformerException {
	    TransformerFactory tf = TransformerFactory.newInstance();
	    Transformer transformer = tf.newTransformer();
	    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
	    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
	    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

	    transformer.transform(
	        new DOMSource(doc), 
	        new StreamResult(new OutputStreamWriter(out, "UTF-8")));
	}

	public static void main(String[] args) throws IOException {
		 byte[] bytes = FileUtils.readFileToByteArray(new File("/tmp/sampleadapter-2.7.0-20160425135504182.jar"));
		 
		 byte[] bOut = resetAdapterIdAndBCId(bytes);
			
		 FileUtils.writeByteArrayToFile(new File("/tmp/out.zip"), bOut);
	}
}
