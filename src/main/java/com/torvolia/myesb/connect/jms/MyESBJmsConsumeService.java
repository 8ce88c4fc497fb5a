package com.torvolia.myesb.connect.jms;

import com.torvolia.myesb.connect.service.AbstractMyESBService;
import com.torvolia.myesb.eaf.pojo.impl.ConnectMessagePartStringImpl;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Consume a message from the jmsTemplate defined by the jmsTemplate property. The message is then read from the queue and
 * put into a MyESB Message, if one exists. The existing MyESB Message is updated by the messagePartOut. If the message
 * should contain the consumed JMS Message then it can be configured by the messagePartOut.
 */
@ManagedResource
public class MyESBJmsConsumeService extends AbstractMyESBService {
    private final Logger log = LoggerFactory.getLogger(MyESBJmsConsumeService.class);
    private JmsTemplate jmsTemplate;
    private String messagePartOut="msgprt0";
    private String timeoutMessage=null;


    /**
     * The template used to receive the message
     *
     * @return the configured JmsTemplate
     */
    public JmsTemplate getJmsTemplate() {
        return jmsTemplate;
    }

    /**
     * The template used to receive the message
     *
     * @param jmsTemplate to be used
     */
    public void setJmsTemplate(JmsTemplate jmsTemplate) {
        this.jmsTemplate = jmsTemplate;
    }


    @ManagedAttribute
    /**
     * @return the name of the messagePart of the MyESB Message
     */
    public String getMessagePartOut() {
        return messagePartOut;
    }

    /**
     * Set the messagePartOut to store the consumers result in the MyESB Message
     *
     * @param messagePartOut the name of the messagePart
     */
    public void setMessagePartOut(String messagePartOut) {
        this.messagePartOut = messagePartOut;
    }

    /**
     * If a timeout occurs a message can be send down the route. If no message is to be send you can leave it it at null
     * (default)
     *
     * @return the timeout message
     */
    public String getTimeoutMessage() {
        return timeoutMessage;
    }

    /**
     * Define the message to be send in the case of a timeout occurring.
     *
     * @param timeoutMessage the message to be send
     */
    public void setTimeoutMessage(String timeoutMessage) {
        this.timeoutMessage = timeoutMessage;
    }

    @Override
    public Object invoke(Object content) throws Exception {
        ConnectMessage response = null;
        if(content instanceof ConnectMessage) {
            ConnectMessage connectMessage = (ConnectMessage) content;
            Message message = jmsTemplate.receive();
            if(message!=null) {
                if(message instanceof TextMessage) {
                    ConnectMessagePart<String> part = new ConnectMessagePartStringImpl();
                    part.setContent(((TextMessage)message).getText());
                    connectMessage.addPart(messagePartOut, part);
                    response = connectMessage;
                } else {
                    log.warn("Received JmsMessageType {} currently not supported", message.getJMSType());
                }
            } else {
                if( timeoutMessage!=null && timeoutMessage.length()>0 ){
                    ConnectMessagePart<String> part = new ConnectMessagePartStringImpl();
                    part.setContent(timeoutMessage);
                    connectMessage.addPart(messagePartOut, part);
                    response = connectMessage;
                }
            }
        }
        return response;
    }
}
