/*
 * Wraps any service object as a Spring Integration service activator that is also managed over
 * JMX. A message whose payload is a ConnectMessage is traced and turned into a plain object by the
 * input transformer. That object goes to the service in one of three ways: MyESBService.invoke, a
 * JSR-223 script processor, or a public single-Object-argument method found by reflection in the
 * constructor. The result is then written back into ConnectMessages by the output transformer. The
 * running flag is shared by the JMX start, stop and isRunning members and by service(); it decides
 * whether messages are processed or returned as they came. The ApplicationContext is kept only so
 * getServiceMBean can look up the "mbeanServer" bean.
 */
package com.torvolia.myesb.connect.service;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.component.AbstractBase;
import com.torvolia.myesb.connect.log.TraceLogger;
import com.torvolia.myesb.connect.transformer.ConnectMessageToObjectTransformer;
import com.torvolia.myesb.connect.transformer.ObjectToConnectMessageTransformer;
import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.scripting.jsr223.ScriptExecutingMessageProcessor;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedNotification;
import org.springframework.jmx.export.annotation.ManagedNotifications;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.export.notification.NotificationPublisherAware;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.util.Assert;

/**
 * Declares the three notification types that isRunning, start and stop publish.
 */
@ManagedNotifications(value = {
	    @ManagedNotification(name = "component.state", 
	            notificationTypes = "component.state", 
	            description = "Reports the current component state"),
	    @ManagedNotification(name = "component.state.start", 
	            notificationTypes = "component.state.start", 
	            description = "Reports the component is started"),
	    @ManagedNotification(name = "component.state.stop", 
	            notificationTypes = "component.state.stop", 
	            description = "Reports the component is stopped")

		})
@ManagedResource(objectName = "com.torvolia.myesb.connect.management:type=Adapter,adapterName=adaptername,channelName=channelname,componentType=service,bean=bean", 
		description = "MyESBGenericService")
public class MyESBGenericService extends AbstractBase implements ApplicationContextAware, NotificationPublisherAware {
	private Logger log = LoggerFactory.getLogger(MyESBGenericService.class);

	private Object service = null;
	// Set only when the service is neither a script processor nor a MyESBService; for those two
	// kinds it stays null and is never used.
	private Method serviceMethod = null;
	// Starts true, so messages are processed before any JMX start call. Volatile so that a change
	// made by a JMX operation is seen by threads already running service().
	private volatile boolean running = true;
	private ConnectMessageToObjectTransformer toObjectTransformer;
	private ObjectToConnectMessageTransformer toConnectMessageTransformer;
	// The target method must declare exactly one parameter of type Object. A method named "handle"
	// that takes a String does not match.
	private static final Class<?>[] paramTypes = { Object.class };
	private ApplicationContext ctx = null;
	private String defaultMBeanDomain = "com.torvolia.myesb";
	private TraceLogger traceLogger = new TraceLogger();

	public MyESBGenericService(Object service, String methodName) throws SecurityException, NoSuchMethodException {
		super();
		log.info("Create generic service of type {}", service.getClass().getName());
		Assert.notNull(service, "Service can not be null");
		this.service = service;
		if (service instanceof ScriptExecutingMessageProcessor) {
			log.info("Script detected!");
			// script runner
		} else if (!(service instanceof MyESBService)) {
			Assert.notNull(methodName, "method must be defined if service not instance of MyESBService interface");
			// getMethod searches public methods, inherited ones included. If none matches it
			// throws NoSuchMethodException, which fails construction.
			serviceMethod = service.getClass().getMethod(methodName, paramTypes);
			Assert.notNull(serviceMethod, "method " + methodName + " not found in service");
		}
	}

	@ManagedAttribute
	public String getDefaultMBeanDomain() {
		return defaultMBeanDomain;
	}

	public void setDefaultMBeanDomain(String defaultMBeanDomain) {
		this.defaultMBeanDomain = defaultMBeanDomain;
	}

	public ConnectMessageToObjectTransformer getToObjectTransformer() {
		return toObjectTransformer;
	}

	public void setToObjectTransformer(ConnectMessageToObjectTransformer toObjectTransformer) {
		this.toObjectTransformer = toObjectTransformer;
	}

	public ObjectToConnectMessageTransformer getToConnectMessageTransformer() {
		return toConnectMessageTransformer;
	}

	public void setToConnectMessageTransformer(ObjectToConnectMessageTransformer toConnectMessageTransformer) {
		this.toConnectMessageTransformer = toConnectMessageTransformer;
	}

	@ManagedAttribute
	public boolean isRunning() {
		// For a MyESBService the flag is refreshed from the service itself, so a service stopped
		// on its own is reported as not running.
		if (service instanceof MyESBService) {
			this.running = ((MyESBService) service).isRunning();
		}
		// Every read of this attribute also publishes a component.state notification when a
		// publisher is present.
		if (hasPublisher()) {
			if (running) {
				sendNotification("component.state", "Component " + getName() + " is running");
			} else {
				sendNotification("component.state", "Component " + getName() + " is not running");
			}
		}
		return this.running;
	}
	@ManagedAttribute
	public String getName() {
		// With adapter "a", channel "c" and a service class FooService that does not extend
		// AbstractMyESBService, the name is "a.c.FooService".
		String name = getAdapterName() + "." + getChannelName()+".";
		if (service instanceof AbstractMyESBService) {
			name = name +((AbstractMyESBService) service).getName();
		} else {
			name = name +service.getClass().getSimpleName();
		}
		return name;
	}

	@ManagedOperation
	public void start() {
		if (service instanceof MyESBService) {
			((MyESBService) service).start();
		}
		// The service is started before the flag is set, so messages are not handed to it before
		// its start returns.
		this.running = true;
		sendNotification("component.state.start", "Component " + getName() + " is started");
	}

	@ManagedOperation
	public void stop() {
		// The flag is cleared before the service is stopped, so messages arriving during shutdown
		// are passed through rather than sent to a stopping service.
		this.running = false;
		if (service instanceof MyESBService) {
			((MyESBService) service).stop();
		}
		sendNotification("component.state.stop", "Component " + getName() + " is stopped");

	}

	// Returns one of four things: a rebuilt Message, a bare List of ConnectMessages, null (no
	// output), or the untouched input when not running. A payload that is not a ConnectMessage
	// also yields null. The assertions sit outside the try, so their IllegalArgumentException is
	// not wrapped.
	@ServiceActivator
	public Object service(Message<?> message) throws Exception {
		Assert.notNull(service, "no service defined");
		Assert.notNull(toObjectTransformer, "no input transformer defined");

		Object result = null;
		if (this.running) {
			try {
				if (message.getPayload() instanceof ConnectMessage) {

					ConnectMessage connectMessage = (ConnectMessage) message.getPayload();
					traceLogger.trace(getAdapterName(), getChannelName(), getComponentName(), message);

					// transform connectMessage to object
					Object content = toObjectTransformer.transform(connectMessage);
					Object retObject = null;
					if (service instanceof AbstractMyESBService) {
						((AbstractMyESBService) service).setHeaders(connectMessage.getProperties());
					}
					if (service instanceof MyESBService) {
						retObject = ((MyESBService) service).invoke(content);
					} else if (service instanceof ScriptExecutingMessageProcessor) {
						ScriptExecutingMessageProcessor scriptRunner = (ScriptExecutingMessageProcessor) service;
						// The script processor receives the whole original Spring message, not the
						// transformed content.
						retObject = scriptRunner.processMessage(message);
					} else {
						// use reflection to send content
						retObject = serviceMethod.invoke(service, content);
					}
					// Update message with result object

					if (retObject != null) {
						log.debug("Service {} returned type {}", service.getClass().getCanonicalName(), retObject.getClass().getCanonicalName());
						if (retObject instanceof Collection<?>) {
							log.debug("Handling a collection result from service");
							// Each element is written into its own result of
							// cloneConnectMessage(connectMessage). A 3-element collection yields a
							// list of 3 ConnectMessages, returned as a payload without Spring
							// headers. An empty collection yields null.
							Collection c = (Collection) retObject;
							if (!c.isEmpty()) {
								List<ConnectMessage> list = new ArrayList();
								for (Object o : c) {
									ConnectMessage cm = ConnectMessageUtils.cloneConnectMessage(connectMessage);
									cm = toConnectMessageTransformer.transform(o, cm);
									list.add(cm);
								}
								log.debug("Result contains collection of {} connectMessages", list.size());
								result = list;
							} else
								result = null;
						} else {
							log.debug("Handling a single object result from service");
							// A single result is written into the inbound ConnectMessage. Its
							// properties are copied as headers first and the inbound headers
							// second, so on a name clash the inbound header wins. A null from the
							// transformer leaves the result null.
							connectMessage = toConnectMessageTransformer.transform(retObject, connectMessage);
							if (connectMessage != null)
								result = MessageBuilder.withPayload(connectMessage)
										.copyHeaders(ConnectUtils
												.convertPropertiesToMessageHeaders(connectMessage.getProperties()))
										.copyHeaders(message.getHeaders()).build();
							// else - no normal outbound message
						}
					} else {
						result = null;
					}
				}
			} catch (Exception e) {
				// Every failure inside the try reaches the caller as a MessagingException that
				// carries the failed message.
				throw new MessagingException(message, e);
			}
		} else
			result = message;
		return result;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.ctx = applicationContext;
	}

	// Null unless the service extends AbstractMyESBService; otherwise e.g.
	// "com.torvolia.myesb:name=log,type=MyESBLogService".
	@ManagedAttribute
	public String getServiceMBeanName() {
		String serviceMBeanName = null;
		if (service instanceof AbstractMyESBService) {
			AbstractMyESBService s = (AbstractMyESBService) service;
			serviceMBeanName = defaultMBeanDomain + ":name=" + s.getName() + ",type=" + s.getClass().getSimpleName();
		}
		return serviceMBeanName;

	}

	@ManagedOperation
	public MBeanInfo getServiceMBean() {
		// Needs setApplicationContext to have run first. Any failure returns null: no context, a
		// missing bean, a malformed name or an MBean that is not registered.
		if (service instanceof AbstractMyESBService) {
			try {
				MBeanServer mServer = ctx.getBean("mbeanServer", MBeanServer.class);
				String n = getServiceMBeanName();
				log.debug("Get managed object for {}", n);
				ObjectName objectname = ObjectName.getInstance(n);
				return mServer.getMBeanInfo(objectname);
			} catch (Exception e) {
				return null;
			}
		}
		return null;

	}

}
