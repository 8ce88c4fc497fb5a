/*
 * Plain holder for the values of one store entry. Setters fill it, and its values are read back
 * through the getters or as one labelled line from toString; no setter checks or converts what it
 * is given.
 */
package com.torvolia.myesb.certificate.pojo;

import java.util.Date;

/**
 * One entry of a key or trust store: its alias, the parts of the certificate's issuer name and the
 * certificate's expiry date.
 */
public class KeyStoreModel {

	private String alias;
	private String cn;
	private String c;
	private String o;
	private String st;
	private String l;
	private String email;
	private Date expiryDate;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getCn() {
		return cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public String getC() {
		return c;
	}

	public void setC(String c) {
		this.c = c;
	}

	public String getO() {
		return o;
	}

	public void setO(String o) {
		this.o = o;
	}

	public String getSt() {
		return st;
	}

	public void setSt(String st) {
		this.st = st;
	}

	public String getL() {
		return l;
	}

	public void setL(String l) {
		this.l = l;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	@Override
	public String toString() {
		// Puts each value after an upper-case label, in a fixed order, and prints unset fields as
		// "null". For example, an entry with alias "a" and no email gives text starting "alias=a"
		// and containing "EMAILADDRESS=null". The date prints through Date.toString.
		return "alias=" + alias + ", CN=" + cn + ", C=" + c + ", O=" + o + ", ST=" + st + ", L=" + l + ", EMAILADDRESS="
				+ email + ", expires=" + expiryDate;
	}

}
