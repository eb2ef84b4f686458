// Stand-in for the profile service host's class of this name; the host's API can't be had.
// A map from column name to String value that can also hold a null value.
package com.ibm.pvc.ent.cds.base;

import com.ibm.pvc.ent.cds.Profile;

import java.util.TreeMap;

public class BaseProfile extends TreeMap<String, String> implements Profile {
}
