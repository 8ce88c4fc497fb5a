package com.torvolia.myesb.connect.adapter;

/**
 * Target of a generic-producer; receives the content of the message.
 */
public interface MyESBProducer {

	void invoke(Object payload) throws Exception;
}
