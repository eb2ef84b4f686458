// Stand-in for the user registry's class of this name; the registry's API can't be had.
// A registry user: an object id and named attributes.
package com.ibm.wps.puma;

import java.util.Map;

public class User {
	private final Integer objectId;
	private final Map<String, String> attributes;

	public User(Integer objectId, Map<String, String> attributes) {
		this.objectId = objectId;
		this.attributes = attributes;
	}

	public Integer getObjectId() {
		return objectId;
	}

	String getAttribute(String name) {
		return attributes.get(name);
	}
}
