/*
 * Contract for keeping ConnectAgentConnection entries by name: list them all, look one up, add,
 * save and delete, with delete reporting success.
 */
package com.torvolia.myesb.deployment.store;

import java.util.List;

public interface ConnectAgentStore
{
  public List<ConnectAgentConnection> getConnectAgents();
  public ConnectAgentConnection getConnectAgent( String name );
  public void addConnectAgent( ConnectAgentConnection connection );
  public boolean deleteConnectAgent( String name);
  public void saveConnectAgent( ConnectAgentConnection connection );

}
