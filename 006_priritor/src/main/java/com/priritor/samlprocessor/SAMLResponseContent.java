/*
 * Holds the outcome of handling one SAML response: a success flag, the user id, a reason text and
 * the attributes, each name mapped to a list of values. Every value is set only through the
 * constructor, and the map is kept as passed.
 */
package com.priritor.samlprocessor;

import java.util.List;
import java.util.Map;

public class SAMLResponseContent {

	private final boolean success;
	private final String userid;
	private String reason;
	private final Map<String, List<String>> attributes;

	public SAMLResponseContent(boolean success, String userid, String reason, Map<String, List<String>> attributes) {
		super();
		this.success = success;
		this.userid = userid;
		this.reason = reason;
		this.attributes = attributes;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getUserid() {
		return userid;
	}

	public String getReason() {
		return reason;
	}

	public Map<String, List<String>> getAttributes() {
		return attributes;
	}
}
