package com.ibm.pvc.ent.cds.sync;

import com.ibm.pvc.ent.cds.base.BaseProfileID;

/**
 * Pairs an object ID and sync ID with the description given to the base class. Neither ID can
 * change after construction.
 */
class SyncProfileID extends BaseProfileID {
	private long objectID = 0;
	private String syncID = null;

	SyncProfileID(long oid, String sid, String description) {
		super(description);
		objectID = oid;
		syncID = sid;
	}

	long getObjectID() {
		return objectID;
	}

	String getSyncID() {
		return syncID;
	}
} // end class SyncProfileID
