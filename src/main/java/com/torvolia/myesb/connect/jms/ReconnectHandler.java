/*
 * Declares a JMS ExceptionListener that also holds a JmsTemplate, so connection failures can be
 * handled against that template.
 */
package com.torvolia.myesb.connect.jms;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.springframework.jms.core.JmsTemplate;

public interface ReconnectHandler extends ExceptionListener {
    public void onException(JMSException e);

    public void setJmsTemplate(JmsTemplate jmsTemplate);

    public JmsTemplate getJmsTemplate();
}
