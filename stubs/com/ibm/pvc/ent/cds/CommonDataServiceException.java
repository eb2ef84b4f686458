// Stand-in for the profile service host's class of this name; the host's API can't be had.
package com.ibm.pvc.ent.cds;

public class CommonDataServiceException extends Exception {
	public CommonDataServiceException(String message) {
		super(message);
	}
}
