/*
 * Copies ConnectMessage traffic onto a separate analysis channel, reached either as a channel
 * interceptor (preSend) or as a service activator (service); both lead into action. action makes
 * sure a correlation-id header exists and clones the ConnectMessage payload. It stamps the clone
 * with the configured analyse headers plus a generated message id and timestamps, strips routing
 * and logging headers, and sends it with up to ten attempts. The message handed in is returned to
 * continue its normal flow, and exceptions are logged rather than thrown.
 */
package com.torvolia.myesb.connect.wiretaps;

import com.torvolia.connectmessage.utils.ConnectMessageUtils;
import com.torvolia.myesb.connect.component.AbstractInterceptorComponent;
import com.torvolia.myesb.connect.util.ConnectUtils;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessagePart;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.core.MessageSelector;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.util.Assert;

@ManagedResource
public class AnalyseWiretap extends AbstractInterceptorComponent {
	private final Logger log = LoggerFactory.getLogger(AnalyseWiretap.class);
	private final MessageChannel channel;
	/**
	 * Send timeout in milliseconds, 0 by default; a negative value switches to the untimed
	 * send(message) call. It is volatile so a value changed by setTimeout is seen by threads
	 * already tapping.
	 */
	private volatile long timeout = 0;
	private final MessageSelector selector;

	/**
	 * Configured header name/value pairs, copied per message into both the original payload's
	 * properties and the clone's properties.
	 */
	private final Map<String, String> analyseHeaders;
	
	/**
	 * Create a <code>WireTap</code> that sends messages to the specified channel
	 * 
	 * @param channel
	 *            message channel to send messages to
	 */
	public AnalyseWiretap(MessageChannel channel, Map<String, String> analyseHeaders, boolean autoStart) {
		this(channel, analyseHeaders, null, autoStart);
	}

	/**
	 * Create a <code>WireTap</code> that sends messages to the specified channel
	 * when accepted by the selector
	 * 
	 * @param channel
	 *            message channel to send messages to
	 * @param selector
	 *            message selector
	 */
	public AnalyseWiretap(MessageChannel channel, Map<String, String> analyseHeaders,  MessageSelector selector, boolean autoStart) {
		Assert.notNull(channel, "channel must not be null");
		this.channel = channel;
		this.selector = selector;
		this.analyseHeaders = analyseHeaders;
	
		// action only taps while isRunning() is true; autoStart chooses whether the component
		// begins started or stopped.
		if(autoStart) start();
		else stop();
	}

	/**
	 * Specify a timeout in milliseconds for sending to the WireTap channel.
	 * 
	 * @param timeout
	 *            the send timeout
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public Map<String, String> getAnalyseHeaders() {
		return analyseHeaders;
	}

	@Override
	public Message<?> preSend(Message<?> message, MessageChannel channel) {
		log.debug("channel interceptor");
		// Skips tapping on the tap's own target channel, otherwise each analysis message sent
		// there would be intercepted and tapped again.
		if (this.channel.equals(channel)) {
			if (log.isDebugEnabled()) {
				log.debug("WireTap is refusing to intercept its own channel '{}'", this.channel);
			}
			return message;
		}
		// The returned message can differ from the input: action adds a correlation-id header when
		// it is missing, so the intercepted channel carries it too.
		return action(message);
	}

	@ServiceActivator
	public Message<?> service(Message<?> message) throws Exception {
		log.debug("service activator");
		return action(message);
	}

	private Message<?> action(Message<?> message) {
		try {

			if (this.isRunning()) {
				if (this.selector == null || this.selector.accept(message)) {

					// An existing correlation id is kept; otherwise a random UUID is added by
					// rebuilding the message, since message headers cannot be changed in place.
					if(!message.getHeaders().containsKey("torvolia.logging.message_correlation_id")) {
						String correlationID = UUID.randomUUID().toString();
						message = MessageBuilder.fromMessage(message).setHeader("torvolia.logging.message_correlation_id", correlationID).build(); 
					}
					if (message.getPayload() instanceof ConnectMessage) {
						ConnectMessage cm = (ConnectMessage) message.getPayload();
						// A fresh copy per message, so the per-message ids and timestamps added
						// below never end up in the shared analyseHeaders map.
						Map<Object,Object> headers = copyMap(analyseHeaders);
						// Only the configured analyse headers go into the original payload's
						// properties; the id and timestamps added next reach only the clone.
						cm.getProperties().putAll(headers);

						// Adding standard headers to connect message properties
						String correlationID = message.getHeaders().get("torvolia.logging.message_correlation_id", String.class);
						headers.put("torvolia.logging.message_correlation_id", correlationID);

						// A new UUID on every call, so each tapped copy gets its own message id
						// even when several copies share one correlation id.
						String messageID = UUID.randomUUID().toString();
						headers.put("torvolia.logging.message_id", messageID);

						Date dateNow = new Date();
						long timestampMillis = dateNow.getTime();
						headers.put("torvolia.logging.message_timestamp", dateNow);
						// The same instant is stored twice, once as a Date and once as epoch
						// milliseconds.
						headers.put("torvolia.logging.message_timestamp_millis", new Long(timestampMillis));

						// Cloning connect message
						ConnectMessage newCm = null; 
						try {
							// The tap works on a clone so the property and part changes below do
							// not touch the message continuing down the original flow.
							newCm = ConnectMessageUtils.cloneConnectMessage(cm);
						} catch (Exception e) {
							// Fallback: a fresh ConnectMessage holding only the original parts,
							// without its properties, is cloned instead. If that also fails, both
							// exceptions are logged together and newCm stays null.
							ConnectMessage copyCm = ConnectMessageUtils.getConnectMessagefactory().createConnectMessage();
							copyCm.setParts(cm.getParts());
							try {
								newCm = ConnectMessageUtils.cloneConnectMessage(copyCm);
							} catch(Exception e1) {
								e1.addSuppressed(e);
								log.error("Exception when cloning ConnectMessage ", e1);
							}
						}
						if(newCm != null) {
							newCm.addProperties(headers);
							newCm.getProperties().remove("myesb_original_message");

							ConnectMessagePart exceptionPart = newCm.getPartById("exception");

							if(exceptionPart != null) {
								// An "exception" part is cast to MessagingException and replaced
								// by its string form. Any other content makes the cast fail, which
								// the outer catch logs, and nothing is sent.
								ConnectMessageUtils.addStringToConnectMessage(newCm, "exception", ConnectUtils.messagingException2String((MessagingException)exceptionPart.getContent()));
								log.debug("Converted exception object to string");
							}
							if (log.isDebugEnabled()) {
								log.debug("Wiretap : {}",printMap(headers));
							}
							// Headers come from the possibly updated message. The reply and error
							// channels, resend and original-message headers and the logging
							// headers are then stripped, so the copy carries none of the original
							// flow's reply or routing targets.
							MessageBuilder<ConnectMessage> builder = MessageBuilder.withPayload(newCm).copyHeaders(message.getHeaders());
							builder.removeHeader(MessageHeaders.REPLY_CHANNEL);
							builder.removeHeader(MessageHeaders.ERROR_CHANNEL);
							builder.removeHeader("myesb_original_message");
							builder.removeHeader("resendChannel");

							builder.removeHeader("torvolia.logging.message_location");
							builder.removeHeader("torvolia.logging.message_pointcut");
							builder.removeHeader("torvolia.logging.message_process");
							builder.removeHeader("torvolia.logging.message_sender");
							builder.removeHeader("torvolia.logging.message_service");
							// The correlation id leaves the headers here but stays in the clone's
							// properties, where it was added above.
							builder.removeHeader("torvolia.logging.message_correlation_id");


							Message<?> analyseMessage = builder.build();

							boolean sent = false;
							// Up to 10 send attempts, with a 100 ms pause after each failure, so a
							// channel that keeps refusing costs about 1 s of sleeping plus ten
							// send timeouts.
							int retry = 10;
							try {
								while (!sent && retry > 0) {
									sent = (this.timeout >= 0 ? this.channel.send(analyseMessage, this.timeout) : this.channel.send(analyseMessage));
									if(!sent) {
										retry--;
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											Thread.currentThread().interrupt();
											// On interruption the interrupt flag is restored and
											// the retries end at once, instead of sleeping through
											// the remaining attempts.
											retry = 0;
										}
									}
								}
							} catch(Exception e) {
								// A send exception ends the loop without further attempts and is
								// reported as a failed send below.
								log.error("Exception while sending to channel", e);
								sent = false;
							}
							if (!sent && log.isWarnEnabled()) {
								log.warn("failed to send message to WireTap channel '{}'", this.channel);
							}
						} else {
							log.error("Clone failed. Skipping analyse step");
						}
					} else {
						log.warn("Message payload not instance of connect message. No message to Wiretap channel");
					}
				}
			}
		} catch(Exception e) {
			log.error("Unexpected exception catched ", e);
		}
		return message;
	}
	
	/**
	 * Copies each pair into a new HashMap typed Object to Object, so a Date and a Long can be
	 * added next to the strings.
	 */
	private Map<Object, Object> copyMap(Map<String, String> map) {
		Map<Object, Object> newMap = new HashMap<Object, Object>();
		Iterator<String> it = map.keySet().iterator();
		String key, value;
		while(it.hasNext()) {
			key = it.next();
			value = map.get(key);
			newMap.put(new String(key), new String(value));
		}
		return newMap;
	}
	
	/**
	 * Renders the entries as {[k1=v1],[k2=v2]} in HashMap iteration order, for the debug log only.
	 * The lookup by key.toString() finds each entry because every key here is a String.
	 */
	private String printMap(Map<Object,Object> map) {
		StringBuffer sb = new StringBuffer();
		Iterator<Object> it = map.keySet().iterator();
		String key;
		boolean first = true;
		sb.append("{");
		while(it.hasNext()) {
			if(!first) sb.append(",");
			else first = false;
			key = it.next().toString();
			sb.append("[").append(key).append("=").append(map.get(key)).append("]");
		}
		sb.append("}");
		return sb.toString();
	}
}
