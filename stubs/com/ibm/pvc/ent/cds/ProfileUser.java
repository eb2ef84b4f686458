// Stand-in for the profile service host's class of this name; the host's API can't be had.
package com.ibm.pvc.ent.cds;

public class ProfileUser {
	private final String username;

	public ProfileUser(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
