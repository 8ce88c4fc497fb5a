/*
 * Contract for services that MyESBGenericService calls directly. It pairs Lifecycle start, stop
 * and isRunning, exposed over JMX, with invoke. invoke takes the transformed content and returns
 * what is written back, where null means no output.
 */
package com.torvolia.myesb.connect.service;

import org.springframework.context.Lifecycle;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;

public interface MyESBService extends Lifecycle {
	@ManagedOperation
	void start();

	@ManagedOperation
	void stop();

	@ManagedAttribute
	boolean isRunning();

	public Object invoke(Object content) throws Exception;

}
