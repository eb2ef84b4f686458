// Stand-in for the profile service host's class of this name; the host's API can't be had.
package com.ibm.pvc.ent.cds;

public class ProfileException extends Exception {
	public ProfileException(String message) {
		super(message);
	}
}
