/*
 * A serializable ArrayList of BundleDescriptor entries with no added members.
 */
package com.torvolia.myesb.deployment.pojo;

import java.util.ArrayList;

public class BundleDescriptorList extends ArrayList<BundleDescriptor> {

  private static final long serialVersionUID = 1L;

}
