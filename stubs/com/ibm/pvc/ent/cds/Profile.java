// Stand-in for the profile service host's interface of this name; the host's API can't be had.
// It is what the host passes; BaseProfile implements it.
package com.ibm.pvc.ent.cds;

public interface Profile {
}
