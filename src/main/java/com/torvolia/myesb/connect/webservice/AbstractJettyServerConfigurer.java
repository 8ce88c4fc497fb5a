/*
 * Attaches one servlet endpoint to a Jetty server taken from the Spring context, creating a
 * connector, servlet context and servlet holder only when no matching one exists yet. Setters
 * supply host, port, paths and TLS settings; init() then ensures a connector for host:port, starts
 * the server, finds or builds a ServletContextHandler for the context path and virtual hosts,
 * binds the subclass's dispatcher servlet to pathSpec, and registers the subclass's request
 * handler in a shared web application context. Several configurers can share one server, context
 * handler and web context this way. setApplicationContext and init must run before destroy, which
 * stops and removes the context handler that init stored.
 */
package com.torvolia.myesb.connect.webservice;

import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractRefreshableApplicationContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.filter.RequestContextFilter;

/**
 * Subclasses supply the request handler, the dispatcher servlet, its init parameters and how the
 * handler is registered; this class does the Jetty wiring around them.
 */
public abstract class AbstractJettyServerConfigurer implements ApplicationContextAware, DisposableBean {

	private Logger log = LoggerFactory.getLogger(AbstractJettyServerConfigurer.class);
	protected ApplicationContext appCtx = null;
	private Server server = null;
	/**
	 * Base HTTP settings read from the bean named httpConfiguration; plain connectors use it
	 * directly and TLS connectors copy it.
	 */
	private HttpConfiguration http_config = null;

	private String jettyServerBeanName = "jettyServer";
	private String host = "localhost";
	private int port = 8080;
	private String contextPath;
	private String pathSpec;
	private String servletHandlerName;
	protected String requestHandlerName;
	/**
	 * Root web application context of the servlet context; reused when another configurer already
	 * stored one there, otherwise created in init().
	 */
	private XmlWebApplicationContext wctx = null;
	/**
	 * Bean name that destroy() removes from wctx; destroy skips unregistering while it is null.
	 */
	protected String registeredBeanName = null;
	/**
	 * Context handler found or created by init(); destroy() dereferences it, so init must have
	 * run.
	 */
	public ServletContextHandler servletContextHandler;

	/**
	 * Selects a plain or a TLS connector in init(); the keystore and truststore fields below are
	 * used only when true.
	 */
	private boolean secure = false;
	private String keyManagerPassword;
	private String keystore;
	private String keystorePassword;
	private String truststore;
	private String truststorePassword;
	private String certAlias;

	public abstract Object getRequestHandler() throws Exception;

	public abstract Servlet getDispatcherServlet();

	public abstract Map getInitParameters();

	public abstract void registerRequestHandler(ApplicationContext appCtx, String servletHandlerName, Object requestHandler) throws Exception;

	/**
	 * Must run after setApplicationContext. Repeating it with the same host, port, context path
	 * and pathSpec reuses the connector, context and mapping and only swaps the servlet instance.
	 */
	public void init() throws Exception {
		getServerFromContext();
		log.debug("save current thread context classloader and set jettyserver classloader");
		// Connectors are added and the server started with the server's class loader as thread
		// context loader; the finally block restores the caller's loader even if start fails.
		ClassLoader savedClassloader=Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader( server.getClass().getClassLoader());
		try {
			// A connector already bound to this host and port, for example one added by another
			// configurer, is reused rather than duplicated.
			if ( !checkConnector(host,port)) {
				if (!secure) {
					addHttpConnector(host, port);
				} else {
					addHttpsConnector(host, port, keyManagerPassword, keystore, keystorePassword, truststore, truststorePassword, certAlias);
				}
			}
			if ( !server.isStarted()) {
				log.info("Starting Jetty");
			    server.start();
			}
		} finally {
			log.debug("Restore current thread context classloader");
			Thread.currentThread().setContextClassLoader(savedClassloader);
		}


		
		// Virtual hosts pair the host name with "@" plus the port; Jetty reads an "@name" entry as
		// a connector name, and connectors here are named by their port, so localhost and 8080
		// give {"localhost", "@8080"}, tying the context to requests for localhost through the
		// connector named 8080.
		String virtualhost=host;
        String virtualhostport="@"+Integer.toString(port);
		String[] virtHosts=new String[]{virtualhost,virtualhostport};
		
		// The server's top handler must be a ContextHandlerCollection; any other handler type
		// fails this cast.
		ContextHandlerCollection contextHandlerCollection = (ContextHandlerCollection) server.getHandler();
		// Reuses a context registered earlier with the same path and an identical virtual host
		// array.
		servletContextHandler = getServletContextHandler(contextHandlerCollection, contextPath, virtHosts);
		
        if ( servletContextHandler==null) {
        	// SESSIONS makes the context wrap its ServletHandler in a SessionHandler, the layout
        	// the cast further down relies on.
        	servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        	servletContextHandler.setContextPath(contextPath);
        	servletContextHandler.setHandler(new ServletHandler());
        	servletContextHandler.setVirtualHosts(virtHosts);
            
        	FilterHolder fh = new FilterHolder();
        	// The filter exposes each REQUEST dispatch to Spring's request scope; inheritable so
        	// threads started while handling the request see it too.
        	RequestContextFilter rcf = new RequestContextFilter();
        	rcf.setThreadContextInheritable(true);
        	fh.setFilter(rcf);
        	EnumSet<DispatcherType> s = EnumSet.noneOf(DispatcherType.class);
        	s.add(DispatcherType.REQUEST);
        	servletContextHandler.addFilter(fh,pathSpec, s);
        	contextHandlerCollection.addHandler(servletContextHandler);

        	log.info("Context for contextPath {} on virtual host {}:{} created.",contextPath,virtualhost,port);

        	// Rebuilds the collection's path-to-context map so requests are routed to the new
        	// context.
        	contextHandlerCollection.mapContexts();
        }
      


        ServletMapping servletMapping=null;
        ServletHolder servletHolder=null;
		//Look for servlethandler and servletholder for pathSpec
		ServletHandler sh = (ServletHandler) (((SessionHandler) servletContextHandler.getHandler()).getHandler());
		// The first mapping that lists pathSpec exactly wins; its servlet name replaces the
		// configured servletHandlerName so the holder and the bean registration below use the same
		// name.
		search: if ( sh.getServletMappings()!=null && sh.getServletMappings().length>0) {
			for ( ServletMapping mapping : sh.getServletMappings()) {
				if ( mapping.getPathSpecs()!=null && mapping.getPathSpecs().length>0) {
					for ( String pSpec:mapping.getPathSpecs()) {
						if ( pSpec.equals(pathSpec)) {
							servletMapping=mapping;
							servletHandlerName=mapping.getServletName();
							servletHolder = sh.getServlet(servletHandlerName);
							log.debug("ServletMapping and ServletHolder for pathSpec {} found",pathSpec);
							break search;
						}
					}
				}
			}
		}
		// Without a match a new holder named servletHandlerName is added; its mapping is added
		// only after the handler has been registered.
		if ( servletHolder==null) {
			log.debug("ServletHolder was null, creating new ServletHolder");
			servletHolder = new ServletHolder();
			servletHolder.setName(servletHandlerName);
			sh.addServlet(servletHolder);
			if ( getInitParameters()!=null)
				servletHolder.setInitParameters(getInitParameters());
			log.debug("ServletMapping and ServletHolder for pathSpec created");
			log.debug("PathSpec {} maps to servlet {} and handler name {}",pathSpec,servletHandlerName,requestHandlerName);
        }
        
        // An existing servlet instance is destroyed before the new dispatcher servlet takes its
        // place, so a second init on the same pathSpec replaces the previous endpoint.
        if ( servletHolder.getServletInstance()!=null) {
			servletHolder.getServletInstance().destroy();
        }
        servletHolder.setServlet(this.getDispatcherServlet());

		ServletContext context = servletContextHandler.getServletContext();
		// Storing the web context under the root attribute lets every configurer on this servlet
		// context share one Spring web context.
		Object o = context.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
		if ( o!=null && o instanceof XmlWebApplicationContext) {
			wctx=(XmlWebApplicationContext) o;
		}
		if ( wctx==null ) {
			// The new context loads an empty bean file and has appCtx as parent, so it holds only
			// the registered handlers while beans of appCtx stay reachable.
			wctx = new XmlWebApplicationContext();
			wctx.setParent(appCtx);
			wctx.setConfigLocation("classpath:/META-INF/config/empty-context.xml");
			wctx.setServletContext(context);
			wctx.refresh();
			
			context.setAttribute(
					WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE,
					wctx);
			log.debug("New empty servlet context created");
		} else {
			log.debug("Servlet context already exists");
		}

		// Registration comes before the mapping is added and the context is started, so the
		// handler already exists in wctx when the servlet initialises.
		this.registerRequestHandler(wctx,servletHandlerName, this.getRequestHandler());


		// An existing mapping already points at this servlet name; setting the same array again
		// makes the ServletHandler recompute its mappings for the replaced holder.
		if ( servletMapping==null) {
			servletMapping = new ServletMapping();
			servletMapping.setServletName(servletHandlerName);
			servletMapping.setPathSpec(pathSpec);
			sh.addServletMapping(servletMapping);
		} else {
			sh.setServletMappings(sh.getServletMappings());
		}

		// A context added to the running server is not started by it.
		if (!servletContextHandler.isStarted()) {
			servletContextHandler.start();
		}
	}

	private ServletContextHandler getServletContextHandler( ContextHandlerCollection contexts, String contextPath, String virtHosts[]) {
    
		ServletContextHandler servletContextHandler=null;

		Handler handlers[] = contexts.getHandlers();
		if ( handlers!=null && handlers.length>0) {
			for ( Handler h:handlers) {
				if ( h instanceof ServletContextHandler) {
					ServletContextHandler sch = (ServletContextHandler)h;
					if ( sch.getContextPath().equals(contextPath) && 
							ArrayUtils.isEquals(virtHosts, sch.getVirtualHosts()) ) {
						servletContextHandler=sch;
						break;
					}
				}
			}
		}
		return servletContextHandler;
	}


	/**
	 * Looks up the Server under jettyServerBeanName and the HttpConfiguration under the fixed name
	 * httpConfiguration; both must exist in appCtx.
	 */
	private void getServerFromContext() throws Exception {
		server = appCtx.getBean(this.jettyServerBeanName, Server.class);
		if ( server == null) {
			log.error("JettyServer bean {} not found in context",jettyServerBeanName);
			throw new Exception("JettyServer bean "+jettyServerBeanName+" not found in context");
		}
		http_config = appCtx.getBean("httpConfiguration", HttpConfiguration.class);
	}

	/**
	 * True when some ServerConnector has the same host, ignoring case, and the same port;
	 * connectors without a host, or of other types, never match.
	 */
	private boolean checkConnector(String host, int port) {
        Connector[] connectors = server.getConnectors();
        boolean connectorExists = false;
        if (connectors != null) {
                for (Connector connector : connectors) {
                        if (connector instanceof ServerConnector) {
                                ServerConnector sconnector = (ServerConnector)connector;
                                if (sconnector.getHost() != null && sconnector.getHost().equalsIgnoreCase(host)) {
                                        if (sconnector.getPort() == port) {
                                                connectorExists = true;
                                                log.debug("Connector exists : {}:{}", host, port);
                                        }
                                }
                        }
                }
        }
        return connectorExists;
	}

	/**
	 * Needs a context based on AbstractRefreshableApplicationContext, such as wctx, with a
	 * DefaultListableBeanFactory underneath.
	 */
	private void unregisterRequestHandler(ApplicationContext appContext, String beanName) throws Exception {
		DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) ((AbstractRefreshableApplicationContext) 
				 appContext).getBeanFactory();
		log.debug("Unregister requesthandler {}",beanName);
		beanFactory.removeBeanDefinition(beanName);
	}

	/*
	 * 
	 * Getters and Setters
	 * 
	 */
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getPathSpec() {
		return pathSpec;
	}

	public void setPathSpec(String pathSpec) {
		this.pathSpec = pathSpec;
	}

	public String getServletHandlerName() {
		return servletHandlerName;
	}

	public void setServletHandlerName(String servletHandlerName) {
		this.servletHandlerName = servletHandlerName;
	}

	public String getRequestHandlerName() {
		return requestHandlerName;
	}

	public void setRequestHandlerName(String requestHandlerName) {
		this.requestHandlerName = requestHandlerName;
	}

	public String getJettyServerBeanName() {
		return jettyServerBeanName;
	}

	public void setJettyServerBeanName(String jettyServerBeanName) {
		this.jettyServerBeanName = jettyServerBeanName;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.appCtx = applicationContext; 
	}


	/**
	 * Stops the holders, the ServletHandler, the session handler and the context in that order,
	 * then removes the context from the collection and remaps paths; the connector and server are
	 * left running for other configurers.
	 */
	@Override
	public void destroy() throws Exception {
		ContextHandlerCollection contextHandlerCollection = (ContextHandlerCollection) server.getHandler();
        log.debug("Removing context handler for context path {}",servletContextHandler.getContextPath());

		ServletHandler sh = (ServletHandler) (((SessionHandler) servletContextHandler.getHandler()).getHandler());
		for ( ServletHolder h:sh.getServlets() ) {
			h.stop();
		}
		sh.stop();
		servletContextHandler.getHandler().stop();
		servletContextHandler.stop();

        contextHandlerCollection.removeHandler(servletContextHandler);
		
        contextHandlerCollection.mapContexts();
        
        if ( wctx!=null && registeredBeanName!=null ) {
        	this.unregisterRequestHandler(wctx,registeredBeanName);  	
        }
	}


	public boolean isSecure() {
		return secure;
	}


	public void setSecure(boolean secure) {
		this.secure = secure;
	}


	public String getKeyManagerPassword() {
		return keyManagerPassword;
	}


	public void setKeyManagerPassword(String keyManagerPassword) {
		this.keyManagerPassword = keyManagerPassword;
	}


	public String getKeystore() {
		return keystore;
	}


	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}


	public String getKeystorePassword() {
		return keystorePassword;
	}


	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}


	public String getTruststore() {
		return truststore;
	}


	public void setTruststore(String truststore) {
		this.truststore = truststore;
	}


	public String getTruststorePassword() {
		return truststorePassword;
	}


	public void setTruststorePassword(String truststorePassword) {
		this.truststorePassword = truststorePassword;
	}

	public String getCertAlias() {
		return certAlias;
	}

	public void setCertAlias(String certAlias) {
		this.certAlias = certAlias;
	}

	public void addHttpConnector(String host, int port) throws Exception {
		if (! this.checkConnector(host, port)) {
			log.info("Add http connector {}:{}",host,port);
			ServerConnector http = new ServerConnector(server,
					new ConnectionFactory[]{new HttpConnectionFactory(http_config)});
			http.setHost(host);
			http.setPort(port);
			http.setIdleTimeout(30000L);
			http.setName(Integer.toString(port));

			server.addConnector(http);
			if ( server.isRunning()) {
				log.debug("Starting http connector {}:{}",host,port);
				http.start();
			}
		}
	}

	/**
	 * Builds a TLS connector: the SslConnectionFactory handles the TLS layer and hands the stream
	 * to its next protocol, http/1.1, served by the HttpConnectionFactory.
	 */
	public void addHttpsConnector(String host, int port, String keyManagerPassword, String keystore, String keystorePassword,
			String truststore, String truststorePassword, String certAlias) throws Exception {
	
		if (! this.checkConnector(host, port)) {
				log.info("Add https connector {}:{}",host,port);
		    	SslContextFactory sslContextFactory = new SslContextFactory();
		    	sslContextFactory.setKeyStorePath(keystore);
		    	sslContextFactory.setKeyStorePassword(keystorePassword);
		    	sslContextFactory.setKeyManagerPassword(keyManagerPassword);
		    	sslContextFactory.setTrustStorePath(truststore);
		    	sslContextFactory.setTrustStorePassword(truststorePassword);
		    	// With a null or empty alias the choice of key from the key store is left to
		    	// Jetty.
		    	if ( certAlias!=null && !certAlias.isEmpty()) {  
		    		sslContextFactory.setCertAlias(certAlias);
		    	}	
	
				// Copies the shared http_config so that adding SecureRequestCustomizer, which
				// marks requests as secure, does not affect plain connectors.
				HttpConfiguration https_config = new HttpConfiguration(http_config);
				https_config.addCustomizer(new SecureRequestCustomizer());
				
				ServerConnector sslConnector = new ServerConnector(server,
						new ConnectionFactory[]{new SslConnectionFactory(sslContextFactory, "http/1.1"),
						new HttpConnectionFactory(https_config)});
				sslConnector.setHost(host);
				sslConnector.setPort(port);
				// Named by port like plain connectors, so the "@port" virtual host set by init()
				// matches it.
				sslConnector.setName(Integer.toString(port));
				server.addConnector(sslConnector);
				if ( server.isRunning()) {
					log.debug("Starting https connector {}:{}",host,port);
					sslConnector.start();
				}
		}
	}

	
}
