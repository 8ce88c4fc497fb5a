package com.torvolia.myesb.json.domain;

/**
 * A string answer as a JSON object: {"str":"..."}.
 */
public class StringWrapper {

	private String str;

	public StringWrapper() {
	}

	public StringWrapper(String str) {
		this.str = str;
	}

	public String getStr() {
		return str;
	}

	public void setStr(String str) {
		this.str = str;
	}

}
