/*
 * Extends Spring's JmsTemplate to keep one JMS Connection, created lazily, with a ReconnectHandler
 * registered as its exception listener. Sessions from createSession all come from that connection.
 * The send methods open a non-transacted, auto-acknowledge session per call and close it
 * afterwards. createSession and reconnect rebuild the connection when it is missing or failing.
 * The connection and the latest session are held as instance fields shared by all callers.
 */
package com.torvolia.myesb.connect.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

public class ReconnectableJMSTemplate extends JmsTemplate {
    /**
     * Attached to each new connection as its ExceptionListener. It stays null with the
     * constructors that take no handler.
     */
    public ReconnectHandler handler = null;
    private Connection currentConnection = null;
    private Session currentSession = null;
    /**
     * Pause between reconnect attempts in milliseconds, here 10 seconds. It is static, so all
     * instances share it.
     */
    private static int timeout = 10000;
    private Logger log = LoggerFactory.getLogger(this.getClass());

    public ReconnectableJMSTemplate(ReconnectHandler handler) throws JMSException {
        super();
        this.handler = handler;
        // The back-reference lets the handler's onException act on this template.
        handler.setJmsTemplate(this);
    }

    public ReconnectableJMSTemplate() {
        super();
    }

    public ReconnectableJMSTemplate(ConnectionFactory cf) {
        super(cf);
    }

    /**
     * Returns the cached connection when present. Otherwise it creates one from the configured
     * factory, attaches the handler and starts it, since a JMS connection delivers no messages to
     * consumers until started.
     */
    public Connection createConnection() throws JMSException {
        if (currentConnection == null) {
            log.info("Creating new connection.");
            currentConnection = super.getConnectionFactory().createConnection();
            currentConnection.setExceptionListener(handler);
            currentConnection.start();
            return currentConnection;
        }
        return currentConnection;
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        if (currentConnection == null) {
            log.warn("Connection was null, creating...");
            try {
                createConnection();
            } catch (JMSException e) {
                log.error("Unable to create a new connection: {}", e.getMessage());
                if (log.isDebugEnabled()) {
                    e.printStackTrace();
                }
                throw e;
            }

        }
        // A failing createSession is treated as a dead connection, which is closed, cleared and
        // rebuilt before one retry. A second failure goes to the caller.
        try {
            currentSession = currentConnection.createSession(transacted, acknowledgeMode);
        } catch (JMSException e) {
            log.warn("Connection was closed, recreating");
            closeConnection();
            createConnection();
            currentSession = currentConnection.createSession(transacted, acknowledgeMode);
        }

        // Every call creates a new session; the field keeps only the most recent one.
        return currentSession;
    }

    public TemporaryQueue prepareTemporaryQueue() throws JMSException {
        Session s = createSession(false, Session.AUTO_ACKNOWLEDGE);
        TemporaryQueue tq = s.createTemporaryQueue();
        // The queue lives as long as the connection, so its session can go.
        s.close();
        return tq;
    }

    public void send(String destination, MessageCreator creator) {
        Session s = null;
        try {
            s = createSession(false, Session.AUTO_ACKNOWLEDGE);

            Destination dest = null;

            // The inherited pubSubDomain flag picks topic or queue. If creating the queue fails, a
            // topic with the same name is used instead.
            if (this.isPubSubDomain()) {
                dest = s.createTopic(destination);
            } else {
                try {
                    dest = s.createQueue(destination);
                } catch (JMSException e) {
                    log.warn("Queue with name: {} does not exist, using Topic", destination);
                    dest = s.createTopic(destination);
                }
            }
            // mp.send(m) uses the producer's defaults for delivery mode, priority and
            // time-to-live, not the template's QoS settings.
            MessageProducer mp = s.createProducer(dest);
            Message m = creator.createMessage(s);
            mp.send(m);
            mp.close();
        } catch (JMSException e) {
            log.error("Exception while sending message: {} ", e.getMessage());
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
            // Converts the checked JMSException into Spring's unchecked JmsException, matching the
            // inherited send signature.
            throw convertJmsAccessException(e);
        } finally {
            // The session is closed whether or not sending succeeded. A close failure is only
            // logged, so it cannot replace the original exception.
            try {
                if (s != null)
                    s.close();
            } catch (JMSException e) {
                log.error("Unable to close Session");
            }
        }
    }

    /**
     * Unlike send, there is no topic fallback and JMSExceptions propagate unconverted. The
     * temporary queue, such as one from prepareTemporaryQueue, becomes JMSReplyTo so a responder
     * can answer on it.
     */
    public void sendWithReplyTo(TemporaryQueue tq, String destination, MessageCreator creator) throws JMSException {
        Session s = createSession(false, Session.AUTO_ACKNOWLEDGE);
        Message m = creator.createMessage(s);
        Destination dest = null;

        if (this.isPubSubDomain()) {
            dest = s.createTopic(destination);
        } else {
            dest = s.createQueue(destination);
        }
        MessageProducer mp = s.createProducer(dest);
        m.setJMSReplyTo(tq);
        mp.send(m);
        mp.close();
        try {
            if (s != null)
                s.close();
        } catch (JMSException e) {
            log.error("Unable to close Session");
        }

    }

    /**
     * The session stays open, because closing a session also closes its consumers. Only the
     * consumer is returned to the caller.
     */
    public MessageConsumer createConsumer(Destination d) throws JMSException {
        Session s = createSession(false, Session.AUTO_ACKNOWLEDGE);
        return s.createConsumer(d);
    }

    /**
     * Stops, then closes, the shared connection and always clears the field, so the next
     * createConnection builds a new one. Close errors are ignored.
     */
    private void closeConnection() {
        try {
            if (currentConnection != null) {
                currentConnection.stop();
                currentConnection.close();
                currentConnection = null;
            }
        } catch (JMSException e) {
            return;
        } finally {
            currentConnection = null;
        }
    }

    /**
     * A handler set after the connection exists is attached only to connections created later.
     */
    public void setReconnectHandler(ReconnectHandler handler) {
        this.handler = handler;
        handler.setJmsTemplate(this);
    }

    public ReconnectHandler getReconnectHandler() {
        return handler;
    }

    /**
     * Blocks the calling thread and retries every timeout milliseconds until a connection is
     * created. It never gives up and only returns true. Interrupts during the sleep are ignored.
     */
    public boolean reconnect() {
        while (!attemptReconnect()) {
            log.warn("Unable to reconnect, trying again in {} ms...", timeout);
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException ex) {
            }

        }
        return true;
    }

    private boolean attemptReconnect() {
        log.info("Attempting reconnect....");
        try {
            // Clearing the field without closing the old connection makes createConnection build a
            // new one instead of returning the stale instance.
            currentConnection = null;
            createConnection();

            return true;

        } catch (JMSException je) {
            log.error("JMSException while reconnecting: {}", je.getMessage());
            return false;
        }
    }

    @Override
    public void finalize() {
        try {
            currentSession.close();
            currentConnection.close();
        } catch (JMSException e) {
            e.printStackTrace();
        }
    }

}
