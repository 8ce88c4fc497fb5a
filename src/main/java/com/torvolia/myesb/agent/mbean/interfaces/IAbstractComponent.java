package com.torvolia.myesb.agent.mbean.interfaces;

import org.springframework.context.Lifecycle;

/**
 * Besides the three name getters, implementations must also honour Spring's Lifecycle contract of
 * start, stop and isRunning.
 */
public interface IAbstractComponent extends Lifecycle {

	/* JavaDoc
	 * 
	 * @return the name of the running instance Agent individual integration.
	 * 
	 */
	public String getBeanName();

	/* JavaDoc
	 * 
	 * @return the channel name for the individual integration. 
	 * 
	 */
	public  String getChannelName();

	/* JavaDoc
	 * 
	 * @return the name of the running instance connect individual integration.
	 * 
	 */
	public String getAdapterName();

}
