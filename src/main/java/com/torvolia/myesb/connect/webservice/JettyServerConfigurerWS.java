/*
 * Wires a Spring-WS endpoint into a Jetty-hosted web context. getRequestHandler fetches a
 * MessageEndpoint bean by the configured handler name. registerRequestHandler takes such a handler
 * (it is cast to MessageEndpoint) and registers, in the target context's bean factory, an endpoint
 * mapping bean that routes either a payload root QName or a SOAP action to it, with optional
 * interceptors. It can also register a SimpleWsdl11Definition for a WSDL resource.
 * getDispatcherServlet and getInitParameters give the MessageDispatcherServlet that serves the
 * mappings and WSDLs registered there.
 */
package com.torvolia.myesb.connect.webservice;

import com.torvolia.myesb.connect.util.ConnectUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.ws.server.EndpointInterceptor;
import org.springframework.ws.server.endpoint.MessageEndpoint;
import org.springframework.ws.server.endpoint.mapping.PayloadRootQNameEndpointMapping;
import org.springframework.ws.soap.server.endpoint.mapping.SoapActionEndpointMapping;
import org.springframework.ws.transport.http.MessageDispatcherServlet;
import org.springframework.ws.wsdl.wsdl11.SimpleWsdl11Definition;

public class JettyServerConfigurerWS extends AbstractJetty92ServerConfigurer {
	private Logger log = LoggerFactory.getLogger(JettyServerConfigurerWS.class);
	/**
	 * Key for payload-root routing; when non-empty it takes precedence over soapAction in
	 * registerRequestHandler.
	 */
	private String payloadEndpoint;
	private String soapAction;
	private String wsdlLocation;
	/**
	 * Bean name, looked up in appCtx, of one EndpointInterceptor, an array of them or a List of
	 * them.
	 */
	private String interceptorsRef;
	@Override
	public Object getRequestHandler() throws Exception {
		// The bean must be a MessageEndpoint, because registerRequestHandler casts the handler it
		// receives to that type.
		MessageEndpoint requestHandler = appCtx.getBean(getRequestHandlerName(),MessageEndpoint.class);
		if (requestHandler==null) {
			log.error("HttpRequestHandler with name {} not found",getRequestHandlerName());
			throw new Exception("HttpRequestHandler with name "+getRequestHandlerName()+" not found");
		} else {
			log.debug("{}",requestHandler);
		}
		return requestHandler;
	}
	
	public HttpServlet getDispatcherServlet(WebApplicationContext wctx) {
		// Given as an injected context, which the servlet does not close when it is destroyed: the
		// web context is shared by the servlets of the context path.
		MessageDispatcherServlet m = new MessageDispatcherServlet();
		m.setApplicationContext(wctx);
		return m;
	}

	/**
	 * An empty contextConfigLocation names no configuration file to load, and
	 * transformWsdlLocations makes the servlet rewrite location addresses in served WSDLs to the
	 * host and port of the incoming request.
	 */
	public Map<String,String> getInitParameters() {
		Map<String,String> map = new HashMap<String,String>();
    	map.put("contextConfigLocation", "");
    	map.put("transformWsdlLocations", "true");
		return map;
	}

	@Override
	public void registerRequestHandler(ApplicationContext appContext,
			String servletHandlerName, Object handler) throws Exception {
		// The context must be an AbstractApplicationContext whose bean factory is a
		// DefaultListableBeanFactory, or this cast throws ClassCastException; bean definitions can
		// only be added at runtime through that factory.
		DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory)((AbstractApplicationContext)appContext).getBeanFactory();
		BeanDefinition beanDefinition = null;

		// Only one mapping type is built; if payloadEndpoint and soapAction are both null or
		// empty, no definition exists and the exception below is thrown.
		if (payloadEndpoint!=null && payloadEndpoint.length()>0) {
			beanDefinition = getPayloadEndpointMapping((MessageEndpoint)handler);
		} else if (soapAction!=null && soapAction.length()>0) {
			beanDefinition = getSoapActionMapping((MessageEndpoint)handler);
		}
		if (beanDefinition==null) throw new Exception("Unable to register handler");

		// Interceptors are attached as the mapping's "interceptors" property, so they apply only
		// to requests resolved through this mapping.
		if (interceptorsRef!=null && !interceptorsRef.isEmpty()) {
			log.info("Interceptor reference found : {}",interceptorsRef);
			Object interceptors = appCtx.getBean(interceptorsRef);
			if (interceptors!=null) {
				EndpointInterceptor[] eia = null;
				if (interceptors instanceof EndpointInterceptor) {
					log.info("Single interceptor");
					eia = new EndpointInterceptor[1];
					eia[0]=(EndpointInterceptor)interceptors;
				} else if (interceptors instanceof EndpointInterceptor[]) {
					log.info("Multiple interceptors as array");
					eia = (EndpointInterceptor[])interceptors;
				} else if (interceptors instanceof List) {
					log.info("Multiple interceptors as list");
					List<EndpointInterceptor> l = (List)interceptors;
					// Each list element must be an EndpointInterceptor, or toArray fails with
					// ArrayStoreException.
					eia = l.toArray( new EndpointInterceptor[0]);
				} else {
					log.error("Unexpected instance of interceptor reference : {}",interceptors.getClass().getName());
				} 
				// For a bean of any other type the mapping is still registered, just without
				// interceptors.
				if (eia!=null) {
					beanDefinition.getPropertyValues().add("interceptors", eia);
				}
			} else {
				log.error("Interceptor bean(s) not found in context");
			}
		}
		
		// A fresh UUID-based name lets repeated registrations add separate mapping beans instead
		// of replacing one another, and the name is kept on the configurer so the bean can be
		// found again.
		this.setRegisteredBeanName("mapping."+ConnectUtils.getUUID());
		beanFactory.registerBeanDefinition(this.getRegisteredBeanName(), beanDefinition);
		
		if (wsdlLocation!=null && wsdlLocation.length()>0) {
			Resource resource = appCtx.getResource(wsdlLocation);
			String fileName = resource.getFilename();
			// The bean name is the file name without its extension, e.g.
			// "classpath:wsdl/orders.wsdl" gives "orders", so the dispatcher servlet serves it as
			// "orders.wsdl"; indexOf cuts at the first ".wsdl", so "a.wsdl.v2.wsdl" gives "a".
			if (fileName.endsWith(".wsdl")) {
				fileName = fileName.substring(0, fileName.indexOf(".wsdl"));
			}
			// If a bean of that name exists and is a SimpleWsdl11Definition it is reused as is; if
			// it is some other bean, only a warning is logged and no WSDL is registered.
			if (!appContext.containsBean(fileName)) {
			    BeanDefinition wsdlDefinition = BeanDefinitionBuilder
			            .rootBeanDefinition(SimpleWsdl11Definition.class.getName())
			            .addConstructorArgValue(resource)
			            .getBeanDefinition();

			    log.info("Register wsdldefinition with name {}",fileName);
			    log.debug("Resource {}",resource.toString());
			    beanFactory.registerBeanDefinition(fileName, wsdlDefinition);
			} else {
				if (!(appContext.getBean(fileName) instanceof SimpleWsdl11Definition)) {
					log.warn("A bean with the WSDL name {} already exists. Choose a different wsdl filename",fileName);
				}
			}
		}		
	}

	private BeanDefinition getPayloadEndpointMapping(MessageEndpoint handler) throws Exception {
        BeanDefinition beanDefinitionPayloadRootQNameEndpointMapping = BeanDefinitionBuilder
            .rootBeanDefinition(PayloadRootQNameEndpointMapping.class)
            .getBeanDefinition();
        MutablePropertyValues propValues = beanDefinitionPayloadRootQNameEndpointMapping.getPropertyValues();

        if (payloadEndpoint!=null && payloadEndpoint.length()>0) {
        	log.info("Registering mapping for payload endpoint {}",payloadEndpoint);
	        Properties props = new Properties();
	        props.put(payloadEndpoint, handler);
	        
	        propValues.add("mappings", props);
        } else {
        	log.info("Registering mapping for default endpoint");
	        propValues.add("defaultEndpoint", handler);
        }
		return beanDefinitionPayloadRootQNameEndpointMapping;
	}

	/**
	 * Same shape as the payload mapping, but the key is the SOAP action the client sends, e.g.
	 * "urn:placeOrder".
	 */
	private BeanDefinition getSoapActionMapping(MessageEndpoint handler) throws Exception {
        BeanDefinition beanDefinitionSoapActionEndpointMapping = BeanDefinitionBuilder
            .rootBeanDefinition(SoapActionEndpointMapping.class)
            .getBeanDefinition();
        MutablePropertyValues propValues = beanDefinitionSoapActionEndpointMapping.getPropertyValues();

        if (soapAction!=null && soapAction.length()>0) {
        	log.info("Registering mapping for soapaction "+soapAction);
	        Properties props = new Properties();
	        props.put(soapAction, handler);
	        
	        propValues.add("mappings", props);
        } else {
        	log.info("Registering mapping for default endpoint");
	        propValues.add("defaultEndpoint", handler);
        }
		return beanDefinitionSoapActionEndpointMapping;
	}

	public String getPayloadEndpoint() {
		return payloadEndpoint;
	}

	public void setPayloadEndpoint(String payloadEndpoint) {
		this.payloadEndpoint = payloadEndpoint;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getWsdlLocation() {
		return wsdlLocation;
	}

	public void setWsdlLocation(String wsdlLocation) {
		this.wsdlLocation = wsdlLocation;
	}

	public String getInterceptorsRef() {
		return interceptorsRef;
	}

	public void setInterceptorsRef(String interceptorsRef) {
		this.interceptorsRef = interceptorsRef;
	}

}
