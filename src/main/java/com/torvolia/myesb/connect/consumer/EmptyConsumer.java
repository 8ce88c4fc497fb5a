/*
 * Consumer whose invoke always returns an empty string.
 */
package com.torvolia.myesb.connect.consumer;

import com.torvolia.myesb.connect.adapter.MyESBConsumer;

public class EmptyConsumer implements MyESBConsumer {

  @Override
  public Object invoke() throws Exception {
    return "";
  }
}
