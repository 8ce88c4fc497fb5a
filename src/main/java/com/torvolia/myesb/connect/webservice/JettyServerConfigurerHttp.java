/*
 * Serves a Spring HttpRequestHandler bean through an HttpRequestHandlerServlet. The handler is
 * looked up in the application context by requestHandlerName and registered as a singleton, under
 * the servletHandlerName argument, in the context given to registerRequestHandler.
 * HttpRequestHandlerServlet finds its target bean in the root web application context by its own
 * servlet name, so the servlet name and the registered bean name must be the same.
 */
package com.torvolia.myesb.connect.webservice;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.web.HttpRequestHandler;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.HttpRequestHandlerServlet;

public class JettyServerConfigurerHttp extends AbstractJetty92ServerConfigurer {
	private Logger log = LoggerFactory.getLogger(JettyServerConfigurerHttp.class);

	/*
	 * (non-Javadoc)
	 * @see com.torvolia.myesb.connect.webservice.AbstractJetty92ServerConfigurer#getRequestHandler()
	 */
	@Override
	public Object getRequestHandler() throws Exception {
		// Lookup request handler
		HttpRequestHandler requestHandler = appCtx
				.getBean(getRequestHandlerName(), HttpRequestHandler.class);
		if (requestHandler == null) {
			log.error("HttpRequestHandler with name {} not found",getRequestHandlerName());
			throw new Exception("HttpRequestHandler with name "+getRequestHandlerName()+" not found");
		}
		return requestHandler;
	}

	@Override
	public HttpServlet getDispatcherServlet(WebApplicationContext wctx) {
		return new HttpRequestHandlerServlet();
	}

	@Override
	public Map<String,String> getInitParameters() {
		Map<String, String> map  = new HashMap<String, String>();
		// An empty contextConfigLocation is the only init parameter handed to the servlet holder.
		map.put("contextConfigLocation", "");
		return map;
	}

	@Override
	public void registerRequestHandler(ApplicationContext appCtx, String servletHandlerName, Object requestHandler) throws Exception {
		// The context must be an AbstractApplicationContext backed by a
		// DefaultListableBeanFactory; registerSingleton fails when the name is already bound, so
		// one name can be registered only once per context.
		DefaultListableBeanFactory beanFactory = ((DefaultListableBeanFactory) ((AbstractApplicationContext) appCtx).getBeanFactory());
		log.debug("Registering request hanlder: "+servletHandlerName+" "+requestHandler.toString());
		beanFactory.registerSingleton(servletHandlerName,requestHandler);
    }
 
}
