/*
 * Runs a configured list of header actions against each ConnectMessage, then turns String
 * properties sequenceNumber and sequenceSize into Integers. Before an action runs, a value in the
 * headers map under that action's key overrides the action's own value. setApplicationContext,
 * called by Spring at startup, passes the context to every HeaderScript so it can look up its
 * processor before any invoke. The action objects are shared configuration, and invoke writes into
 * them through setValue, so an override stays in place for later messages.
 */
package com.torvolia.myesb.connect.enricher;

import com.torvolia.myesb.connect.service.AbstractMyESBService;
import com.torvolia.myesb.eaf.pojo.interfaces.ConnectMessage;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * 
 * Enriches headers/properties of a ConnectMessage
 * 
 *
 */
@ManagedResource
public class ConnectMessageHeaderEnricher extends AbstractMyESBService implements ApplicationContextAware {
	private final Logger log = LoggerFactory.getLogger(ConnectMessageHeaderEnricher.class);

	/**
	 * Each value is cast to String when applied, so a non-String value under an action's key
	 * throws ClassCastException.
	 */
	private Map<String, Object> headers;
	/**
	 * Entries that are not HeaderFunction are skipped. The list must be non-null whenever
	 * setApplicationContext runs or headers is non-empty.
	 */
	private List<Object> headerActions;
	private ApplicationContext ctx;

	/**
	 * Exposed as a JMX operation so the configured actions can be inspected at runtime.
	 */
	@ManagedOperation
	public List<Object> getHeaderActions() {
		return headerActions;
	}

	public void setHeaderActions(List<Object> headerActions) {
		this.headerActions = headerActions;
	}

	@ManagedOperation
	public Map<String, Object> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, Object> headers) {
		this.headers = headers;
	}

	@Override
	public Object invoke(Object content) throws Exception {
		// Content that is not a ConnectMessage passes through untouched. Actions run only when
		// headers is non-empty. They run in list order, so later actions see properties set by
		// earlier ones. An action whose key headers lacks keeps its own value.
		if (content instanceof ConnectMessage) {
			ConnectMessage connectMessage = (ConnectMessage) content;
			log.debug("ConnectMessageHeaderEnricher handler");
			if (headers != null && !headers.isEmpty()) {

				for (Object hdrFunc : headerActions) {
					if (hdrFunc instanceof HeaderFunction) {
						// setValue changes the shared action object itself, not a per-message
						// copy.
						if (headers.containsKey(((HeaderFunction) hdrFunc).getKey())) {
							((HeaderFunction) hdrFunc).setValue((String) headers
									.get(((HeaderFunction) hdrFunc).getKey()));
						}
						((HeaderFunction) hdrFunc).invoke(connectMessage);
					}
				}
			}
			// This runs even when headers is empty and no action ran.
			convertSequenceProperties(connectMessage);
		}
		return content;
	}

	/**
	 * Integer.valueOf parses the text, so "3" becomes 3, while "3a" throws NumberFormatException
	 * and fails the whole invoke. Values that are already non-String are left as they are.
	 */
	private ConnectMessage convertSequenceProperties(ConnectMessage cm) {
		Object objSN = cm.getPropertyValue("sequenceNumber");
		if (objSN instanceof String) {
			cm.addProperty("sequenceNumber", Integer.valueOf((String) objSN));
		}
		Object objSS = cm.getPropertyValue("sequenceSize");
		if (objSS instanceof String) {
			cm.addProperty("sequenceSize", Integer.valueOf((String) objSS));
		}
		return cm;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		ctx = applicationContext;
		// A null headerActions throws here, during context startup.
		for (Object hdrFunc : headerActions) {
			if (hdrFunc instanceof HeaderScript) {
				((HeaderScript) hdrFunc).initializeScriptProcessor(this.ctx);
			}
		}
	}

}
