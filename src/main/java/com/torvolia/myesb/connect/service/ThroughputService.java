/*
 * Returns its content unchanged, a no-op step that still passes through the generic service's
 * transformation and lifecycle handling.
 */
package com.torvolia.myesb.connect.service;

public class ThroughputService extends AbstractMyESBService {

	@Override
	public Object invoke(Object content) throws Exception {
		return content; // doing nothing
	}

}
