package com.torvolia.myesb.connect.router;

/**
 * Router that maps exception rules to channel names.
 */
public interface MyESBMessagingExceptionRouter {
	/**
	 * Keys are rule ids like adapter.channel.componentType.component:className, or a prefix alone.
	 */
	public void setChannelMapping(String key, String channelName);
	public void removeChannelMapping(String key);
	public void addChannelMapping(String key, String channelName);
}
