package com.torvolia.myesb.connect.config.processing;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/** JAXB-bound object of the obj/xml transformer tests. */
@XmlRootElement
public class Order implements Serializable {

	private static final long serialVersionUID = 1L;

	public String item;
	public int qty;
}
