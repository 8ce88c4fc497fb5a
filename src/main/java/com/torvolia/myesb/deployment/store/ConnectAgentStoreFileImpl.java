/*
 * Keeps connect agent connections in a concurrent map keyed by name and mirrors it to a file
 * written with Java serialization. Both constructors load the file first. Each add or save, and
 * each delete that removes something, rewrites the whole file with the current map. If the file
 * cannot be read, the store silently starts empty.
 */
package com.torvolia.myesb.deployment.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectAgentStoreFileImpl implements ConnectAgentStore
{
  /**
   * readStore replaces this instance with the deserialized map, so the empty map survives only
   * when loading fails.
   */
  private Map<String,ConnectAgentConnection> map = new ConcurrentHashMap<String,ConnectAgentConnection>();
  /**
   * A relative name, resolved against the process working directory.
   */
  private String storeName ="connectagentlist.obj"; 
  
  public ConnectAgentStoreFileImpl()
  {
    readStore();
  }
  
  public ConnectAgentStoreFileImpl(String storeName )
  {
    this.storeName = storeName;
    readStore();
  }

  @Override
  public List<ConnectAgentConnection> getConnectAgents()
  {
	// need a new copy
    return new ArrayList<ConnectAgentConnection>( map.values());
  }
  
  @Override
  public ConnectAgentConnection getConnectAgent( String name )
  {
    return map.get(name);
  }

  @Override
  public void addConnectAgent( ConnectAgentConnection cac )
  {
    // An entry with the same name is replaced. A null name makes ConcurrentHashMap throw
    // NullPointerException before anything is written.
    map.put( cac.getName(), cac );
    writeStore();
  }

  @Override
  public boolean deleteConnectAgent( String name ) 
  {
    boolean fResult = false;
    
    // The file is rewritten only when an entry was actually removed, so deleting an unknown name
    // leaves the file untouched.
    if( map.remove(name) != null )
    {
      fResult = true;
      writeStore();
    }
    return fResult;
  }

  @Override
  public void saveConnectAgent( ConnectAgentConnection cac )
  {
    // Saving and adding are the same insert-or-replace by name.
    addConnectAgent(cac);    
  }
  
  
  private void writeStore()
  {
    FileOutputStream fos = null;
    ObjectOutputStream oos = null;
    
    try
    {
      // Opening the stream truncates the file before the map is written.
      fos = new FileOutputStream( new File( storeName ));
      oos = new ObjectOutputStream(fos);
      // The in-memory map stays changed even if the file was not written.
      oos.writeObject(map);
    }
    catch (IOException e1)
    {
      throw new UncheckedIOException("Unable to write " + storeName, e1);
    }
    finally
    {
      try
      {
        // Closing the object stream also closes fos, so the second close has no further effect.
        if( oos != null )
          oos.close();
        if( fos != null )
          fos.close();
      }
      catch (IOException e)
      {
      } 
    }
 
  }
  
  /**
   * Any failure, such as a missing file, unreadable data or an unknown class, returns false and
   * keeps the current map. The constructors ignore this result.
   */
  private boolean readStore()
  {
    FileInputStream fis = null;
    ObjectInputStream ois = null;
    boolean fResult = true;
    
    try
    {
      fis = new FileInputStream( storeName );
      ois = new ObjectInputStream(fis);
      // The cast holds for files written by writeStore, which serializes this same
      // ConcurrentHashMap.
      map = (ConcurrentHashMap<String,ConnectAgentConnection>) ois.readObject();
    }
    catch (Exception e)
    {
      fResult = false;
    }
    finally
    {
      try
      {
        if( ois != null )
          ois.close();
        if( fis != null )
          fis.close();
      }
      catch (IOException e)
      {
      } 
    }
 
    return fResult;
  }
  
  /**
   * Expects name, host and port, then an optional URL and description. It adds that entry, then
   * prints the count and every stored entry, so running it with no arguments just lists the file.
   */
  public static void main( String[] args )
  {
    ConnectAgentStore cs = new ConnectAgentStoreFileImpl();
    ConnectAgentConnection cac = new ConnectAgentConnection();
    
    if( args.length < 3)
      System.out.println( "Add entries by arguments name,host.port,[url],[description]");
    else
    {
      cac.setName( args[0]);
      cac.setHost( args[1]);
      cac.setPort( args[2]);
      if( args.length > 3)
        cac.setConnectionURL(args[3]);
      if( args.length > 4)
        cac.setDescription(args[4]);
      cs.addConnectAgent( cac );
    }
    
    System.out.println( "Nr of entries : " + cs.getConnectAgents().size() );
    for(ConnectAgentConnection c : cs.getConnectAgents())
      System.out.println( c );

  }

}
