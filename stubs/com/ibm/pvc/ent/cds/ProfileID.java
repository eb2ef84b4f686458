// Stand-in for the profile service host's interface of this name; the host's API can't be had.
package com.ibm.pvc.ent.cds;

public interface ProfileID {
	String getDescription();
}
