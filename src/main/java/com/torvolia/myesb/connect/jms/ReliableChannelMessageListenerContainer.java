/*
 * Wraps both listener invocation paths of Spring's DefaultMessageListenerContainer. An Exception
 * thrown by the listener is logged and passed to the configured error handler right away, inside
 * the invocation, instead of propagating. Whether it then leaves doInvokeListener depends on that
 * handler: if the handler rethrows, as ReliableChannelErrorHandler does in JMS mode, the exception
 * propagates as before.
 */
package com.torvolia.myesb.connect.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.listener.SessionAwareMessageListener;

public class ReliableChannelMessageListenerContainer extends DefaultMessageListenerContainer{
    private Logger log = LoggerFactory.getLogger(ReliableChannelMessageListenerContainer.class);

    protected void doInvokeListener(MessageListener listener, Message message) throws JMSException {
        try {
            super.doInvokeListener(listener, message);
        }catch (Exception ex){
            log.warn("Precatch exception {}", ex.getMessage());
            invokeErrorHandler(ex);
        }
    }

    protected void doInvokeListener(SessionAwareMessageListener listener, Session session, Message message) throws JMSException {
        try {
            super.doInvokeListener(listener, session, message);
        }catch (Exception ex){
            log.warn("Precatch exception {}", ex.getMessage());
            invokeErrorHandler(ex);
        }
    }
}
