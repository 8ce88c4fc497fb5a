/*
 * Lists the content kinds a part reports through getType.
 */
package com.torvolia.myesb.eaf.pojo.interfaces;

public enum ConnectMessagePartContentType {
	DOCUMENT,TEXT,BYTE_ARRAY,OBJECT,FILE;
}
