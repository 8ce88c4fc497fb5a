/*
 * invoke discards every payload, null included, and never throws.
 */
package com.torvolia.myesb.connect.producer;

import com.torvolia.myesb.connect.adapter.MyESBProducer;

/**
 * 
 * Producer which doesn't do anything.
 * 
 */
public class NullProducer implements MyESBProducer {

	@Override
	public void invoke(Object payload) throws Exception {
	}

}
