/*
 * Builds one AppServerClient per id found in a properties file and hands the clients out by id.
 * setProcedureFactory must be called before setConfig, because each client is given the procedure
 * factory's map while the file is read; without it setConfig throws a NullPointerException.
 */
package com.torvolia.myesb.eaf.progress.dynamicopenclient;

import com.torvolia.myesb.eaf.progress.dynamicopenclient.exception.ConfigException;
import com.torvolia.myesb.eaf.progress.dynamicopenclient.exception.ProcessException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The AppServers by id, read from a properties file:
 * <pre>id.url, id.user, id.password, id.appserver-info, id.service, id.session (0 managed, 1 free; default 1)</pre>
 * Their clients run the procedures of the procedure factory.
 */
public class AppServerClientFactory {

	private ProcedureFactory procedureFactory;
	private final Map<String, AppServerClient> clients = new HashMap<String, AppServerClient>();

	public void setProcedureFactory(ProcedureFactory procedureFactory) {
		this.procedureFactory = procedureFactory;
	}

	public void setConfig(String location) throws ConfigException {
		Properties properties = ConfigFiles.load(location);
		// Ids come from keys ending in .url, so settings without a url key are ignored. Calling
		// setConfig again adds or replaces clients without removing earlier ones.
		for (String id : ConfigFiles.ids(properties, ".url")) {
			int session;
			try {
				// Only parse failures are rejected; any integer, not just 0 or 1, is accepted.
				session = Integer.parseInt(properties.getProperty(id + ".session", "1").trim());
			} catch (NumberFormatException e) {
				throw new ConfigException("AppServer " + id + ": session must be 0 or 1", e);
			}
			// A missing user, password, appserver-info or service defaults to an empty string.
			clients.put(id, new AppServerClient(properties.getProperty(id + ".url"), properties.getProperty(id + ".user", ""),
					properties.getProperty(id + ".password", ""), properties.getProperty(id + ".appserver-info", ""),
					properties.getProperty(id + ".service", ""), session, id, procedureFactory.getProcedures()));
		}
	}

	public AppServerClient getAppServerClient(String id) throws ProcessException {
		AppServerClient client = clients.get(id);
		if (client == null) {
			throw new ProcessException("No AppServer with id " + id);
		}
		return client;
	}
}
