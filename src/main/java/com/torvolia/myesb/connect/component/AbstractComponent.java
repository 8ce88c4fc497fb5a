package com.torvolia.myesb.connect.component;

import com.torvolia.myesb.agent.mbean.interfaces.IAbstractComponent;

import org.springframework.context.Lifecycle;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;

/**
 * JMX face of a consumer, producer or service: starts, stops and reports the endpoint it stands
 * for (set as the "endpoint" property by the element's template).
 */
public abstract class AbstractComponent extends AbstractBase implements IAbstractComponent {

	private Lifecycle endpoint;

	public Lifecycle getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(Lifecycle endpoint) {
		this.endpoint = endpoint;
	}

	@Override
	@ManagedAttribute
	public boolean isRunning() {
		return endpoint != null && endpoint.isRunning();
	}

	@Override
	@ManagedOperation
	public void start() {
		if (endpoint != null) {
			endpoint.start();
		}
		sendNotification("component.state.start", "Component " + getBeanName() + " is started");
	}

	@Override
	@ManagedOperation
	public void stop() {
		if (endpoint != null) {
			endpoint.stop();
		}
		sendNotification("component.state.stop", "Component " + getBeanName() + " is stopped");
	}
}
