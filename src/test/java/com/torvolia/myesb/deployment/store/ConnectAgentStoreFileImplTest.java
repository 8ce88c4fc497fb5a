package com.torvolia.myesb.deployment.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectAgentStoreFileImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void agentsAreKeptByNameAcrossRestarts() throws Exception {
		String file = new File(tmp.getRoot(), "connectagentlist.obj").getPath();
		ConnectAgentStore store = new ConnectAgentStoreFileImpl(file);
		store.addConnectAgent(agent("prod", "8443"));
		store.addConnectAgent(agent("test", "9443"));
		store.addConnectAgent(agent("test", "9444"));

		ConnectAgentStore reopened = new ConnectAgentStoreFileImpl(file);
		assertEquals(2, reopened.getConnectAgents().size());
		assertEquals("9444", reopened.getConnectAgent("test").getPort());
		assertTrue(reopened.deleteConnectAgent("prod"));
		assertFalse(reopened.deleteConnectAgent("prod"));
		assertEquals(1, new ConnectAgentStoreFileImpl(file).getConnectAgents().size());
	}

	private static ConnectAgentConnection agent(String name, String port) {
		ConnectAgentConnection c = new ConnectAgentConnection();
		c.setName(name);
		c.setHost("localhost");
		c.setPort(port);
		return c;
	}
}
