package com.torvolia.myesb.connect.adapter;

/**
 * Source polled by a generic-consumer; the returned object becomes the message content (null:
 * no message).
 */
public interface MyESBConsumer {

	Object invoke() throws Exception;
}
