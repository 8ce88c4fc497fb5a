/*
 * Holds one agent connection as plain strings: name, host, port, an optional connection URL and an
 * optional description, each read and written through bean accessors. The class is Serializable
 * with a fixed serialVersionUID, so renaming or retyping a field changes what serialised copies
 * contain.
 */
package com.torvolia.myesb.deployment.store;

import java.io.Serializable;

/**
 * An agent the console knows, kept by name in a {@link ConnectAgentStore}.
 */
public class ConnectAgentConnection implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String host;
	private String port;
	private String connectionURL;
	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getConnectionURL() {
		return connectionURL;
	}

	public void setConnectionURL(String connectionURL) {
		this.connectionURL = connectionURL;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// Name, host and port are always printed, as "null" when unset; URL and description are
		// appended only when non-null, e.g. name a, host h, port 80, no URL and description d give
		// "a h:80 d".
		return name + " " + host + ":" + port + (connectionURL != null ? " " + connectionURL : "")
				+ (description != null ? " " + description : "");
	}

}
