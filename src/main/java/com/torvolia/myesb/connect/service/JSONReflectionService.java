/*
 * Handles an ESB message whose chosen part holds a JSON ServiceRequest and calls a public method
 * on a registered controller by reflection. The request names the controller, the method and typed
 * parameters. The service resolves the parameter types to classes, finds the method, converts
 * JSON-valued arguments and invokes it. The result is turned into a JSON string and returned. The
 * mapper, the part id and the controller map are shared by every call, so changing them through
 * the setters affects all later requests.
 */
package com.torvolia.myesb.connect.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.hibernate4.Hibernate4Module;
import com.torvolia.myesb.connect.controller.AbstractController;
import com.torvolia.myesb.eaf.pojo.impl.ConnectMessagePartByteArrayImpl;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePartContentType;
import com.torvolia.myesb.json.domain.Parameter;
import com.torvolia.myesb.json.domain.ServiceRequest;
import com.torvolia.myesb.json.domain.StringWrapper;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Maps a string messagepart in an ESB Connect Message with corresponding controller and method, invokes 
 * method and returns the response as JSON.
 * 
 */
@ManagedResource
public class JSONReflectionService extends AbstractMyESBService {

	private final static Log log = LogFactory.getLog(JSONReflectionService.class);

	/**
	 * Jackson mapper shared by request parsing, argument conversion in convert and response
	 * serialization.
	 */
	private ObjectMapper mapper = new ObjectMapper();

	/**
	 * Id of the message part that carries the JSON request; it can be changed at runtime through
	 * the JMX attribute.
	 */
	private String messagepart = "msgprt0";
	
	/**
	 * Registry keyed by the controller name sent in the request; setControllerMap replaces the
	 * whole map rather than merging into it.
	 */
	private Map<String, AbstractController> controllerMap = new HashMap<String, AbstractController>();


	public JSONReflectionService() {
		// Registers the Hibernate 4 Jackson module so that Hibernate-managed entities returned by
		// controllers can be serialized.
		mapper.registerModule(new Hibernate4Module());
	}

	@ManagedAttribute
	public String getMessagepart() {
		return messagepart;
	}

	@ManagedAttribute
	public void setMessagepart(String messagepart) {
		this.messagepart = messagepart;
	}
	
	public Map<String, AbstractController> getControllerMap() {
		return controllerMap;
	}

	public void setControllerMap(Map<String, AbstractController> controllerMap) {
		this.controllerMap = controllerMap;
	}

	/**
	 * Service Response Object invokes method on controller that is asked to
	 * parsed onto object. Converts response to JSON and returns serviceResponse
	 * object.
	 */

	@Override
	public Object invoke(Object content) throws Exception {
		// Content that is not a ConnectMessage skips all processing and is returned unchanged at
		// the end.
		if (content instanceof ConnectMessage) {
			ConnectMessage cm = (ConnectMessage) content;
			String jsonReq = null;
			
			ConnectMessagePart<?> part = cm.getPartById(messagepart);
			// Only byte-array and text parts are read; any other part type leaves jsonReq null,
			// which ends in the "Unable to read JSON request" exception.
			if(part.getType().equals(ConnectMessagePartContentType.BYTE_ARRAY)){
				ConnectMessagePartByteArrayImpl partByteArray = (ConnectMessagePartByteArrayImpl)part;
				// Bytes are decoded with the platform default charset.
				jsonReq = new String(partByteArray.getContent());
			}else if(part.getType().equals(ConnectMessagePartContentType.TEXT)){
				jsonReq = part.getStringContent();
			}
			
			log.debug("JSON Request: " + jsonReq);
			if (jsonReq != null && !jsonReq.equals("")) {
				StringWriter sw = new StringWriter();

				ServiceRequest serviceRequest = mapper.readValue(jsonReq, ServiceRequest.class);
				String serviceResponse = null;
				String method = serviceRequest.getMethod();
				String controllerName = serviceRequest.getController();
				// Ping service
				if (method.equalsIgnoreCase("isAlive")) {
					// The isAlive ping is matched case-insensitively and answered before any
					// controller lookup, so it works without the controller field; the response is
					// the JSON string "Alive", quotes included.
					sw = new StringWriter();
					mapper.writeValue(sw, "Alive");
					serviceResponse = sw.toString();
					return serviceResponse;
				}

				AbstractController controller = controllerMap.get(controllerName);
				if (controller != null) {
					List<Parameter> parameters = serviceRequest.getParameters();
					
					// Signature text built only for the debug log, e.g. find(String,Long).
					String strMethod = method + "(";
					ArrayList<Class> requestParamTypes = new ArrayList<>();
					if (parameters != null && !parameters.isEmpty()) {
						boolean first = true;
						for (Parameter p : parameters) {
							if (first) {
								strMethod += p.getType();
								first = false;
							} else {
								strMethod += "," + p.getType();
							}

							if (p.getType().equalsIgnoreCase("String") || p.getType().equalsIgnoreCase("Integer")
									|| p.getType().equalsIgnoreCase("Boolean")) {
								// Only String, Integer and Boolean get the short-name shorthand.
								// Every other type must be a fully qualified class name visible to
								// this class loader, or Class.forName throws. The rewrite is
								// stored back on the Parameter, which convert depends on.
								p.setType("java.lang." + p.getType());
							}

							requestParamTypes.add(Class.forName(p.getType(), false, JSONReflectionService.class.getClassLoader()));
						}
					}
					strMethod += ")";
					log.debug("Search " + controllerName + " method : " + strMethod);

					Method rmethod = null;
					try {
						// getMethod matches public methods only, inherited ones included, and
						// needs the exact parameter classes, so a primitive int parameter is not
						// found through "Integer".
						rmethod = controller.getClass().getMethod(method, requestParamTypes.toArray(new Class[0]));
					} catch (Exception e) {
						// Only a single parameter is looked up again, as Object.
						if (requestParamTypes.size() != 1) {
							throw e;
						}
					}

					if (rmethod == null && requestParamTypes.size() == 1) {
						// With exactly one parameter, a failed exact lookup retries with a single
						// Object parameter. If that also fails, the NoSuchMethodException
						// propagates.
						rmethod = controller.getClass().getMethod(method, Object.class);
						System.out.println("rmethod: " + rmethod.toString());
					}

					if (rmethod != null) {
						log.debug("Method found");
						Object resultObject = null;
						strMethod = method + "(";
						ArrayList<Object> requestParams = new ArrayList<>();
						if (parameters != null && !parameters.isEmpty()) {
							boolean first = true;
							Class<?>[] declaredTypes = rmethod.getParameterTypes();
							int index = 0;
							for (Parameter p : parameters) {
								Class<?> declaredType = declaredTypes[index];
								Class<?> requestedType = requestParamTypes.get(index);
								index++;
								// Arguments are converted only when the declared type accepts the
								// requested class. For the Object fallback the raw JSON value is
								// passed as-is. For example, type com.x.Order with a String value
								// gets parsed into an Order by convert.
								if (declaredType != Object.class && declaredType.isAssignableFrom(requestedType)) {
									requestParams.add(convert(p.getValue(), p.getType()));
								} else {
									requestParams.add(p.getValue());
								}
								if (first) {
									strMethod += p.getValue().toString();
									first = false;
								} else {
									strMethod += "," + p.getValue().toString();
								}
							}
							strMethod += ")";
						}

						if (requestParams.size() == 0) {
							// A null argument list selects the no-argument invoke call below.
							requestParams = null;
						}

						try {
							if (requestParams != null) {
								resultObject = rmethod.invoke(controller, requestParams.toArray(new Object[0]));
							} else {
								resultObject = rmethod.invoke(controller);
							}
						} catch (InvocationTargetException e) {
							// Exceptions thrown inside the controller arrive wrapped in
							// InvocationTargetException. They are logged and rethrown as a plain
							// Exception whose cause is the controller's own exception.
							log.warn("Unable to invoke method " + rmethod.getName() + " on controller: " + controllerName
									+ " Reason : " + e.getCause().getMessage());
							if (log.isDebugEnabled()) {
								log.debug(e);
							}
							// Dont need to return exception just the cause
							throw new Exception(e.getCause());
						}
						log.debug("Received invoke method response : " + resultObject);
						
						// A String[] result is wrapped element by element, so ["a","b"] becomes a
						// JSON array of StringWrapper objects.
						if (resultObject instanceof String[]) {
							String[] resultlist = (String[]) resultObject;
							ArrayList<StringWrapper> list = new ArrayList<StringWrapper>();
							for (String s : resultlist) {
								list.add(new StringWrapper(s));
							}
							log.debug("Return response as list of StringWrappers");
							sw = new StringWriter();
							mapper.writeValue(sw, list);
							serviceResponse = sw.toString();
						} else if (resultObject != null && resultObject.getClass().isAssignableFrom(List.class)) {
							log.debug("Return response as list");
							sw = new StringWriter();
							mapper.writeValue(sw, resultObject);
							serviceResponse = sw.toString();
						} else {
							if (resultObject instanceof String) {
								if ("".equals(resultObject.toString())) {
									// An empty string result is reported as a StringWrapper
									// holding "Success"; a null result falls through and is
									// serialized as JSON null.
									resultObject = new StringWrapper("Success");
								} else {
									resultObject = new StringWrapper((String) resultObject);
								}
							}
							log.debug("Return response single object: " + resultObject);
							sw = new StringWriter();
							mapper.writeValue(sw, resultObject);
							serviceResponse = sw.toString();
						}
					}
					log.debug("JSON Response from controller " + controllerName + " : " + serviceResponse);
					return serviceResponse;
				}else{
					throw new Exception("Controller not found");
				}
			}else{
				throw new Exception("Unable to read JSON request: " + jsonReq);
			}
		}

		return content;
	}
	
	/**
	 * Returns the value unchanged when the type is null or a java.lang class. For any other type,
	 * a String value is parsed as JSON into that class. If the class cannot be loaded, the raw
	 * string is returned after a warning.
	 */
	private Object convert(Object value, String type) throws JsonParseException, JsonMappingException, IOException {
		if (type == null || type.startsWith("java.lang.")) {
			// no conversion need
		} else {
			if (value instanceof String) {
				Class<?> clazz = null;
				try {
					clazz = Class.forName(type);
				} catch (Exception e) {
					log.warn("Unable to find class: " + type + " returning string value");
					return value;
				}
				if (clazz != null) {
					return mapper.readValue(value.toString(), clazz);
				}
			}
		}
		return value;

	}

}
