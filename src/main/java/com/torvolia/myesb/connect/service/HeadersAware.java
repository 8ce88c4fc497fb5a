/*
 * Lets a bean receive a set of header Properties; AbstractMyESBService keeps them in its protected
 * properties field.
 */
package com.torvolia.myesb.connect.service;

import java.util.Properties;

public interface HeadersAware {
		void setHeaders(Properties props);
}
