/*
 * Handles errors raised while a message is processed in one of two ways, chosen by jmsHandling. It
 * either rethrows MessagingExceptions to the caller or sends them as message payloads to the
 * context's errorChannel bean. Any other throwable is only logged. setApplicationContext must run
 * before handleError, since errorChannel mode looks the channel up through the context.
 */
package com.torvolia.myesb.connect.jms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.integration.core.MessagingTemplate;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessagingException;
import org.springframework.util.ErrorHandler;

public class ReliableChannelErrorHandler implements ErrorHandler, ApplicationContextAware {

    private Logger log = LoggerFactory.getLogger(ReliableChannelErrorHandler.class);

    private ApplicationContext ctx;

    /**
     * False by default, so MessagingExceptions go to errorChannel unless this is switched on.
     */
    private boolean jmsHandling = false;

    private MessageChannel errorChannel;

    /**
     * Has no default destination; each send names errorChannel explicitly.
     */
    MessagingTemplate messagingTemplate = new MessagingTemplate();


    public boolean isJmsHandling() {
        return jmsHandling;
    }

    public void setJmsHandling(boolean jmsHandling) {
        this.jmsHandling = jmsHandling;
    }


    public void handleError(Throwable throwable) {
        log.info("Exception received : {}", throwable.getClass().getCanonicalName());

        if (throwable instanceof MessagingException) {
            MessagingException ex = (MessagingException) throwable;
            if (jmsHandling) {
                //in this case JMS
                log.info("Exception handled by JMS");
                throw ex;
            } else {
                //in this case errorChannel
                log.info("Exception handled by errorChannel");
                // Repeats the lookup in case the field was not filled when the context was
                // injected.
                if (errorChannel == null) {
                    errorChannel = ctx.getBean("errorChannel", MessageChannel.class);
                }
                if (errorChannel != null) {
                    log.info("Send message to errorChannel");
                    // The cause is sent when it is a MessagingException, else the exception itself.
                    MessagingException msgex = ex.getCause() instanceof MessagingException
                            ? (MessagingException) ex.getCause() : ex;
                    // For example, a wrapper around a MessageHandlingException sends that inner
                    // exception, while a wrapper around an IOException sends the wrapper itself.
                    Message<MessagingException> m = MessageBuilder.withPayload(msgex).build();
                    messagingTemplate.send(errorChannel, m);

                }
            }
        } else {
            // Non-messaging throwables are swallowed after logging, so they neither reach
            // errorChannel nor propagate.
            log.error("Exception was no MessagingException", throwable);
        }
    }

    /**
     * Resolves errorChannel as soon as the context is injected; getBean throws when no such bean
     * exists, so a missing channel fails at that point.
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.ctx = applicationContext;
        errorChannel = ctx.getBean("errorChannel", MessageChannel.class);
    }
}
