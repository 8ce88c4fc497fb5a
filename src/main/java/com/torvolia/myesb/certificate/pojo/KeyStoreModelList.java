/*
 * A serializable ArrayList of KeyStoreModel entries with no added members.
 */
package com.torvolia.myesb.certificate.pojo;

import java.util.ArrayList;

public class KeyStoreModelList extends ArrayList<KeyStoreModel>
{
  private static final long serialVersionUID = 8075274859857418271L;
}
