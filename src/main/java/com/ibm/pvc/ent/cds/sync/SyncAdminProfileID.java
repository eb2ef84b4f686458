package com.ibm.pvc.ent.cds.sync;

import com.ibm.pvc.ent.cds.base.BaseProfileID;

/**
 * Pairs a profile name with the description given to the base class.
 */
class SyncAdminProfileID extends BaseProfileID {
	private String profName = null;

	SyncAdminProfileID(String name, String description) {
		super(description);
		profName = name;
	}

	String getName() {
		return profName;
	}
} // end class SyncAdminProfileID
