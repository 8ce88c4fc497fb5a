/*
 * Ignores a null or empty username or password, so a blank setting leaves whatever the superclass
 * already holds rather than overwriting it.
 */
package com.torvolia.myesb.connect.mail;

import org.springframework.mail.javamail.JavaMailSenderImpl;

public class MyESBJavaMailSenderImpl extends JavaMailSenderImpl {

	@Override
	public void setUsername(String username) {
		if(username != null && username.length() > 0) {
			super.setUsername(username);
		}
	}
	
	@Override
	public void setPassword(String password) {
		if(password != null && password.length() > 0) {
			super.setPassword(password);
		}
	}
}
