// Stand-in for the user registry's class of this name; the registry's API can't be had.
// It holds its users in memory and searches them by attribute.
package com.ibm.wps.puma;

import java.util.List;
import java.util.Vector;

public class UserManager {
	private final List<User> users;

	public UserManager(List<User> users) {
		this.users = users;
	}

	/** The users whose attribute has the given value. */
	public Vector findByAttribute(String attribute, String value) {
		Vector found = new Vector();
		for (User user : users) {
			if (value != null && value.equals(user.getAttribute(attribute))) {
				found.addElement(user);
			}
		}
		return found;
	}
}
