// Stand-in for the profile service host's class of this name; the host's API can't be had.
package com.ibm.pvc.ent.cds.base;

import com.ibm.pvc.ent.cds.ProfileID;

public class BaseProfileID implements ProfileID {
	private final String description;

	public BaseProfileID(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
