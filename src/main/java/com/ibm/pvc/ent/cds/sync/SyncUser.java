package com.ibm.pvc.ent.cds.sync;

import com.ibm.pvc.ent.cds.ProfileUser;
import com.ibm.wps.puma.User;
import com.ibm.wps.puma.UserManager;

import java.util.Vector;

/**
 * SyncUser<br>
 * Provides details about a User associated with a Sync profile.
 */
public class SyncUser extends ProfileUser {
	/*
	 * Service name of the sync service.
	 */
	public static final String CDS = "sync";
	/**
	 * Same value as CDS, so either constant gives the same service name.
	 */
	public static final String CommonDataService = "sync";

	/*
	 * Permission qualifier for profile admins.
	 */
	public static final String QUALIFIER_PROFILE_ADMIN = "PROFILE_ADMIN";

	/*
	 * Sync Service Permission Qualifiers.
	 */
	public static final String QUALIFIER_CAF = "CAF";
	/**
	 * Qualifiers are dot-separated, and each level extends its parent: CAF, then CAF.NOTES, then
	 * CAF.NOTES.MAIL. The memos qualifiers end in NOTES, not MEMOS.
	 */
	public static final String QUALIFIER_CAF_NOTES = "CAF.NOTES";
	public static final String QUALIFIER_CAF_NOTES_MAIL = "CAF.NOTES.MAIL";
	public static final String QUALIFIER_CAF_NOTES_CONTACTS = "CAF.NOTES.CONTACTS";
	public static final String QUALIFIER_CAF_NOTES_EVENTS = "CAF.NOTES.EVENTS";
	public static final String QUALIFIER_CAF_NOTES_TASKS = "CAF.NOTES.TASKS";
	public static final String QUALIFIER_CAF_NOTES_MEMOS = "CAF.NOTES.NOTES";
	public static final String QUALIFIER_CAF_NOTES_ALL = "CAF.NOTES.ALL";
	public static final String QUALIFIER_CAF_EXCHANGE = "CAF.EXCHANGE";
	public static final String QUALIFIER_CAF_EXCHANGE_MAIL = "CAF.EXCHANGE.MAIL";
	public static final String QUALIFIER_CAF_EXCHANGE_CONTACTS = "CAF.EXCHANGE.CONTACTS";
	public static final String QUALIFIER_CAF_EXCHANGE_EVENTS = "CAF.EXCHANGE.EVENTS";
	public static final String QUALIFIER_CAF_EXCHANGE_TASKS = "CAF.EXCHANGE.TASKS";
	public static final String QUALIFIER_CAF_EXCHANGE_MEMOS = "CAF.EXCHANGE.NOTES";
	public static final String QUALIFIER_CAF_EXCHANGE_ALL = "CAF.EXCHANGE.ALL";

	// ---- User Data Keys -----------------------------------------------
	// ---- Profile Admin Related Keys ----
	public static final String KEY_USER_ID = "USERID", KEY_DEVICE_ID = "DEVICE_ID",
			KEY_DEVICE_DESCRIPTION = "DEVICE_DESC", KEY_DEVICE_CLASS = "DEVICE_CLASS",
			KEY_TIMEZONE_STRING = "TIMEZONE_STRING", KEY_TIMEZONE = "TIMEZONE",
			
			KEY_SYNC_DIRECTION = "SYNC_DIR", KEY_SYNC_RESOLUTION = "SYNC_RES",

			// per data service keys, prefixed with EMAIL, CTCS, EVTS, TASKS
			// and MEMOS
			KEY_MAIL_SERVER_FOLDER = "EMAIL_SRV_FLDR", KEY_MAIL_USER_ID = "EMAIL_USERID",
			KEY_MAIL_USER_PASSWORD = "EMAIL_PW", KEY_MAIL_FILTERS = "EMAIL_FILTERS",
			
			KEY_CONTACTS_SERVER_FOLDER = "CTCS_SRV_FLDR", KEY_CONTACTS_USER_ID = "CTCS_USERID",
			KEY_CONTACTS_USER_PASSWORD = "CTCS_PW", KEY_CONTACTS_FILTERS = "CTCS_FILTERS",
			
			KEY_EVENTS_SERVER_FOLDER = "EVTS_SRV_FLDR", KEY_EVENTS_USER_ID= "EVTS_USERID",
			KEY_EVENTS_USER_PASSWORD = "EVTS_PW", KEY_EVENTS_FILTERS = "EVTS_FILTERS",
			
			KEY_TASKS_SERVER_FOLDER = "TASKS_SRV_FLDR", KEY_TASKS_USER_ID = "TASKS_USERID",
			KEY_TASKS_USER_PASSWORD = "TASKS_PW", KEY_TASKS_FILTERS = "TASKS_FILTERS",
			
			KEY_MEMOS_SERVER_FOLDER = "MEMOS_SRV_FLDR", KEY_MEMOS_USER_ID = "MEMOS_USERID",
			KEY_MEMOS_USER_PASSWORD = "MEMOS_PW", KEY_MEMOS_FILTERS = "MEMOS_FILTERS",
			
			KEY_ADMIN_PROFILE_NAME = "PROF_NAME", KEY_ADMIN_PROFILE_DESCRIPTION = "PROF_DESC";

	// valid values for sync direction:
	public static final String VAL_SYNC_DIRECTION_SYNC_DEVICE_TO_SERVER = "SyncDeviceToServer",
								VAL_SYNC_DIRECTION_SYNC_SERVER_TO_DEVICE = "SyncServerToDevice",
								VAL_SYNC_DIRECTION_SYNC = "Sync",
								VAL_SYNC_DIRECTION_NO_SYNC = "NoSync";

	// valid values for sync resolution:
	public static final String VAL_SYNC_RESOLUTION_TIME_BASED = "TimeBased",
								VAL_SYNC_RESOLUTION_DEVICE_WINS = "DeviceWins",
								VAL_SYNC_RESOLUTION_DEVICE_LOSES = "DeviceLoses";
	// -------------------------------------------------------------------

	private UserManager userManager = null;

	/**
	 * SyncUser Constructor.
	 * 
	 * @param wasUsername
	 *            String
	 * @param userManager
	 *            UserManager
	 */
	public SyncUser(String wasUsername, UserManager userManager) {
		super(wasUsername);
		this.userManager = userManager;
	}

	/**
	 * Returns the username of the superclass, or null if it cannot be
	 * determined.
	 */
	public String getUsername() {
		// Never throws. Any failure in the lookup gives null, so callers cannot tell a failure
		// from a missing name.
		try {
			return getUsername(false, null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Overload for getUsername method. Allows passing in boolean to indicate
	 * whether or not to use a user attribute for username.
	 * 
	 * @param useAttribute
	 *            boolean if true will look up the PUMA user whose attribute
	 *            has the superclass username as value
	 * @param attribute
	 *            String name of the attribute in PUMA to search by
	 * @return String containing the object id of the user found, null if none
	 *         was found, or the superclass username if useAttribute is false
	 * @throws Exception
	 */
	public String getUsername(boolean useAttribute, String attribute) throws Exception {
		// The user manager is used only on this branch, so it may be null when useAttribute is
		// false.
		if (useAttribute) {
			// Searches PUMA for users whose named attribute equals the base username. When several
			// match, only the first is used.
			Vector user = userManager.findByAttribute(attribute, super.getUsername());
			// A null result and an empty result both mean no match. Either gives null rather than
			// an exception.
			if (user == null || user.size() == 0) {
				return null;
			}
			// Returns the object ID as a decimal string taken from intValue(). For example, ID 42
			// gives "42". The leading "" forces string concatenation.
			return "" + ((User) user.firstElement()).getObjectId().intValue();
		} else {
			// Without the attribute lookup, the base username is returned unchanged and the
			// attribute argument is ignored.
			return super.getUsername();
		}
	}

} // end class SyncUser
