/*
 * Attaches a subclass-supplied dispatcher servlet and request handler to an embedded Jetty server
 * taken from the Spring context, at a given host, port, context path and path spec. init works
 * under a lock. It adds an HTTP or HTTPS connector unless one already matches host and port. It
 * then finds or creates a ServletContextHandler for the context path and virtual hosts, and finds
 * or creates a child XmlWebApplicationContext stored as that servlet context's root attribute.
 * Next it registers the handler, reuses or adds a servlet holder, bumps a per-servlet user count
 * and starts what is not yet running. destroy lowers the count and tears down only what no other
 * configurer still uses.
 */
package com.torvolia.myesb.connect.webservice;

import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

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
import org.eclipse.jetty.servlet.BaseHolder;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.util.ArrayUtil;
import org.eclipse.jetty.util.log.Slf4jLog;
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
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.filter.RequestContextFilter;

/**
 * Subclasses supply the request handler, the dispatcher servlet bound to the web context, and the
 * way the handler is registered; init calls getRequestHandler, registerRequestHandler and
 * getDispatcherServlet in that order.
 */
public abstract  class AbstractJetty92ServerConfigurer implements ApplicationContextAware, DisposableBean {

	private Logger log = LoggerFactory.getLogger(AbstractJetty92ServerConfigurer.class);

	protected ApplicationContext appCtx = null;
	protected Server server = null;
	/**
	 * Loaded from the bean named httpConfiguration; plain connectors use it directly and HTTPS
	 * connectors use a copy of it.
	 */
	private HttpConfiguration http_config = null;
	private String jettyServerBeanName = "jettyServer";
	private String host = "localhost";
	private int port = 8080;
	private String contextPath;
	private String pathSpec;
	private String servletHandlerName;
	private String requestHandlerName;
	/**
	 * Shared by every configurer of the same servlet context through the root web application
	 * context attribute, so the first one creates it and later ones reuse it.
	 */
	private XmlWebApplicationContext wctx = null;
	/**
	 * Only when this is set does destroy remove a bean definition of this name from wctx.
	 */
	private String registeredBeanName = null;
	private ServletContextHandler servletContextHandler;
	private ServletContext context = null;
	private boolean secure = false;
	private String keyManagerPassword;
	private String keystore;
	private String keystorePassword;
	private String truststore;
	private String truststorePassword;
	private String certAlias;
	/**
	 * An instance field, so it serializes init on this configurer only; separate configurers
	 * sharing one server do not exclude each other through it.
	 */
	private final Object lock = new Object();
	/** Prefix of the context handler attribute counting the configurers of a servlet. */
	private static final String USERS = "myesb.servlet.users.";

	public abstract Object getRequestHandler() throws Exception;

	public abstract HttpServlet getDispatcherServlet(WebApplicationContext wctx);

	public abstract Map<String, String> getInitParameters();

	public abstract void registerRequestHandler(ApplicationContext appCtx, String name, Object requestHandler)
			throws Exception;

	public void init() throws Exception {

		synchronized (lock) {

			// Must come first: the connector check and the connector builders below read server
			// and http_config.
			getServerFromContext();
			log.debug("save current thread context classloader and set jettyserver classloader");
			ClassLoader savedClassloader = Thread.currentThread().getContextClassLoader();
			// Connectors are built with Jetty's class loader as the thread context loader; the
			// finally block restores the caller's loader even if building throws.
			Thread.currentThread().setContextClassLoader(server.getClass().getClassLoader());
			try {
				// The secure flag is not compared, so if any connector already serves this host
				// and port, it is reused whether it is HTTP or HTTPS.
				if (!checkConnector(this.host, this.port)) {
					if (!this.secure) {
						addHttpConnector(this.host, this.port);
					} else {
						addHttpsConnector(this.host, this.port, this.keyManagerPassword, this.keystore,
								this.keystorePassword, this.truststore, this.truststorePassword, this.certAlias);
					}
				}
			} finally {
				log.debug("Restore current thread context classloader");
				Thread.currentThread().setContextClassLoader(savedClassloader);
			}

			String virtualhost = this.host;
			// For host localhost and port 8080 this gives {"localhost", "@8080"}; the "@8080"
			// entry refers to the connector named "8080", since connectors are named after their
			// port.
			String virtualhostport = "@" + Integer.toString(this.port);
			String[] virtHosts = { virtualhost, virtualhostport };

			// Assumes the server's top handler is a ContextHandlerCollection; any other handler
			// type fails this cast.
			ContextHandlerCollection contexts = (ContextHandlerCollection) server.getHandler();

			// Returns null unless a context has the same path and the same virtual host array,
			// element by element.
			this.servletContextHandler = getServletContextHandler(contexts, this.contextPath, virtHosts);

			// check if servletcontext exist already
			if (this.servletContextHandler == null) {

				log.debug("Creating new ServletContextHandler");

				// The SESSIONS option wraps the ServletHandler in a SessionHandler; destroy
				// depends on exactly this nesting when it unwraps the handlers.
				this.servletContextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
				// No Default404Servlet beside the consumers' servlets, so that destroy counts only
				// theirs (an unmapped path is answered 404 all the same).
				this.servletContextHandler.getServletHandler().setEnsureDefaultServlet(false);
				this.servletContextHandler.setContextPath(this.contextPath);

				this.servletContextHandler.setServer(this.server);

				this.servletContextHandler.setVirtualHosts(virtHosts);
				this.servletContextHandler.setLogger(new Slf4jLog());
				// The listener and the filter make the current request available to Spring beans,
				// and inheritable threads see it too; the filter covers only REQUEST dispatches.
				this.servletContextHandler.addEventListener(new RequestContextListener());
				FilterHolder fh = new FilterHolder();

				RequestContextFilter rcf = new RequestContextFilter();
				rcf.setThreadContextInheritable(true);
				fh.setFilter(rcf);
				EnumSet<DispatcherType> s = EnumSet.noneOf(DispatcherType.class);
				s.add(DispatcherType.REQUEST);
				// The filter is added only when the context is created, so it uses the pathSpec of
				// the configurer that created the context.
				this.servletContextHandler.addFilter(fh, this.pathSpec, s);
			} else {
				// reuse exisiting servletcontext
				log.debug("Reusing existing servlet for: " + this.servletContextHandler.getContextPath());
			}

			// get servletMapping for given path if present
			ServletMapping servletMapping = null;
			ServletHolder holder = null;
			ServletHandler sh = this.servletContextHandler.getServletHandler();

			if (sh.getServletMappings() != null && sh.getServletMappings().length > 0) {

				for (ServletMapping mapping : sh.getServletMappings()) {
					if (mapping.getPathSpecs() != null && mapping.getPathSpecs().length > 0) {
						for (String pSpec : mapping.getPathSpecs()) {
							if (pSpec.equals(this.pathSpec)) {
								servletMapping = mapping;
								this.servletHandlerName = mapping.getServletName();
								holder = sh.getServlet(this.servletHandlerName);

								log.debug("ServletMapping and ServletHolder for pathSpec {} found", this.pathSpec);
								break; // mapping found
							}
						}
						if (servletMapping != null) {
							break; // mapping found
						}
					}
				}
			}

			this.context = this.servletContextHandler.getServletContext();
			// The instanceof test also excludes null, so wctx keeps whatever it held before if no
			// usable web context is stored.
			Object o = this.context.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
			if (o != null && o instanceof XmlWebApplicationContext) {
				this.wctx = (XmlWebApplicationContext) o;
			}

			if (this.wctx == null) {

				log.debug("Adding new XmlWebApplicationContext");

				this.wctx = new XmlWebApplicationContext();
				// With the main context as parent, beans defined there can be resolved from this
				// otherwise empty web context.
				this.wctx.setParent(this.appCtx);
				this.wctx.setConfigLocation("classpath:/META-INF/config/empty-context.xml");

				this.wctx.setServletContext(this.context);
				// The context is refreshed before it is published as the root attribute, so other
				// configurers that find it get a ready context.
				this.wctx.refresh();

				this.context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, this.wctx);

				log.debug("New empty context created");

			} else {
				log.debug("ServletContext already exists");
			}

			// This runs on every init, including when an existing holder is reused. The handler goes
			// into this servlet context's own web context, where destroy removes it, so that the
			// dispatcher servlets of other contexts do not see it.
			registerRequestHandler(this.wctx, this.servletHandlerName, getRequestHandler());

			// add servlet
			Servlet s = getDispatcherServlet(this.wctx);
			// A new holder is created only when no mapping for pathSpec exists; a reused holder
			// keeps its current servlet and s is not installed.
			if (holder == null) {
				log.debug("Creating new ServletHolder");
				holder = this.servletContextHandler.getServletHandler()
						.newServletHolder(BaseHolder.Source.EMBEDDED);
				holder.setName(this.servletHandlerName);
				holder.setServlet(s);
				this.servletContextHandler.addServlet(holder, this.pathSpec);
			} else {
				log.debug("Reusing Existing Holder");
			}
			// The configurers using each servlet are counted, so that destroy leaves a servlet or
			// context that others still use.
			Integer users = (Integer) this.servletContextHandler.getAttribute(USERS + this.servletHandlerName);
			// The key is the prefix plus the servlet name. Two configurers sharing servlet "disp"
			// leave the count at 2, so the first destroy brings it to 1 and removes nothing.
			this.servletContextHandler.setAttribute(USERS + this.servletHandlerName, users == null ? 1 : users + 1);
			log.info("Context for contextPath {} on virtual host {}:{} created.", this.contextPath, virtualhost,
					this.port);

			// Guards against adding the same context to the collection twice when it is reused.
			if (!ArrayUtils.contains(contexts.getHandlers(), this.servletContextHandler)) {
				contexts.addHandler(this.servletContextHandler);
			}

			if (!this.servletContextHandler.isRunning()) {
				this.servletContextHandler.start();
			}

			// Rebuilds the path and virtual-host mapping so that a context added to a running
			// server receives requests.
			contexts.mapContexts();

			if (servletMapping != null) {
				// re-set the existing mappings so the servlet handler rebuilds its path mapping
				sh.setServletMappings(sh.getServletMappings());
			}

			// Starts the server only on the first init; on later inits the server is already
			// running, so the context and any new connector are started on their own.
			if (!this.server.isStarted()) {
				log.debug("Starting Jetty");
				this.server.start();
			}

		}
	}

	/**
	 * Looks up the server under jettyServerBeanName and the shared HttpConfiguration under the
	 * fixed name httpConfiguration.
	 */
	private void getServerFromContext() throws Exception {
		this.server = this.appCtx.getBean(this.jettyServerBeanName, Server.class);
		if (this.server == null) {
			this.log.error("JettyServer bean {} not found in context", this.jettyServerBeanName);
			throw new Exception("JettyServer bean " + this.jettyServerBeanName + " not found in context");
		}

		this.http_config = this.appCtx.getBean("httpConfiguration", HttpConfiguration.class);
	}

	/**
	 * Returns the first ServletContextHandler matching both path and virtual hosts, or null when
	 * there are no handlers or none match.
	 */
	private ServletContextHandler getServletContextHandler(ContextHandlerCollection contexts,
			String contextPath, String[] virtHosts) {
		ServletContextHandler servletContextHandler = null;
		Handler[] handlers = contexts.getHandlers();
		if ((handlers != null) && (handlers.length > 0))
			for (Handler h : handlers)
				if (h instanceof ServletContextHandler) {
					ServletContextHandler sch = (ServletContextHandler) h;
					if (sch.getContextPath().equals(contextPath)
							&& ArrayUtils.isEquals(virtHosts, sch.getVirtualHosts())) {
						servletContextHandler = sch;
						break;
					}
				}
		this.log.debug("Found servletContextHandler: " + servletContextHandler);
		return servletContextHandler;
	}

	/**
	 * Connectors with a null host never match, and the loop does not stop early; the result is
	 * true if any ServerConnector has this host (ignoring case) and port.
	 */
	private boolean checkConnector(String host, int port) {
		boolean connectorExists = false;

		Connector[] connectors = this.server.getConnectors();
		if (connectors != null) {
			for (Connector connector : connectors) {
				if (connector instanceof ServerConnector) {
					ServerConnector sconnector = (ServerConnector) connector;
					if (sconnector.getHost() != null)
						if (sconnector.getHost().equalsIgnoreCase(host)
								&& sconnector.getPort() == port) {
							connectorExists = true;
							this.log.debug("Connector exists : {}:{}", host, port);
						}
				}
			}
		}
		return connectorExists;
	}

	/**
	 * Assumes a refreshable context backed by a DefaultListableBeanFactory, which an
	 * XmlWebApplicationContext provides.
	 */
	private void unregisterRequestHandler(ApplicationContext appCtx, String name) throws Exception {
		DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) ((AbstractRefreshableApplicationContext) appCtx)
				.getBeanFactory();
		this.log.debug("Unregister requesthandler {}", name);
		beanFactory.removeBeanDefinition(name);
	}

	public String getHost() {
		return this.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getContextPath() {
		return this.contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getPathSpec() {
		return this.pathSpec;
	}

	public void setPathSpec(String pathSpec) {
		this.pathSpec = pathSpec;
	}

	public String getServletHandlerName() {
		return this.servletHandlerName;
	}

	public void setServletHandlerName(String servletHandlerName) {
		this.servletHandlerName = servletHandlerName;
	}

	public String getRequestHandlerName() {
		return this.requestHandlerName;
	}

	public void setRequestHandlerName(String requestHandlerName) {
		this.requestHandlerName = requestHandlerName;
	}

	public String getJettyServerBeanName() {
		return this.jettyServerBeanName;
	}

	public void setJettyServerBeanName(String jettyServerBeanName) {
		this.jettyServerBeanName = jettyServerBeanName;
	}

	/**
	 * Spring calls this before init; init and getServerFromContext read appCtx and fail without
	 * it.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.appCtx = applicationContext;
	}

	/**
	 * Requires a completed init. A servlet that other configurers still use stays. The last user of
	 * a servlet in a context with other servlets removes that servlet, its mapping and its request
	 * handler. The last user of the context stops servlets, then the ServletHandler, SessionHandler
	 * and context, innermost first, then removes the context and remaps so requests stop reaching it.
	 */
	public void destroy() throws Exception {
		// Needs the server and context set by a completed init.
		ContextHandlerCollection contextHandlerCollection = (ContextHandlerCollection) this.server.getHandler();

		// Unwraps context, then SessionHandler, then ServletHandler, the nesting created by the
		// SESSIONS option.
		ServletHandler sh = (ServletHandler) ((SessionHandler) this.servletContextHandler
				.getHandler()).getHandler();
		// Unboxing fails with a NullPointerException if init never set the count for this servlet
		// name.
		int users = (Integer) this.servletContextHandler.getAttribute(USERS + this.servletHandlerName) - 1;
		this.servletContextHandler.setAttribute(USERS + this.servletHandlerName, users);
		// A length above 1 means other servlets remain in the context, so only this one is removed
		// and the context stays.
		if (users == 0 && sh.getServlets().length > 1) {
			this.log.debug("Removing servlet {} from context path {}", this.servletHandlerName,
					this.servletContextHandler.getContextPath());
			ServletHolder holder = sh.getServlet(this.servletHandlerName);
			holder.stop();
			sh.setServletMappings(
					ArrayUtil.removeFromArray(sh.getServletMappings(), sh.getServletMapping(this.pathSpec)));
			sh.setServlets(ArrayUtil.removeFromArray(sh.getServlets(), holder));
			DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) this.wctx.getBeanFactory();
			// The servlet's singleton in the web context is destroyed only if one exists under
			// servletHandlerName.
			if (beanFactory.containsSingleton(this.servletHandlerName)) {
				beanFactory.destroySingleton(this.servletHandlerName);
			}
		} else if (users == 0) {
			this.log.debug("Removing context handler for context path {}", this.servletContextHandler.getContextPath());
			for (ServletHolder h : sh.getServlets()) {
				h.stop();
			}
			// Stops each holder, then the ServletHandler, the SessionHandler and the context,
			// innermost first, before removing it.
			sh.stop();
			this.servletContextHandler.getHandler().stop();
			this.servletContextHandler.stop();
			contextHandlerCollection.removeHandler(this.servletContextHandler);

			// Remapping after removal stops requests for this context path from reaching the
			// removed handler.
			contextHandlerCollection.mapContexts();
		}
		// Runs on every destroy, whatever the remaining count.
		if ((this.wctx != null) && (this.registeredBeanName != null)) {
			unregisterRequestHandler(this.wctx, this.registeredBeanName);
		}
	}

	public boolean isSecure() {
		return this.secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getKeyManagerPassword() {
		return this.keyManagerPassword;
	}

	public void setKeyManagerPassword(String keyManagerPassword) {
		this.keyManagerPassword = keyManagerPassword;
	}

	public String getKeystore() {
		return this.keystore;
	}

	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	public String getKeystorePassword() {
		return this.keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getTruststore() {
		return this.truststore;
	}

	public void setTruststore(String truststore) {
		this.truststore = truststore;
	}

	public String getTruststorePassword() {
		return this.truststorePassword;
	}

	public void setTruststorePassword(String truststorePassword) {
		this.truststorePassword = truststorePassword;
	}

	public String getCertAlias() {
		return this.certAlias;
	}

	public void setCertAlias(String certAlias) {
		this.certAlias = certAlias;
	}

	/**
	 * Public and rechecks host and port, so calling it for a connector that already exists does
	 * nothing.
	 */
	public void addHttpConnector(String host, int port) throws Exception {
		if (!(checkConnector(host, port))) {

			this.log.info("Add http connector {}:{}", host, port);
			ServerConnector http = new ServerConnector(this.server, new ConnectionFactory[] { new HttpConnectionFactory(this.http_config) });
			http.setHost(host);
			http.setPort(port);
			// Idle connections are closed after 30000 ms.
			http.setIdleTimeout(30000L);
			// Named by its port, which lets a virtual host entry such as "@8080" select this
			// connector.
			http.setName(Integer.toString(port));
			this.server.addConnector(http);
			// A connector added to a running server must be started here; on a stopped server,
			// starting the server starts it.
			if (this.server.isRunning()) {
				this.log.debug("Starting http connector {}:{}", host, port);
				http.start();
			}
		}
	}

	public void addHttpsConnector(String host, int port, String keyManagerPassword,
			String keystore, String keystorePassword, String truststore, String truststorePassword, String certAlias)
			throws Exception {
		if (!(checkConnector(host, port))) {

			this.log.info("Add https connector {}:{}", host, port);
			SslContextFactory sslContextFactory = new SslContextFactory();
			sslContextFactory.setKeyStorePath(keystore);
			sslContextFactory.setKeyStorePassword(keystorePassword);
			sslContextFactory.setKeyManagerPassword(keyManagerPassword);
			sslContextFactory.setTrustStorePath(truststore);
			sslContextFactory.setTrustStorePassword(truststorePassword);
			// A cert alias is applied only when non-null and non-empty; otherwise the factory
			// keeps its default key choice.
			if ((certAlias != null) && (!(certAlias.isEmpty())))
				sslContextFactory.setCertAlias(certAlias);

			// A copy of the shared configuration, so the SecureRequestCustomizer, which marks
			// requests as secure, does not affect plain HTTP connectors.
			HttpConfiguration https_config = new HttpConfiguration(this.http_config);
			https_config.addCustomizer(new SecureRequestCustomizer());

			// TLS is handled first and then hands the decrypted bytes to HTTP/1.1, the protocol
			// named for the SSL factory.
			ServerConnector sslConnector = new ServerConnector(this.server, new ConnectionFactory[] {
					new SslConnectionFactory(sslContextFactory, "http/1.1"), new HttpConnectionFactory(https_config) });

			sslConnector.setHost(host);
			sslConnector.setPort(port);

			sslConnector.setName(Integer.toString(port));
			this.server.addConnector(sslConnector);
			// As with plain HTTP, a running server needs the new connector started explicitly.
			if (this.server.isRunning()) {
				this.log.debug("Starting https connector {}:{}", host, port);
				sslConnector.start();
			}
		}
	}

	public String getRegisteredBeanName() {
		return this.registeredBeanName;
	}

	public void setRegisteredBeanName(String registeredBeanName) {
		this.registeredBeanName = registeredBeanName;
	}

}
