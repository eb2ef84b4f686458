package com.ibm.pvc.ent.cds.sync;

import com.ibm.pvc.ent.cds.CommonDataServiceException;
import com.ibm.pvc.ent.cds.CommonDataServiceLog;
import com.ibm.pvc.ent.cds.Profile;
import com.ibm.pvc.ent.cds.ProfileContext;
import com.ibm.pvc.ent.cds.ProfileException;
import com.ibm.pvc.ent.cds.ProfileID;
import com.ibm.pvc.ent.cds.ProfileUser;
import com.ibm.pvc.ent.cds.base.BaseProfile;
import com.ibm.pvc.ent.cds.base.BaseProfileID;
import com.ibm.pvc.ent.cds.base.DataServiceMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
* <code>SyncDataServiceMapper</code> maps synchronization profiles to the
* profile database.
*/
public class SyncDataServiceMapper extends DataServiceMapper {
	
	// profile qualifiers
	// no qualifier specifies the base profile object
	// client qualifier
	final static String PROFILE_ADMIN = "PROFILE_ADMIN";
	final static String CAF = "CAF";
	final static String CAF_NOTES = "CAF.NOTES";
	final static String CAF_EXCHANGE = "CAF.EXCHANGE";
	// client & object type qualifier
	final static String CAF_NOTES_MAIL = "CAF.NOTES.MAIL";
	final static String CAF_NOTES_CONTACTS = "CAF.NOTES.CONTACTS";
	final static String CAF_NOTES_EVENTS = "CAF.NOTES.EVENTS";
	final static String CAF_NOTES_TASKS = "CAF.NOTES.TASKS";
	final static String CAF_NOTES_NOTES = "CAF.NOTES.NOTES";
	final static String CAF_NOTES_ALL = "CAF.NOTES.ALL";
	final static String CAF_EXCHANGE_MAIL = "CAF.EXCHANGE.MAIL";
	final static String CAF_EXCHANGE_CONTACTS = "CAF.EXCHANGE.CONTACTS";
	final static String CAF_EXCHANGE_EVENTS = "CAF.EXCHANGE.EVENTS";
	final static String CAF_EXCHANGE_TASKS = "CAF.EXCHANGE.TASKS";
	final static String CAF_EXCHANGE_NOTES = "CAF.EXCHANGE.NOTES";
	final static String CAF_EXCHANGE_ALL = "CAF.EXCHANGE.ALL";
	// database tables
	final static String TABLE_PIM_USRPRF = "CAF.PIM_USRPRF";
	final static String TABLE_PIM_PROF = "CAF.PIM_PROF";
	final static String TABLE_USER_COMMON = "CAF.USER_COMMON";
	/**
	 * This table maps a host, stored under SERVER_URI, to its ADAPTER_NAME.
	 */
	final static String TABLE_CACHE = "CAF.CA_BMURIS";
	/**
	 * This table holds one reference count per uri, adapter, info type and folder "*".
	 */
	final static String TABLE_CACHE_URI = "CAF.URITABLE";
	// CAF.USER_COMMON
	final static String KEY_TIMEZONE_STRING = "TIMEZONE_STRING";
	final static String KEY_TIMEZONE = "TIMEZONE";
	// CAF.USER_COMMON/PIM_USRPRF
	final static String KEY_OBJECTID = "OBJECTID";
	// CAF.PIM_USRPRF
	final static String KEY_USERID = "USERID";
	final static String KEY_DEVICE_ID = "DEVICE_ID";
	final static String KEY_DEVICE_DESC = "DEVICE_DESC";
	final static String KEY_DEVICE_CLASS = "DEVICE_CLASS";
	final static String KEY_SYNC_DIR = "SYNC_DIR";
	final static String KEY_SYNC_RES = "SYNC_RES";
	// Cache Table Keys
	final static String CACHE_TABLE_SRV_FLDR_ENDING = "_SRV_FLDR";
	/**
	 * These endings turn a column such as "CTCS_SRV_FLDR" into the key "CTCS_CHOSEN".
	 */
	final static String CACHE_TABLE_CHOSEN_ENDING = "_CHOSEN";
	// mail profile keys
	final static String KEY_EMAIL_SRV_FLDR = "EMAIL_SRV_FLDR";
	final static String KEY_EMAIL_USERID = "EMAIL_USERID";
	final static String KEY_EMAIL_PW = "EMAIL_PW";
	final static String KEY_EMAIL_FILTERS = "EMAIL_FILTERS";
	/**
	 * The *_CHOSEN names are not table columns. They only select a folder in findCacheVariables.
	 */
	final static String KEY_EMAIL_CHOSEN = "EMAIL_CHOSEN";
	// these are for the internal cache table only
	final static int KEY_EMAIL_INFO_TYPE = -26;
	// contact profile keys
	final static String KEY_CTCS_SRV_FLDR = "CTCS_SRV_FLDR";
	final static String KEY_CTCS_USERID = "CTCS_USERID";
	final static String KEY_CTCS_PW = "CTCS_PW";
	final static String KEY_CTCS_FILTERS = "CTCS_FILTERS";
	final static String KEY_CTCS_CHOSEN = "CTCS_CHOSEN";
	// these are for the internal cache table only
	final static int KEY_CTCS_INFO_TYPE = -2;
	// event profile keys
	final static String KEY_EVTS_SRV_FLDR = "EVTS_SRV_FLDR";
	final static String KEY_EVTS_USERID = "EVTS_USERID";
	final static String KEY_EVTS_PW = "EVTS_PW";
	final static String KEY_EVTS_FILTERS = "EVTS_FILTERS";
	final static String KEY_EVTS_CHOSEN = "EVTS_CHOSEN";
	// these are for the internal cache table only
	final static int KEY_EVTS_INFO_TYPE = -3;
	// tasks profile keys
	final static String KEY_TASKS_SRV_FLDR = "TASKS_SRV_FLDR";
	final static String KEY_TASKS_USERID = "TASKS_USERID";
	final static String KEY_TASKS_PW = "TASKS_PW";
	final static String KEY_TASKS_FILTERS = "TASKS_FILTERS";
	final static String KEY_TASKS_CHOSEN = "TASKS_CHOSEN";
	// these are for the internal cache table only
	final static int KEY_TASKS_INFO_TYPE = -4;
	// memo profile keys
	final static String KEY_MEMOS_SRV_FLDR = "MEMOS_SRV_FLDR";
	final static String KEY_MEMOS_USERID = "MEMOS_USERID";
	final static String KEY_MEMOS_PW = "MEMOS_PW";
	final static String KEY_MEMOS_FILTERS = "MEMOS_FILTERS";
	final static String KEY_MEMOS_CHOSEN = "MEMOS_CHOSEN";
	/**
	 * The five *_INFO_TYPE values are distinct and are stored in INFO_TYPE of cache rows. Each
	 * data kind thus keeps its own count for the same uri and adapter.
	 */
	final static int KEY_MEMOS_INFO_TYPE = -5;
	// PIM_PROF table keys
	final static String KEY_PROF_NAME = "PROF_NAME";
	final static String KEY_PROF_DESC = "PROF_DESC";
	// adapter key
	final static String KEY_ADAPTER_NAME = "ADAPTER_NAME";
	final static String KEY_SERVER_URI = "SERVER_URI";
	// cache keys
	final static String KEY_CA_NAME = "CA_NAME";
	final static String KEY_BACKEND_URI = "BACKEND_URI";
	final static String KEY_INFO_TYPE = "INFO_TYPE";
	final static String KEY_FOLDER = "FOLDER";
	final static String KEY_REF_COUNT = "REF_COUNT";
	final static int FAKE_INFO_TYPE = 9999;
	// transaction isolation level
	final static int TRANSACTION_ISOLATION_LEVEL = Connection.TRANSACTION_SERIALIZABLE;
	// SQL statements
	// CAF.PIM_USRPRF
	private static final String SQL_QUERY_FIND_PIM_USRPRF = "select " + KEY_DEVICE_ID + ", " + KEY_DEVICE_DESC + " from " + TABLE_PIM_USRPRF + " where " + KEY_OBJECTID + " = ?";
	// CAF.PIM_PROF
	private static final String SQL_QUERY_FIND_PIM_PROF = "select " + KEY_PROF_NAME + ", " + KEY_PROF_DESC + " from " + TABLE_PIM_PROF;
	// CAF.USER_COMMON
	private static final String SQL_QUERY_FIND_USER_COMMON = "select " + KEY_USERID + " from " + TABLE_USER_COMMON + " where " + KEY_OBJECTID + " = ?";
	private static final String SQL_DELETE_PIM_USER_PRF = "delete from " + TABLE_PIM_USRPRF + " where " + KEY_OBJECTID + " = ? and " + KEY_DEVICE_ID + " = ?";
	private static final String SQL_DELETE_PIM_USER_COMMON = "delete from " + TABLE_USER_COMMON + " where " + KEY_OBJECTID + " = ?";
	/**
	 * The column order here must match the parameter positions set in createProfile.
	 */
	private static final String SQL_INSERT_PIM_USER_NEW_PROFILE = "insert into " + TABLE_PIM_USRPRF + "(" + KEY_OBJECTID + ", " + KEY_USERID + ", " + KEY_DEVICE_ID + ", " + KEY_DEVICE_DESC + ", " + KEY_DEVICE_CLASS + ", " + KEY_PROF_NAME + ", " + KEY_EMAIL_SRV_FLDR + ", " + KEY_EMAIL_USERID + ", " + KEY_EMAIL_PW + ", " + KEY_EMAIL_FILTERS + ", " + KEY_CTCS_SRV_FLDR + ", " + KEY_CTCS_USERID + ", " + KEY_CTCS_PW + ", " + KEY_CTCS_FILTERS + ", " + KEY_EVTS_SRV_FLDR + ", " + KEY_EVTS_USERID + ", " + KEY_EVTS_PW + ", " + KEY_EVTS_FILTERS + ", " + KEY_TASKS_SRV_FLDR + ", " + KEY_TASKS_USERID + ", " + KEY_TASKS_PW + ", " + KEY_TASKS_FILTERS + ", " + KEY_MEMOS_SRV_FLDR + ", " + KEY_MEMOS_USERID + ", " + KEY_MEMOS_PW + ", " + KEY_MEMOS_FILTERS + ", " + KEY_SYNC_DIR + ", " + KEY_SYNC_RES + ") values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String SQL_INSERT_USER_COMMON_NEW_PROFILE = "insert into " + TABLE_USER_COMMON + "(" + KEY_OBJECTID + ", " + KEY_USERID + ", " + KEY_TIMEZONE_STRING + ", " + KEY_TIMEZONE + ") values(?, ?, ?, ?)";
	// CAF.URITABLE and CAF.CA_BMURIS
	private static final String SQL_INSERT_CACHE_ROW = "insert into " + TABLE_CACHE_URI + "(" + KEY_CA_NAME + ", " + KEY_BACKEND_URI + ", " + KEY_INFO_TYPE + ", " + KEY_FOLDER + ", " + KEY_REF_COUNT + ") values(?, ?, ?, ?, ?)";
	private static final String SQL_FIND_ADAPTER = "select " + KEY_ADAPTER_NAME + " from " + TABLE_CACHE + " where " + KEY_SERVER_URI + " = ?";
	// columns of CAF.PIM_USRPRF
	private static final String[] PIM_USRPRF_COLUMNS = { KEY_OBJECTID, KEY_USERID, KEY_DEVICE_ID, KEY_DEVICE_DESC, KEY_DEVICE_CLASS, KEY_PROF_NAME, KEY_EMAIL_SRV_FLDR, KEY_EMAIL_USERID, KEY_EMAIL_PW, KEY_EMAIL_FILTERS, KEY_CTCS_SRV_FLDR, KEY_CTCS_USERID, KEY_CTCS_PW, KEY_CTCS_FILTERS, KEY_EVTS_SRV_FLDR, KEY_EVTS_USERID, KEY_EVTS_PW, KEY_EVTS_FILTERS, KEY_TASKS_SRV_FLDR, KEY_TASKS_USERID, KEY_TASKS_PW, KEY_TASKS_FILTERS, KEY_MEMOS_SRV_FLDR, KEY_MEMOS_USERID, KEY_MEMOS_PW, KEY_MEMOS_FILTERS, KEY_SYNC_DIR, KEY_SYNC_RES };
	// init parameters' keys
	private static final String DB_DATASOURCE_DEFAULT = "jdbc/essdb";
	private static final String KEY_JNDI = "JNDI";
	private static final String KEY_NULL = "NULL";
	private static final String KEY_USERMANAGER = "UseUserManager";
	private static final String KEY_USERSECURITYNAMEATTRIBUTE = "UID";
	// configuration keys
	private String keyUnknown = "UNKNOWN";
	/**
	 * keyDefault is the device id of the per-user default row. It is hidden from listings and
	 * receives copies of saves.
	 */
	private String keyDefault = "DEFAULT";
	private String keyNull = "null";
	// JNDI name
	private String jndiName = null;
	// data source
	private DataSource dataSource = null;
	// useUserManager
	private boolean useUserManager = false;
	// userSecurityNameAttribute
	private String userSecurityNameAttribute = "uid";

	/**
	 * Method to initialize this mapper. This method looks up the data source
	 * of the profile database.
	 * @param config data service configuration properties
	 * @param log the log
	 */

	public void initialize(Properties config, CommonDataServiceLog log)
			throws CommonDataServiceException {

		super.initialize(config, log);
		if (getLog().isDebugEnabled()) {
			getLog()
					.debug("SyncDataServiceMapper::initialize:initializing");
		}

		try {
			// get JNDI name
			jndiName = config.getProperty(KEY_JNDI, DB_DATASOURCE_DEFAULT);

			// get the "UNKNOWN" key
			keyUnknown = config.getProperty(keyUnknown, keyUnknown);

			// get the "DEFAULT" key
			keyDefault = config.getProperty(keyDefault, keyDefault);

			// get the "NULL" key
			keyNull = config.getProperty(KEY_NULL, keyNull);

			// get the "UseUserManager" key
			useUserManager = Boolean.parseBoolean(config.getProperty(KEY_USERMANAGER,
					"false"));

			// get the "UID" key
			userSecurityNameAttribute = config.getProperty(
					KEY_USERSECURITYNAMEATTRIBUTE, userSecurityNameAttribute);

			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::initialize:JNDI name: "
										+ jndiName);
			}

			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::initialize:'UNKNOWN' key: "
										+ keyUnknown);
			}

			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::initialize:'DEFAULT' key: "
										+ keyDefault);
			}

			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::initialize:'NULL' key: "
										+ keyNull);
			}

			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::initialize:UseUserManager: "
										+ useUserManager);
			}

			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::initialize:UID: "
										+ userSecurityNameAttribute);
			}

			InitialContext context = new InitialContext();
			// A failed lookup aborts initialization, and only the exception message is kept.
			dataSource = (DataSource) context.lookup(jndiName);

		} catch (Exception e) {
			if (getLog().isErrorEnabled()) {
				getLog().error(
						"SyncDataServiceMapper::initialize:Exception, "
								+ "Unable to connect using DataSource: "
								+ jndiName);
			}
			throw new CommonDataServiceException(e.getMessage());
		}

		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"SyncDataServiceMapper::initialize:DataSource initialized: "
							+ jndiName);
		}

	}

	/**
	 * This method will return a database connection
	 * 
	 * @return Connection, null if it could not be established
	 */
	private Connection openConnection() {
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"SyncDataServiceMapper::openConnection:Opening Database Connection using DataSource: "
							+ jndiName);
		}

		Connection conn = null;
		// On failure this returns null instead of throwing. The caller's next call on the
		// connection then fails inside the caller's own catch.
		try {
			conn = dataSource.getConnection();
			debugWarnings("openConnection", conn.getWarnings());
		} catch (Exception se) {
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::openConnection:Database Connection was not established using DataSource: "
										+ jndiName);
			}
		}
		return conn;
	}

	/**
	 * @param config data service configuration properties
	 */
	public void dispose(Properties config) {
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"SyncDataServiceMapper::dispose:did dispose(config)");
		}
	}

	/**
	 * This method closes the database connection.
	 */
	private void dispose(Connection conn) {
		if (getLog().isDebugEnabled()) {
			getLog().debug(
					"SyncDataServiceMapper::dispose: Closing Database Connection to DataSource: "
							+ jndiName);
		}

		try {
			// A failed close is only logged, and so is a connection that was never opened.
			conn.close();
		} catch (Exception se) {
			if (getLog().isDebugEnabled()) {
				getLog().debug("SyncDataServiceMapper::dispose: " + se);
			}
		}
	}

	/**
	 * This method gets the set of profile ids for a user.
	 * 
	 * @param user -
	 *            the profile user.
	 * @param getQualifiedWith -
	 *            the fully qualified attributes to filter on.
	 * @param context -
	 *            the profile context.
	 * @return Enumeration of profile ids.
	 * @exception ProfileException
	 *                profile exception.
	 */
	public Enumeration getProfileIDs(ProfileUser user, Profile getQualifiedWith,

	ProfileContext context) throws ProfileException {
		Enumeration result = null;
		// The object id is resolved before branching, so even the admin path fails for a user
		// without a numeric id.
		long objectId = getObjectID(user);
		String query = null;

		// if the administrator is not calling, do not allow access to anyone
		// except the objectid in the where.
		if (context.isQualifiedBy(PROFILE_ADMIN) || getQualifiedWith != null) {

			try {
				query = SQL_QUERY_FIND_PIM_PROF;

				if (getLog().isDebugEnabled()) {
					getLog()
							.debug(
									"SyncDataServiceMapper::getProfileIDs::Executing Query: "
											+ query);
				}

				Connection conn = openConnection();

				PreparedStatement ps = conn.prepareStatement(query);

				ResultSet rs = ps.executeQuery();
				debugWarnings("getProfileIDs", ps.getWarnings());

				Vector v = new Vector();
				while (rs.next()) {
					if (getLog().isDebugEnabled()) {
						getLog()
								.debug(
										"SyncDataServiceMapper::getProfileIDs:Found administrative profile: "
												+ "Profile Name= "
												+ rs.getString(KEY_PROF_NAME)
												+ ", Profile Description= "
												+ rs.getString(KEY_PROF_DESC));
					}
					SyncAdminProfileID myProfileID = new SyncAdminProfileID(rs
							.getString(KEY_PROF_NAME), rs
							.getString(KEY_PROF_DESC));
					v.addElement(myProfileID);
				}

				rs.close();
				ps.clearParameters();
				ps.close();
				dispose(conn);

				result = v.elements();

			} catch (java.lang.Exception e) {
				if (getLog().isErrorEnabled()) {
					getLog()
							.error(
									"SyncDataServiceMapper::getProfileIDs:Exception with message: "
											+ e.getMessage(), e);
				}
				throw new ProfileException(e.getMessage());
			}
		} else {
			try {
				query = SQL_QUERY_FIND_PIM_USRPRF;

				if (getLog().isDebugEnabled()) {
					getLog()
							.debug(
									"SyncDataServiceMapper::getProfileIDs::Executing SQL query with '"
											+ KEY_OBJECTID + "=" + objectId
											+ "': " + query);
				}

				Connection conn = openConnection();

				PreparedStatement ps = conn.prepareStatement(query);
				ps.setLong(1, objectId);

				ResultSet rs = ps.executeQuery();
				debugWarnings("getProfileIDs", ps.getWarnings());
				Vector v = new Vector();
				while (rs.next()) {
					String currDevice = rs.getString(KEY_DEVICE_ID);
					// The keyDefault row is never listed. It receives copies of device saves in
					// saveProfileSettings.
					if (currDevice.equals(this.keyDefault)) {
						if (getLog().isDebugEnabled()) {
							getLog()
									.debug(
											"SyncDataServiceMapper::getProfileIDs:Found but skipping profile: "
													+ "Device Identifier= "
													+ currDevice
													+ ", Device Description= "
													+ rs
															.getString(KEY_DEVICE_DESC));
						}

					}

					else {
						if (getLog().isDebugEnabled()) {
							getLog()
									.debug(
											"SyncDataServiceMapper::getProfileIDs:Found profile: "
													+ "Device Identifier= "
													+ currDevice
													+ ", Device Description= "
													+ rs
															.getString(KEY_DEVICE_DESC));
						}
						SyncProfileID myProfileID = new SyncProfileID(objectId,
								rs.getString(KEY_DEVICE_ID), rs
										.getString(KEY_DEVICE_DESC));
						v.addElement(myProfileID);
					}
				}

				rs.close();
				ps.clearParameters();
				ps.close();
				dispose(conn);

				result = v.elements();

			} catch (java.lang.Exception e) {
				if (getLog().isErrorEnabled()) {
					getLog()
							.error(
									"SyncDataServiceMapper::getProfileIDs:Exception with message: "
											+ e.getMessage(), e);
				}
				throw new ProfileException(e.getMessage());
			}

		}

		return result;
	}

	/**
	 * This method gets a profile for a profile id.
	 * 
	 * @param user -
	 *            the profile user.
	 * @param getQualifiedWith -
	 *            the fully qualified attributes to filter on.
	 * @param id -
	 *            the profile id.
	 * @param context -
	 *            the profile context.
	 * @return profile
	 * @exception ProfileException
	 *                profile exception.
	 */
	public BaseProfile getProfile(ProfileUser user, Profile getQualifiedWith,
			ProfileID id, ProfileContext context) throws ProfileException {
		BaseProfile prof = null;
		Connection conn = null;

		try {
			// A SyncProfileID reads USER_COMMON and PIM_USRPRF. Any other id is cast to
			// SyncAdminProfileID and reads PIM_PROF by name, and other types fail the cast and
			// come back as ProfileException.
			if (id instanceof SyncProfileID) {
				conn = openConnection();
				prof = new BaseProfile();

				// CAF - return all or a specific attribute in user_common
				if (context.isQualifiedBy(CAF)) {
					// USER_COMMON is keyed by object id only, hence not device qualified.
					populateProfileSettings((SyncProfileID) id, prof, conn,
							TABLE_USER_COMMON, new String[] {
									KEY_TIMEZONE_STRING, KEY_TIMEZONE }, false);
				}

				// CAF.EXCHANGE or CAF.NOTES - return all or a specific
				// attribute in pim_usrprf
				// Note: sync_dir and sync_res are needed every time regardless
				if ((context.isQualifiedBy(CAF_EXCHANGE))
						|| (context.isQualifiedBy(CAF_NOTES))) {
					populateProfileSettings((SyncProfileID) id, prof, conn,
							TABLE_PIM_USRPRF, new String[] { KEY_SYNC_DIR,
									KEY_SYNC_RES, KEY_USERID, KEY_DEVICE_ID,
									KEY_DEVICE_DESC, KEY_DEVICE_CLASS,
									KEY_PROF_NAME });
				}

				// the all is represented by t/f below
				boolean all = false;

				// A *.ALL qualifier pulls all five data-kind groups here. saveProfile and
				// findCacheVariables have no such option.
				if (context.isQualifiedBy(CAF_NOTES_ALL)
						|| (context.isQualifiedBy(CAF_EXCHANGE_ALL))) {
					all = true;
				}

				// CAF.EXCHANGE.MAIL or CAF.NOTES.MAIL - return only the
				// attributes needed for mail in pim_usrprf
				if (all || (context.isQualifiedBy(CAF_EXCHANGE_MAIL))
						|| (context.isQualifiedBy(CAF_NOTES_MAIL))) {
					populateProfileSettings((SyncProfileID) id, prof, conn,
							TABLE_PIM_USRPRF, new String[] { KEY_EMAIL_SRV_FLDR,
									KEY_EMAIL_USERID, KEY_EMAIL_PW,
									KEY_EMAIL_FILTERS });
				}

				// CAF.EXCHANGE.CONTACTS or CAF.NOTES.CONTACTS - return only the
				// attributes needed for contact in pim_usrprf
				if (all || (context.isQualifiedBy(CAF_EXCHANGE_CONTACTS))
						|| (context.isQualifiedBy(CAF_NOTES_CONTACTS))) {
					populateProfileSettings((SyncProfileID) id, prof, conn,
							TABLE_PIM_USRPRF, new String[] { KEY_CTCS_SRV_FLDR,
									KEY_CTCS_USERID, KEY_CTCS_PW,
									KEY_CTCS_FILTERS });
				}

				// CAF.EXCHANGE.EVENTS or CAF.NOTES.EVENTS - return only the
				// attributes needed for event in pim_usrprf
				if ((all || (context.isQualifiedBy(CAF_EXCHANGE_EVENTS)))
						|| (context.isQualifiedBy(CAF_NOTES_EVENTS))) {
					populateProfileSettings((SyncProfileID) id, prof, conn,
							TABLE_PIM_USRPRF, new String[] { KEY_EVTS_SRV_FLDR,
									KEY_EVTS_USERID, KEY_EVTS_PW,
									KEY_EVTS_FILTERS });
				}

				// CAF.EXCHANGE.TASKS or CAF.NOTES.TASKS - return only the
				// attributes needed for task in pim_usrprf
				if ((all || (context.isQualifiedBy(CAF_EXCHANGE_TASKS)))
						|| (context.isQualifiedBy(CAF_NOTES_TASKS))) {
					populateProfileSettings((SyncProfileID) id, prof, conn,
							TABLE_PIM_USRPRF, new String[] { KEY_TASKS_SRV_FLDR,
									KEY_TASKS_USERID, KEY_TASKS_PW,
									KEY_TASKS_FILTERS });
				}

				// CAF.EXCHANGE.NOTES or CAF.NOTES.NOTES - return only the
				// attributes needed for note in pim_usrprf
				if ((all || (context.isQualifiedBy(CAF_EXCHANGE_NOTES)))
						|| (context.isQualifiedBy(CAF_NOTES_NOTES))) {
					populateProfileSettings((SyncProfileID) id, prof, conn,
							TABLE_PIM_USRPRF, new String[] { KEY_MEMOS_SRV_FLDR,
									KEY_MEMOS_USERID, KEY_MEMOS_PW,
									KEY_MEMOS_FILTERS });
				}

				dispose(conn);
			}

			else {
				conn = openConnection();
				prof = new BaseProfile();

				// CAF.EXCHANGE or CAF.NOTES - return all or a specific
				// attribute in pim_prof
				// Note: sync_dir and sync_res are needed every time regardless
				if ((context.isQualifiedBy(CAF_EXCHANGE))
						|| (context.isQualifiedBy(CAF_NOTES))) {
					// Administrative profiles carry only sync direction, resolution, name,
					// description and the filters; no folders, user ids or passwords are read.
					populateAdminProfileSettings((SyncAdminProfileID) id, prof,
							conn, TABLE_PIM_PROF, new String[] { KEY_SYNC_DIR,
									KEY_SYNC_RES, KEY_PROF_DESC, KEY_PROF_NAME });
				}

				// the all is represented by t/f below
				boolean all = false;

				if (context.isQualifiedBy(CAF_NOTES_ALL)
						|| (context.isQualifiedBy(CAF_EXCHANGE_ALL))) {
					all = true;
				}

				// CAF.EXCHANGE.MAIL or CAF.NOTES.MAIL - return only the
				// attributes needed for mail in pim_prof
				if (all || (context.isQualifiedBy(CAF_EXCHANGE_MAIL))
						|| (context.isQualifiedBy(CAF_NOTES_MAIL))) {
					populateAdminProfileSettings((SyncAdminProfileID) id, prof,
							conn, TABLE_PIM_PROF, new String[] { KEY_EMAIL_FILTERS });
				}

				// CAF.EXCHANGE.CONTACTS or CAF.NOTES.CONTACTS - return only the
				// attributes needed for contact in pim_prof
				if (all || (context.isQualifiedBy(CAF_EXCHANGE_CONTACTS))
						|| (context.isQualifiedBy(CAF_NOTES_CONTACTS))) {
					populateAdminProfileSettings((SyncAdminProfileID) id, prof,
							conn, TABLE_PIM_PROF, new String[] { KEY_CTCS_FILTERS });
				}

				// CAF.EXCHANGE.EVENTS or CAF.NOTES.EVENTS - return only the
				// attributes needed for event in pim_prof
				if ((all || (context.isQualifiedBy(CAF_EXCHANGE_EVENTS)))
						|| (context.isQualifiedBy(CAF_NOTES_EVENTS))) {
					populateAdminProfileSettings((SyncAdminProfileID) id, prof,
							conn, TABLE_PIM_PROF, new String[] { KEY_EVTS_FILTERS });
				}

				// CAF.EXCHANGE.TASKS or CAF.NOTES.TASKS - return only the
				// attributes needed for task in pim_prof
				if ((all || (context.isQualifiedBy(CAF_EXCHANGE_TASKS)))
						|| (context.isQualifiedBy(CAF_NOTES_TASKS))) {
					populateAdminProfileSettings((SyncAdminProfileID) id, prof,
							conn, TABLE_PIM_PROF, new String[] { KEY_TASKS_FILTERS });
				}

				// CAF.EXCHANGE.NOTES or CAF.NOTES.NOTES - return only the
				// attributes needed for note in pim_prof
				if ((all || (context.isQualifiedBy(CAF_EXCHANGE_NOTES)))
						|| (context.isQualifiedBy(CAF_NOTES_NOTES))) {
					populateAdminProfileSettings((SyncAdminProfileID) id, prof,
							conn, TABLE_PIM_PROF, new String[] { KEY_MEMOS_FILTERS });
				}

				dispose(conn);
			}

		} catch (Exception e) {
			dispose(conn);
			throw new ProfileException(e.getMessage());
		}

		return prof;
	}

	/**
	 * This method saves a profile for a profile id.
	 * 
	 * @param user -
	 *            the profile user.
	 * @param id -
	 *            the profile id.
	 * @param context -
	 *            the profile context.
	 * @param prof -
	 *            the profile.
	 * @exception ProfileException
	 *                profile exception.
	 */
	public void saveProfile(ProfileUser user, ProfileID id,
			ProfileContext context, Profile prof) throws ProfileException {
		if (id instanceof SyncAdminProfileID) {
			if (getLog().isDebugEnabled()) {
				getLog().debug(
						"SyncDataServiceMapper::saveProfile::Not able to save "
								+ "the administrative profile: "
								+ id.getDescription());
			}
			throw new ProfileException(
					"Unable to save an administratively defined profile.");
		}

		Connection conn = null;
		try {
			// Each saveProfileSettings call below commits on its own. A failure in a later group
			// leaves the earlier groups saved.
			conn = openConnection();

			// CAF - write all or a specific attribute in user_common
			if (context.isQualifiedBy(CAF)) {
				saveProfileSettings((SyncProfileID) id, (BaseProfile) prof,
						conn, TABLE_USER_COMMON, new String[] { KEY_USERID,
								KEY_TIMEZONE_STRING, KEY_TIMEZONE }, false);
			}

			// CAF.EXCHANGE or CAF.NOTES - write all or a specific attribute in
			// pim_usrprf
			// Note: sync_dir and sync_res are needed every time regardless
			if ((context.isQualifiedBy(CAF_EXCHANGE))
					|| (context.isQualifiedBy(CAF_NOTES))) {
				// DEVICE_ID is left out of this list because it is the row key in the where
				// clause.
				saveProfileSettings((SyncProfileID) id, (BaseProfile) prof,
						conn, TABLE_PIM_USRPRF, new String[] { KEY_SYNC_DIR,
								KEY_SYNC_RES, KEY_USERID, KEY_DEVICE_DESC,
								KEY_DEVICE_CLASS, KEY_PROF_NAME });
			}

			// CAF.EXCHANGE.MAIL or CAF.NOTES.MAIL - write only the attributes
			// needed for mail in pim_usrprf
			if ((context.isQualifiedBy(CAF_EXCHANGE_MAIL))
					|| (context.isQualifiedBy(CAF_NOTES_MAIL))) {
				saveProfileSettings((SyncProfileID) id, (BaseProfile) prof,
						conn, TABLE_PIM_USRPRF, new String[] { KEY_EMAIL_SRV_FLDR,
								KEY_EMAIL_USERID, KEY_EMAIL_PW,
								KEY_EMAIL_FILTERS });
			}

			// CAF.EXCHANGE.CONTACTS or CAF.NOTES.CONTACTS - write only the
			// attributes needed for contact in pim_usrprf
			if ((context.isQualifiedBy(CAF_EXCHANGE_CONTACTS))
					|| (context.isQualifiedBy(CAF_NOTES_CONTACTS))) {
				saveProfileSettings((SyncProfileID) id, (BaseProfile) prof,
						conn, TABLE_PIM_USRPRF, new String[] { KEY_CTCS_SRV_FLDR,
								KEY_CTCS_USERID, KEY_CTCS_PW, KEY_CTCS_FILTERS });
			}

			// CAF.EXCHANGE.EVENTS or CAF.NOTES.EVENTS - write only the attributes
			// needed for event in pim_usrprf
			if ((context.isQualifiedBy(CAF_EXCHANGE_EVENTS))
					|| (context.isQualifiedBy(CAF_NOTES_EVENTS))) {
				saveProfileSettings((SyncProfileID) id, (BaseProfile) prof,
						conn, TABLE_PIM_USRPRF, new String[] { KEY_EVTS_SRV_FLDR,
								KEY_EVTS_USERID, KEY_EVTS_PW, KEY_EVTS_FILTERS });
			}

			// CAF.EXCHANGE.TASKS or CAF.NOTES.TASKS - write only the attributes
			// needed for task in pim_usrprf
			if ((context.isQualifiedBy(CAF_EXCHANGE_TASKS))
					|| (context.isQualifiedBy(CAF_NOTES_TASKS))) {
				saveProfileSettings((SyncProfileID) id, (BaseProfile) prof,
						conn, TABLE_PIM_USRPRF, new String[] { KEY_TASKS_SRV_FLDR,
								KEY_TASKS_USERID, KEY_TASKS_PW,
								KEY_TASKS_FILTERS });
			}

			// CAF.EXCHANGE.NOTES or CAF.NOTES.NOTES - write only the attributes
			// needed for note in pim_usrprf
			if ((context.isQualifiedBy(CAF_EXCHANGE_NOTES))
					|| (context.isQualifiedBy(CAF_NOTES_NOTES))) {
				saveProfileSettings((SyncProfileID) id, (BaseProfile) prof,
						conn, TABLE_PIM_USRPRF, new String[] { KEY_MEMOS_SRV_FLDR,
								KEY_MEMOS_USERID, KEY_MEMOS_PW,
								KEY_MEMOS_FILTERS });
			}

			dispose(conn);

		} catch (Exception e) {
			try {
				// the failed group's transaction is still open
				conn.rollback();
			} catch (Exception ee) {
			}
			dispose(conn);
			throw new ProfileException(e.getMessage());
		}
	}

	/**
	 * This method creates a profile for a UserID.
	 * 
	 * @param user -
	 *            the profile user.
	 * @param prof -
	 *            the profile to be created.
	 * @param context -
	 *            the profile context
	 * @return ProfileID profile id.
	 * @exception ProfileException
	 *                profile exception.
	 */
	public BaseProfileID createProfile(ProfileUser user, Profile prof,
			ProfileContext context) throws ProfileException {
		// Only a null profile is accepted; every value comes from the context parameters instead.
		// A non-null profile is rejected as administratively defined.
		if (prof != null) {
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::createProfile::Not able to create "
										+ "the administrative profile.");
			}
			throw new ProfileException(
					"Unable to create an administratively defined profile.");
		}

		long objectID = getObjectID(user);
		PreparedStatement ps = null;
		Connection conn = openConnection();

		try {
			// check to see if there is already a user_common entry
			ps = conn.prepareStatement(SQL_QUERY_FIND_USER_COMMON);
			ps.setLong(1, objectID);
			ResultSet rs = ps.executeQuery();
			debugWarnings(
					"createProfile(testing if User Common table has row)", ps
							.getWarnings());
			boolean newUser = !rs.next();
			ps.clearParameters();
			ps.close();

			// if not, create a user_common entry (insert into user common)
			if (newUser) {
				// A new user gets a USER_COMMON row with USERID and TIMEZONE_STRING set to keyNull
				// and TIMEZONE set to 0.
				ps = conn.prepareStatement(SQL_INSERT_USER_COMMON_NEW_PROFILE);

				if (getLog().isDebugEnabled()) {
					getLog()
							.debug(
									"SyncDataServiceMapper::createProfile::Executing SQL statement with '"
											+ KEY_OBJECTID
											+ "="
											+ objectID
											+ "', '"
											+ KEY_USERID
											+ "="
											+ keyNull
											+ "', '"
											+ KEY_TIMEZONE_STRING
											+ "="
											+ keyNull
											+ "', "
											+ KEY_TIMEZONE
											+ "= 0: "
											+ SQL_INSERT_USER_COMMON_NEW_PROFILE);
				}
				ps.setLong(1, objectID);
				ps.setString(2, keyNull);
				ps.setString(3, keyNull);
				ps.setInt(4, 0);
				ps.executeUpdate();
				debugWarnings("createProfile(creating User Common table row)",
						ps.getWarnings());
				ps.clearParameters();
				ps.close();
			}

			// delete an old unknown
			try {
				// The user's previous keyUnknown row is removed first, and its folders' cache
				// counts decremented, so each user has at most one row in that state. Failures are
				// ignored, and this runs before the transaction below, so a later rollback does
				// not restore it.
				removeFromCache(new SyncProfileID(objectID, keyUnknown, null), conn);
				ps = conn.prepareStatement(SQL_DELETE_PIM_USER_PRF);
				ps.setLong(1, objectID);
				ps.setString(2, keyUnknown);
				ps.executeUpdate();
				ps.clearParameters();
				ps.close();
			} catch (Exception e) {
			}

			// transaction on
			conn.setAutoCommit(false);
			// The row insert and the reference count increment commit or roll back together. The
			// old isolation level and auto-commit come back only after the commit.
			int oldTransIsolLvl = conn.getTransactionIsolation();
			conn.setTransactionIsolation(TRANSACTION_ISOLATION_LEVEL);

			// insert a row in the user device
			ps = conn.prepareStatement(SQL_INSERT_PIM_USER_NEW_PROFILE);
			ps.setLong(1, objectID);
			ps.setString(2, keyNull);
			ps.setString(3, keyUnknown);
			// Parameters 4 to the last are DEVICE_DESC through SYNC_RES in the column list of
			// SQL_INSERT_PIM_USER_NEW_PROFILE, which lists PIM_USRPRF_COLUMNS in the same order;
			// all 25 get keyNull.
			for (int i = 4; i <= PIM_USRPRF_COLUMNS.length; i++) {
				ps.setString(i, keyNull);
			}
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::createProfile::Executing SQL statement with '"
										+ KEY_OBJECTID
										+ "="
										+ objectID
										+ "', '"
										+ KEY_DEVICE_ID
										+ "="
										+ keyUnknown + "': "
										+ SQL_INSERT_PIM_USER_NEW_PROFILE);
			}
			ps.executeUpdate();
			debugWarnings("createProfile", ps.getWarnings());

			// When several data-kind qualifiers are set, findCacheVariables keeps the last match
			// in the order mail, contacts, events, tasks, notes. Example: qualified by both mail
			// and tasks, only the tasks folder is counted.
			refCountPlus1(findCacheVariables(context), conn);

			conn.commit();
			conn.setTransactionIsolation(oldTransIsolLvl);
			conn.setAutoCommit(true);

			// do a loop updating all the profile prefs in pim_usrprf where
			// two of them are in the user_common table
			ps.clearParameters();
			ps.close();

			// These updates run after the commit with auto-commit on, each on its own. An
			// exception here, an unknown key included, leaves the keyUnknown row and the earlier
			// updates in place. The rollback in the catch only reaches work not yet committed.
			Enumeration context_enum = context.parameterKeys();
			while (context_enum.hasMoreElements()) {
				String key = ((String) context_enum.nextElement());
				String querystring = null;
				if ((key.equals(KEY_TIMEZONE_STRING)) || (key.equals(KEY_TIMEZONE))) {
					querystring = "update " + TABLE_USER_COMMON + " set " + key
							+ " = ? where " + KEY_OBJECTID + " = ?";
					ps = conn.prepareStatement(querystring);
					ps.setString(1, context.getParameter(key));
					ps.setLong(2, objectID);
					if (getLog().isDebugEnabled()) {
						getLog()
								.debug(
										"SyncDataServiceMapper::createProfile::Executing SQL statement with '"
												+ KEY_OBJECTID
												+ "="
												+ objectID
												+ "', '"
												+ key
												+ "="
												+ context.getParameter(key)
												+ "': " + querystring);
					}
					ps.executeUpdate();
					debugWarnings("createProfile", ps.getWarnings());
					ps.clearParameters();
					ps.close();
				}

				else {
					// The key is concatenated into the SQL as a column name. Only names listed in
					// PIM_USRPRF_COLUMNS get through; *_CHOSEN and any other parameter raise
					// ProfileException.
					if (!isPimUserProfileColumn(key)) {
						throw new ProfileException(
								"Unknown profile attribute: " + key);
					}
					// USERID is written to USER_COMMON here and then, by falling through, to the
					// device row as well.
					if (key.equals(KEY_USERID)) {
						querystring = "update " + TABLE_USER_COMMON + " set "
								+ key + " = ? where " + KEY_OBJECTID + " = ?";
						ps = conn.prepareStatement(querystring);
						ps.setString(1, context.getParameter(key));
						ps.setLong(2, objectID);
						if (getLog().isDebugEnabled()) {
							getLog()
									.debug(
											"SyncDataServiceMapper::createProfile::Executing SQL statement with '"
													+ KEY_OBJECTID
													+ "="
													+ objectID
													+ "', '"
													+ key
													+ "="
													+ context
															.getParameter(key)
													+ "': " + querystring);
						}
						ps.executeUpdate();
						debugWarnings("createProfile", ps.getWarnings());
						ps.clearParameters();
						ps.close();
					}

					querystring = "update " + TABLE_PIM_USRPRF + " set " + key
							+ " = ? where " + KEY_OBJECTID + " = ? and "
							+ KEY_DEVICE_ID + " = ?";

					ps = conn.prepareStatement(querystring);
					ps.setString(1, context.getParameter(key));
					ps.setLong(2, objectID);
					// This targets the row inserted above through its keyUnknown device id.
					ps.setString(3, keyUnknown);
					if (getLog().isDebugEnabled()) {
						// passwords are not written to the log
						getLog()
								.debug(
										"SyncDataServiceMapper::createProfile::Executing SQL statement with '"
												+ KEY_OBJECTID
												+ "="
												+ objectID
												+ "', '"
												+ KEY_DEVICE_ID
												+ "="
												+ keyUnknown
												+ "', '"
												+ key
												+ "="
												+ (key.endsWith("_PW") ? "***"
														: context.getParameter(key))
												+ "': " + querystring);
					}
					ps.executeUpdate();
					debugWarnings("createProfile", ps.getWarnings());
					ps.clearParameters();
					ps.close();
				}

			}

			dispose(conn);
			return new SyncProfileID(objectID, keyUnknown,
					context.getParameter(KEY_DEVICE_DESC));
		} catch (Exception e) {
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::createProfile::Exception occurred while creating profile: "
										+ e.getMessage());
			}

			try {
				if (getLog().isErrorEnabled()) {
					getLog()
							.error(
									"SyncDataServiceMapper::deleteProfile::trying to rollback ");
				}
				conn.rollback();
			} catch (Exception ee) {
				if (getLog().isDebugEnabled()) {
					getLog()
							.debug(
									"SyncDataServiceMapper::deleteProfile::Exception occurred while trying the rollback: "
											+ ee.getMessage());
				}
			}
			dispose(conn);
			throw new ProfileException(e.getMessage());
		}

	}

	/**
	 * This method deletes a profile for a profile id.
	 * 
	 * @param user -
	 *            the profile user.
	 * @param getQualifiedWith -
	 *            the fully qualified attributes to filter on.
	 * @param id -
	 *            the profile id.
	 * @return -
	 *            true, if the profile was deleted.
	 * @exception ProfileException
	 *                profile exception.
	 */
	public boolean deleteProfile(ProfileUser user, Profile getQualifiedWith,
			ProfileID id) throws ProfileException {
		if (id instanceof SyncAdminProfileID) {
			if (getLog().isDebugEnabled()) {
				getLog().debug(
						"SyncDataServiceMapper::deleteProfile::Not able to "
								+ "delete the administrative profile: "
								+ id.getDescription());
			}
			throw new ProfileException(
					"Unable to delete an administratively defined profile.");
		}

		PreparedStatement ps = null;
		Connection conn = openConnection();

		try {
			// take the object id and the sync id from the profile id
			long objectId = ((SyncProfileID) id).getObjectID();
			String syncId = ((SyncProfileID) id).getSyncID();

			// transaction on
			conn.setAutoCommit(false);
			int oldTransIsolLvl = conn.getTransactionIsolation();
			conn.setTransactionIsolation(TRANSACTION_ISOLATION_LEVEL);

			// This must run before the delete below. It reads the folders of the row being removed
			// to decrement their cache counts, inside this same transaction.
			removeFromCache(id, conn);

			// delete from PIM_USRPRF where OBJECTID = objectid and
			// DEVICE_ID = profileid
			ps = conn.prepareStatement(SQL_DELETE_PIM_USER_PRF);
			ps.setLong(1, objectId);
			ps.setString(2, syncId);
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::deleteProfile::Executing SQL statement "
										+ "with '"
										+ KEY_OBJECTID
										+ "="
										+ objectId
										+ "', '"
										+ KEY_DEVICE_ID
										+ "="
										+ syncId
										+ "': "
										+ SQL_DELETE_PIM_USER_PRF);
			}
			ps.executeUpdate();
			debugWarnings("deleteProfile with delete", ps.getWarnings());
			ps.clearParameters();
			ps.close();

			// At this point you try to find a default profile and check to
			// see if it still is there
			PreparedStatement ps1 = conn.prepareStatement(SQL_QUERY_FIND_PIM_USRPRF);
			ps1.setLong(1, objectId);
			ResultSet rs1 = ps1.executeQuery();

			// check if it is default profile, if it is, make sure it is deleted
			// any other profiles aside from default mean it is not still there.
			int rowCount = 0;
			String device_id = null;
			// Reading stops at two rows, because one remaining row is the only case that matters
			// below.
			while (rs1.next()) {
				// keep track of how many rows are returned
				rowCount++;
				// get the device id from the row if there is one
				device_id = rs1.getString(KEY_DEVICE_ID);
				// two rows mean it isn't the end
				if (rowCount >= 2)
					break;
			}

			boolean lastimeIn;
			if ((rowCount == 1) && (device_id.equals(keyDefault))) {
				lastimeIn = true;
			} else if (rowCount == 0) {
				lastimeIn = true;
			} else {
				lastimeIn = false;
			}

			// When exactly one row is left and it is the keyDefault row, that row is deleted. In
			// that case, and when no rows remain at all, the USER_COMMON row is deleted too.
			if ((rowCount == 1) && (device_id.equals(keyDefault))) {

				if (getLog().isDebugEnabled()) {
					getLog()
							.debug(
									"SyncDataServiceMapper::deleteProfile::Deleting "
											+ "(because last entry) "
											+ keyDefault
											+ " profile: SQL statement with '"
											+ KEY_OBJECTID
											+ "="
											+ objectId
											+ "', '"
											+ KEY_DEVICE_ID
											+ "="
											+ keyDefault + "': "
											+ SQL_DELETE_PIM_USER_PRF);
				}

				// If it is still there and it was the last entry, delete
				// default
				ps = conn.prepareStatement(SQL_DELETE_PIM_USER_PRF);
				ps.setLong(1, objectId);
				ps.setString(2, keyDefault);
				ps.executeUpdate();
				debugWarnings("deleteProfile(deleting " + keyDefault + ")", ps
						.getWarnings());
				ps.clearParameters();
				ps.close();
			}

			if (lastimeIn) {
				// If that was the last entry, then delete from USER_COMMON
				// where OBJECTID = objectid
				ps = conn.prepareStatement(SQL_DELETE_PIM_USER_COMMON);
				ps.setLong(1, objectId);
				ps.executeUpdate();
				debugWarnings(
						"deleteProfile(deleting from 'CAF.USER_COMMON')",
						ps.getWarnings());
				ps.clearParameters();
				ps.close();

			}

			rs1.close();
			ps1.clearParameters();
			ps1.close();

			conn.commit();
			conn.setTransactionIsolation(oldTransIsolLvl);
			conn.setAutoCommit(true);
			dispose(conn);

		} catch (Exception e) {
			try {
				if (getLog().isErrorEnabled()) {
					getLog()
							.error(
									"SyncDataServiceMapper::deleteProfile::trying to rollback ");
				}
				conn.rollback();
			} catch (Exception ee) {
				if (getLog().isDebugEnabled()) {
					getLog()
							.debug(
									"SyncDataServiceMapper::deleteProfile::Exception occurred while trying the rollback: "
											+ ee.getMessage());
				}
			}
			dispose(conn);
			throw new ProfileException(e.getMessage());
		}

		return true;
	}

	/**
	 * This method removes information from the cache about the profile ids for
	 * a user
	 */
	private void removeFromCache(ProfileID id, Connection conn)
			throws Exception {
		try {

			// get the pim profile settings for this profile id, only a bit
			// of the info in it is needed, so make my own profile
			BaseProfile currProf = new BaseProfile();
			// SQL NULL columns are not put into currProf, so get returns null for them and that
			// folder is skipped below.
			populateProfileSettings((SyncProfileID) id, currProf, conn,
					TABLE_PIM_USRPRF, new String[] { KEY_EMAIL_SRV_FLDR, KEY_EMAIL_USERID,
							KEY_EMAIL_PW, KEY_CTCS_SRV_FLDR, KEY_CTCS_USERID, KEY_CTCS_PW,
							KEY_EVTS_SRV_FLDR, KEY_EVTS_USERID, KEY_EVTS_PW, KEY_TASKS_SRV_FLDR,
							KEY_TASKS_USERID, KEY_TASKS_PW, KEY_MEMOS_SRV_FLDR, KEY_MEMOS_USERID,
							KEY_MEMOS_PW });

			// now remove any references in the cache, everything here runs
			// inside the caller's transaction
			CacheVariables properties = findCacheVariables(currProf,
					KEY_EMAIL_CHOSEN);
			String oldFully = properties.getUri();
			// Folders that are null or the literal text "null" are skipped, so only a stored
			// folder is decremented.
			if ((oldFully != null) && (!oldFully.equals("null"))) {
				if (getLog().isDebugEnabled()) {
					getLog()
							.debug(
									"SyncDataServiceMapper::removeFromCache::removing EMAIL_CHOSEN");
				}
				refCountMinus1(properties, conn);
			}

			properties = findCacheVariables(currProf, KEY_CTCS_CHOSEN);
			oldFully = properties.getUri();
			if ((oldFully != null) && (!oldFully.equals("null"))) {
				if (getLog().isDebugEnabled()) {
					getLog()
							.debug(
									"SyncDataServiceMapper::removeFromCache::removing CTCS_CHOSEN");
				}
				refCountMinus1(properties, conn);
			}

			properties = findCacheVariables(currProf, KEY_EVTS_CHOSEN);
			oldFully = properties.getUri();
			if ((oldFully != null) && (!oldFully.equals("null"))) {
				if (getLog().isDebugEnabled()) {
					getLog()
							.debug(
									"SyncDataServiceMapper::removeFromCache::removing EVTS_CHOSEN");
				}
				refCountMinus1(properties, conn);
			}

			properties = findCacheVariables(currProf, KEY_TASKS_CHOSEN);
			oldFully = properties.getUri();
			if ((oldFully != null) && (!oldFully.equals("null"))) {
				if (getLog().isDebugEnabled()) {
					getLog()
							.debug(
									"SyncDataServiceMapper::removeFromCache::removing TASKS_CHOSEN");
				}
				refCountMinus1(properties, conn);
			}

			properties = findCacheVariables(currProf, KEY_MEMOS_CHOSEN);
			oldFully = properties.getUri();
			if ((oldFully != null) && (!oldFully.equals("null"))) {
				if (getLog().isDebugEnabled()) {
					getLog()
							.debug(
									"SyncDataServiceMapper::removeFromCache::removing MEMOS_CHOSEN");
				}
				refCountMinus1(properties, conn);
			}

		} catch (Exception e) {
			if (getLog().isErrorEnabled()) {
				getLog()
						.error(
								"SyncDataServiceMapper::removeFromCache::Exception occurred while deleting profile: "
										+ e.getMessage(), e);
			}
			throw e;
		}

	}

	/**
	 * This method does the reference counting for the plus
	 */
	private void refCountPlus1(CacheVariables properties, Connection conn)
			throws Exception {
		// Update first, and insert only when no row existed. A new row starts at ref count 1 with
		// folder "*", the same folder value that findRefCount and refCountUpdate match on.
		boolean weFoundOne = refCountUpdate(properties, conn, true);
		try {
			if (!weFoundOne) {
				String fulUri = properties.getUri();
				String hostName = properties.getHostName();
				int infoType = properties.getInfoType();
				String adapter = properties.getAdapterName();

				// The insert needs hostName and adapter both non-null and different from keyNull,
				// and an adapter that is not empty. Otherwise it only logs, and the caller's
				// transaction goes on without a cache row.
				if ((hostName != null) && (!hostName.equals(keyNull)) && (adapter != null)
						&& (!adapter.equals(keyNull)) && (!adapter.equals(""))) {
					if (getLog().isDebugEnabled()) {
						getLog()
								.debug(
										"SyncDataServiceMapper::refCountPlus1::Executing SQL statement with '"
												+ KEY_CA_NAME
												+ "="
												+ adapter
												+ "', '"
												+ KEY_BACKEND_URI
												+ "="
												+ fulUri
												+ "', '"
												+ KEY_INFO_TYPE
												+ "="
												+ infoType
												+ "', '"
												+ KEY_FOLDER
												+ "=*', '"
												+ KEY_REF_COUNT
												+ "=1': "
												+ SQL_INSERT_CACHE_ROW);
					}
					PreparedStatement ps = conn.prepareStatement(SQL_INSERT_CACHE_ROW);
					ps.setString(1, adapter);
					ps.setString(2, fulUri);
					ps.setInt(3, infoType);
					ps.setString(4, "*");
					ps.setInt(5, 1);
					ps.executeUpdate();
					debugWarnings("createProfile with insertCache", ps
							.getWarnings());
					ps.clearParameters();
					ps.close();
				}

				else {
					if (getLog().isErrorEnabled()) {
						getLog()
								.error(
										"SyncDataServiceMapper::refCountPlus1:: something was null - hostName "
												+ hostName
												+ " adapterName "
												+ adapter);
					}

				}
			}
		}

		catch (Exception e) {
			if (getLog().isErrorEnabled()) {
				getLog()
						.error(
								"SyncDataServiceMapper::refCountPlus1::Exception occurred while creating profile: "
										+ e.getMessage(), e);
			}
			throw e;
		}

	}

	/**
	 * This method does the reference counting for the minus
	 */
	private void refCountMinus1(CacheVariables properties, Connection conn)
			throws Exception {
		if (getLog().isDebugEnabled()) {
			getLog()
					.debug(
							"SyncDataServiceMapper::refCountMinus1::started");
		}
		refCountUpdate(properties, conn, false);
	}

	/**
	 * This method does the reference counting for both minus and plus
	 * 
	 * @return false, if there was no cache row to update
	 */
	private boolean refCountUpdate(CacheVariables properties, Connection conn,
			boolean plusOne) throws Exception {
		try {
			int refCount = findRefCount(properties, conn);
			// With no cache row nothing is written, and false tells refCountPlus1 to insert one.
			if (refCount == -1)
				return false;
			if (plusOne)
				refCount++;
			else
				refCount--;

			// Example: a count of 1 minus one gives 0, which is written, and the row is kept at 0.
			// A count of 0 minus one gives -1: nothing is written, yet true is still returned. A
			// count of 0 plus one gives 1.
			if (refCount > -1) {
				String fully = properties.getUri();
				String host = properties.getHostName();
				int infoType = properties.getInfoType();
				String adapter = properties.getAdapterName();

				if ((adapter == null) || (adapter.equals(keyNull))) {
					if (getLog().isErrorEnabled()) {
						getLog()
								.error(
										"SyncDataServiceMapper::refCountUpdate:: adapterName was null");
					}

				} else {

					// refCount and infoType are ints placed into the SQL text, while the uri and
					// adapter are bound. The FOLDER match on "*" must agree with the value
					// refCountPlus1 inserts.
					String query = "update "
							+ TABLE_CACHE_URI
							+ " set "
							+ KEY_REF_COUNT
							+ "= "
							+ refCount
							+ " where "
							+ KEY_BACKEND_URI
							+ " = ? and "
							+ KEY_CA_NAME
							+ " = ? and "
							+ KEY_FOLDER
							+ "= '*' and "
							+ KEY_INFO_TYPE + " = " + infoType;

					PreparedStatement ps = conn.prepareStatement(query);
					ps.setString(1, String.valueOf(fully));
					ps.setString(2, adapter);

					if (getLog().isDebugEnabled()) {
						getLog()
								.debug(
										"SyncDataServiceMapper::refCountUpdate::Executing SQL statement with '"
												+ KEY_CA_NAME
												+ "="
												+ adapter
												+ "', '"
												+ KEY_BACKEND_URI
												+ "="
												+ fully
												+ "', '"
												+ KEY_INFO_TYPE
												+ "="
												+ infoType
												+ "', '"
												+ KEY_FOLDER
												+ "=*': "
												+ query);
					}

					ps.executeUpdate();

					debugWarnings("deleteProfile with updateCache", ps
							.getWarnings());
					ps.clearParameters();
					ps.close();
				}
			}
			return true;
		} catch (Exception e) {
			if (getLog().isErrorEnabled()) {
				getLog()
						.error(
								"SyncDataServiceMapper::refCountUpdate::Exception occurred while deleting profile: "
										+ e.getMessage(), e);
			}
			throw e;
		}
	}

	/**
	 * This method populates the device qualified profile settings.
	 * 
	 * @param id -
	 *            profile id.
	 * @param settings -
	 *            the profile settings.
	 * @param con -
	 *            database connection.
	 * @param settingsTable -
	 *            the settings table.
	 * @param settingsColumns -
	 *            the settings columns.
	 * @exception Exception
	 *                exception.
	 */
	private void populateProfileSettings(SyncProfileID id,
			BaseProfile settings, Connection con, String settingsTable,
			String[] settingsColumns) throws Exception {
		populateProfileSettings(id, settings, con, settingsTable,
				settingsColumns, true);
	}

	/**
	 * This method populates the profile settings.
	 * 
	 * @param id -
	 *            profile id.
	 * @param settings -
	 *            the profile settings.
	 * @param con -
	 *            database connection.
	 * @param settingsTable -
	 *            the settings table.
	 * @param settingsColumns -
	 *            the settings columns.
	 * @param deviceQualified -
	 *            true, if it is device qualified
	 * @exception Exception
	 *                exception.
	 */
	private void populateProfileSettings(SyncProfileID id,
			BaseProfile settings, Connection con, String settingsTable,
			String[] settingsColumns, boolean deviceQualified) throws Exception {
		try {
			// Example: columns {TIMEZONE_STRING, TIMEZONE}, not device qualified, give "select
			// TIMEZONE_STRING, TIMEZONE from CAF.USER_COMMON where OBJECTID = ?".
			StringBuffer queryBuf = new StringBuffer("select ");

			for (int i = 0; i < settingsColumns.length; i++) {
				queryBuf.append((i > 0 ? ", " : "") + settingsColumns[i]);
			}
			queryBuf.append(" from ").append(settingsTable).append(" where ")
					.append(KEY_OBJECTID).append(" = ?");

			if (deviceQualified) {
				queryBuf.append(" and ").append(KEY_DEVICE_ID).append(" = ?");
			}

			String query = queryBuf.toString();
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::populateProfileSettings::Executing SQL query with '"
										+ KEY_OBJECTID
										+ "="
										+ id.getObjectID()
										+ (deviceQualified ? ("', '"
												+ KEY_DEVICE_ID + "=" + id
												.getSyncID())
												: "") + "': " + query);
			}

			PreparedStatement ps = con.prepareStatement(query);
			ps.setLong(1, id.getObjectID());

			if (deviceQualified) {
				ps.setString(2, id.getSyncID());
			}

			ResultSet rs = ps.executeQuery();
			debugWarnings("populateProfileSettings", rs.getWarnings());

			// Only the first row is read. SQL NULL columns are not put, so values already in
			// settings for those keys stay. With no row, settings is unchanged.
			if (rs.next()) {
				for (int i = 0; i < settingsColumns.length; i++) {
					String currVal = rs.getString(settingsColumns[i]);

					if (currVal != null) {
						settings.put(settingsColumns[i], currVal);
					}
					if (getLog().isDebugEnabled()) {
						// passwords are not written to the log
						getLog()
								.debug(
										"SyncDataServiceMapper::populateProfileSettings::Result returned: "
												+ "Key="
												+ settingsColumns[i]
												+ ", Val="
												+ (settingsColumns[i].endsWith("_PW") ? "***"
														: currVal));
					}

				}
			}

			rs.close();
			ps.clearParameters();
			ps.close();

		} catch (Exception e) {
			if (getLog().isErrorEnabled()) {
				getLog()
						.error(
								"SyncDataServiceMapper::populateProfileSettings::Error "
										+ "messaging while executing query: "
										+ e.getMessage(), e);
			}
			throw e;
		}

	}

	/**
	 * This method populates the administratively defined profile settings.
	 * 
	 * @param id -
	 *            profile id.
	 * @param settings -
	 *            the profile settings.
	 * @param con -
	 *            database connection.
	 * @param settingsTable -
	 *            the settings table.
	 * @param settingsColumns -
	 *            the settings columns.
	 * @exception Exception
	 *                exception.
	 */
	private void populateAdminProfileSettings(SyncAdminProfileID id,
			BaseProfile settings, Connection con, String settingsTable,
			String[] settingsColumns) throws Exception {
		try {
			StringBuffer queryBuf = new StringBuffer("select ");

			for (int i = 0; i < settingsColumns.length; i++) {
				queryBuf.append((i > 0 ? ", " : "") + settingsColumns[i]);
			}
			// Administrative rows are keyed by profile name only, with no object id.
			queryBuf.append(" from ").append(settingsTable).append(" where ")
					.append(KEY_PROF_NAME).append(" = ?");

			String query = queryBuf.toString();
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::populateAdminProfileSettings::Executing SQL query with '"
										+ KEY_PROF_NAME
										+ "="
										+ id.getName()
										+ "': " + query);
			}

			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, id.getName());

			ResultSet rs = ps.executeQuery();
			debugWarnings("populateAdminProfileSettings", rs.getWarnings());

			if (rs.next()) {
				for (int i = 0; i < settingsColumns.length; i++) {
					String currVal = rs.getString(settingsColumns[i]);

					if (currVal != null) {
						settings.put(settingsColumns[i], currVal);
					}
					if (getLog().isDebugEnabled()) {
						getLog()
								.debug(
										"SyncDataServiceMapper::populateAdminProfileSettings::Result returned: "
												+ "Key="
												+ settingsColumns[i]
												+ ", Val=" + currVal);
					}

				}
			}

			rs.close();
			ps.clearParameters();
			ps.close();

		} catch (Exception e) {
			if (getLog().isErrorEnabled()) {
				getLog()
						.error(
								"SyncDataServiceMapper::populateAdminProfileSettings::Error "
										+ "messaging while executing query: "
										+ e.getMessage(), e);
			}
			throw e;
		}

	}

	/**
	 * This method saves the device qualified profile settings.
	 * 
	 * @param id -
	 *            profile id.
	 * @param settings -
	 *            the profile settings.
	 * @param con -
	 *            database connection.
	 * @param settingsTable -
	 *            the settings table.
	 * @param settingsColumns -
	 *            the settings columns.
	 * @exception Exception
	 *                exception.
	 */
	private void saveProfileSettings(SyncProfileID id, BaseProfile settings,
			Connection con, String settingsTable, String[] settingsColumns)
			throws Exception {
		if (getLog().isDebugEnabled()) {
			getLog()
					.debug(
							"SyncDataServiceMapper::saveProfileSettings::Executing SQL query without deviceQualified");
		}

		saveProfileSettings(id, settings, con, settingsTable, settingsColumns,
				true);
	}

	/**
	 * This method saves the profile settings.
	 * 
	 * @param id -
	 *            profile id.
	 * @param settings -
	 *            the profile settings.
	 * @param con -
	 *            database connection.
	 * @param settingsTable -
	 *            the settings table.
	 * @param settingsColumns -
	 *            the settings columns.
	 * @param deviceQualified -
	 *            true, if it is device qualified
	 * @exception Exception
	 *                exception.
	 */
	private void saveProfileSettings(SyncProfileID id, BaseProfile settings,
			Connection con, String settingsTable, String[] settingsColumns,
			boolean deviceQualified) throws Exception {
		if (getLog().isDebugEnabled()) {
			getLog()
					.debug(
							"SyncDataServiceMapper::saveProfileSettings::Executing SQL query with deviceQualified= "
									+ deviceQualified);
		}

		try {
			// get the default for this user
			SyncProfileID defaultProfileId = null;
			// The user's keyDefault row is found before the transaction starts. Every save to a
			// device row is then repeated onto that row.
			long objectId = id.getObjectID();

			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::saveProfileSettings::Executing SQL query with '"
										+ KEY_OBJECTID
										+ "="
										+ objectId
										+ "': "
										+ SQL_QUERY_FIND_PIM_USRPRF);
			}

			PreparedStatement ps = con.prepareStatement(SQL_QUERY_FIND_PIM_USRPRF);
			ps.setLong(1, objectId);

			ResultSet rs = ps.executeQuery();
			debugWarnings("getProfileIDs", ps.getWarnings());

			while (rs.next()) {
				String currDefault = rs.getString(KEY_DEVICE_ID);
				if (currDefault.equals(this.keyDefault)) {
					// the default profile of this user gets the same settings
					if (getLog().isDebugEnabled()) {
						getLog()
								.debug(
										"SyncDataServiceMapper::saveProfileSettings::found "
												+ currDefault
												+ ", Device Description= "
												+ rs.getString(KEY_DEVICE_DESC));
					}

					defaultProfileId = new SyncProfileID(objectId, rs
							.getString(KEY_DEVICE_ID), rs
							.getString(KEY_DEVICE_DESC));
				}
			}

			rs.close();
			ps.clearParameters();
			ps.close();

			// transaction on
			con.setAutoCommit(false);
			// The isolation level set here is restored only after the commit. The cache updates in
			// the loop below share this transaction.
			int oldTransIsolLvl = con.getTransactionIsolation();
			con.setTransactionIsolation(TRANSACTION_ISOLATION_LEVEL);

			StringBuffer queryBuf = new StringBuffer("update ");

			queryBuf.append(settingsTable).append(" set ");

			// values bound to the update statement, in column order
			Vector values = new Vector();

			for (int i = 0; i < settingsColumns.length; i++) {
				// A TIMEZONE that is absent or equal to keyNull is bound as SQL null. Any other
				// absent column is bound as the text keyNull.
				if (settingsColumns[i].equals(KEY_TIMEZONE)) {
					// an unset time zone is written as SQL NULL
					queryBuf
							.append((i > 0 ? ", " : ""))
							.append(settingsColumns[i])
							.append(" = ?");
					String timezone = String.valueOf(settings
							.containsKey(settingsColumns[i]) ? settings
							.get(settingsColumns[i]) : keyNull);
					values.addElement(timezone.equals(keyNull) ? null
							: timezone);

				} else {
					queryBuf
							.append((i > 0 ? ", " : ""))
							.append(settingsColumns[i])
							.append(" = ?");
					// String.valueOf turns a key that is present with a null value into the text
					// "null".
					values.addElement(String.valueOf(settings
							.containsKey(settingsColumns[i]) ? settings
							.get(settingsColumns[i]) : keyNull));
				}

				// a changed server folder changes the reference counts in
				// the cache
				if (settingsColumns[i].endsWith(CACHE_TABLE_SRV_FLDR_ENDING)) {
					// The chosen key comes from the column name: "EMAIL_SRV_FLDR" cut before
					// "_SRV_FLDR" gives "EMAIL", plus "_CHOSEN" gives "EMAIL_CHOSEN". A new
					// *_SRV_FLDR column also needs its own branch in findCacheVariables. Without
					// one it yields an empty uri and infoType 0.
					CacheVariables properties = findCacheVariables(
							settings, settingsColumns[i]
									.substring(0, settingsColumns[i]
											.indexOf(CACHE_TABLE_SRV_FLDR_ENDING))
									+ CACHE_TABLE_CHOSEN_ENDING);

					// The object id is a long placed in the text as is. The sync id is quoted with
					// single quotes doubled, e.g. O'B becomes 'O''B'.
					String dbServQuery = "select " + settingsColumns[i]
							+ " from " + TABLE_PIM_USRPRF + " where "
							+ KEY_OBJECTID + " = " + id.getObjectID()
							+ " and " + KEY_DEVICE_ID + " = '"
							+ String.valueOf(id.getSyncID()).replace("'", "''")
							+ "'";

					// This runs inside the column loop, before the update at the end of this
					// method. dbServQuery therefore still reads the folder stored before this
					// save. Moving it after the update would make the stored and new folder always
					// equal, and no reference count would ever change.
					updateCacheWithServerName(con, properties, dbServQuery,
							settingsColumns[i]);
				}

			}

			// Example: columns {SYNC_DIR, SYNC_RES}, device qualified, give "update CAF.PIM_USRPRF
			// set SYNC_DIR = ?, SYNC_RES = ? where OBJECTID = ? and DEVICE_ID = ?". The values
			// fill parameters 1 and 2, the object id 3 and the sync id 4.
			queryBuf.append(" where ").append(KEY_OBJECTID).append(" = ?");

			if (deviceQualified)
				queryBuf.append(" and ").append(KEY_DEVICE_ID).append(" = ?");

			String query = queryBuf.toString();
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::saveProfileSettings::Executing SQL update with '"
										+ KEY_OBJECTID
										+ "="
										+ id.getObjectID()
										+ (deviceQualified ? ("', '"
												+ KEY_DEVICE_ID + "=" + id
												.getSyncID())
												: "") + "': " + query);
			}

			ps = con.prepareStatement(query);
			for (int i = 0; i < values.size(); i++) {
				ps.setString(i + 1, (String) values.elementAt(i));
			}
			ps.setLong(values.size() + 1, id.getObjectID());

			if (deviceQualified)
				ps.setString(values.size() + 2, id.getSyncID());

			ps.executeUpdate();
			debugWarnings("saveProfileSettings with ps", ps.getWarnings());

			// done with save, but the default profile must be changed too
			if (defaultProfileId != null) {
				if (getLog().isDebugEnabled()) {
					getLog()
							.debug(
									"SyncDataServiceMapper::saveProfileSettings::Executing SQL update with '"
											+ KEY_OBJECTID
											+ "="
											+ defaultProfileId.getObjectID()
											+ (deviceQualified ? ("', '"
													+ KEY_DEVICE_ID + "=" + defaultProfileId
													.getSyncID()) : "")
											+ "': " + query);
				}

				ps.clearParameters();
				for (int i = 0; i < values.size(); i++) {
					ps.setString(i + 1, (String) values.elementAt(i));
				}
				ps.setLong(values.size() + 1, defaultProfileId.getObjectID());
				if (deviceQualified) {
					ps.setString(values.size() + 2, defaultProfileId.getSyncID());
				}

				ps.executeUpdate();
				debugWarnings("saveProfileSettings with ps", ps.getWarnings());
			}

			con.commit();
			con.setTransactionIsolation(oldTransIsolLvl);
			con.setAutoCommit(true);
			ps.clearParameters();
			ps.close();

		} catch (Exception e) {
			if (getLog().isErrorEnabled()) {
				getLog()
						.error(
								"SyncDataServiceMapper::saveProfileSettings::Error "
										+ "messaging while executing query: "
										+ e.getMessage(), e);
			}
			throw e;
		}
	}

	/**
	 * This method adjusts the cache reference counts when the server folder
	 * stored in the database differs from the new one
	 */
	private void updateCacheWithServerName(Connection conn,
			CacheVariables properties, String query, String item)
			throws Exception {

		String newServerName = properties.getUri();
		String dbServerName = null;
		try {
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::updateCacheWithServerName::Executing Query with "
										+ query);
			}

			PreparedStatement ps = conn.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			debugWarnings("saveProfileSettings in answer request ", ps
					.getWarnings());

			if (rs != null) {
				while (rs.next()) {
					// With several matching rows the last value wins.
					dbServerName = rs.getString(item);

					if (getLog().isDebugEnabled()) {
						getLog()
								.debug(
										"SyncDataServiceMapper::updateCacheWithServerName:Found dbServerName: "
												+ dbServerName);
					}

				}
			}
			rs.close();
			ps.clearParameters();
			ps.close();

		} catch (Exception e) {
			if (getLog().isErrorEnabled()) {
				getLog()
						.error(
								"SyncDataServiceMapper::updateCacheWithServerName::Error "
										+ "messaging while executing query: "
										+ e.getMessage(), e);
			}
			throw e;
		}
		if (getLog().isDebugEnabled()) {
			getLog()
					.debug(
							"SyncDataServiceMapper::updateCacheWithServerName::dbServerName "
									+ dbServerName
									+ " newServerName "
									+ newServerName);
		}

		// in cases like null and equal these are the steps
		if ((dbServerName != null) && (!dbServerName.equals(keyNull))) {
			if ((newServerName != null) && (!newServerName.equals(keyNull))) {
				if (!newServerName.equals(dbServerName)) {

					if (getLog().isDebugEnabled()) {
						getLog()
								.debug(
										"SyncDataServiceMapper::updateCacheWithServerName::"
												+ dbServerName
												+ " doesn't equal "
												+ newServerName);
					}

					// increment the new one, then decrement the old one
					refCountPlus1(properties, conn);
					if (getLog().isDebugEnabled()) {
						getLog()
								.debug(
										"SyncDataServiceMapper::updateCacheWithServerName:: decrementing "
												+ dbServerName);
					}

					properties.setUri(dbServerName);

					String hostName = findHostName(dbServerName);

					String adapterName = findAdapterName(hostName);
					if ((adapterName == null)
							|| (adapterName.equals(keyNull))) {
						if (getLog().isErrorEnabled()) {
							getLog()
									.error(
											"SyncDataServiceMapper::updateCacheWithServerName:: adapterName was null");
						}

					} else {
						properties.setHostName(hostName);
						properties.setAdapterName(adapterName);
						refCountMinus1(properties, conn);
					}

				}

			} // end new not null
			else {
				if (getLog().isDebugEnabled()) {
					getLog()
							.debug(
									"SyncDataServiceMapper::updateCacheWithServerName:: fullyQualifiedUri"
											+ " was null, decrementing "
											+ dbServerName);
				}

				// the new uri is null, so only decrement the db uri
				properties.setUri(dbServerName);

				String hostName = findHostName(dbServerName);

				String adapterName = findAdapterName(hostName);
				if ((adapterName == null) || (adapterName.equals(keyNull))) {
					if (getLog().isErrorEnabled()) {
						getLog()
								.error(
										"SyncDataServiceMapper::updateCacheWithServerName:: adapterName was null");
					}

				} else {
					properties.setHostName(hostName);
					properties.setAdapterName(adapterName);
					refCountMinus1(properties, conn);
				}

			}
		} else {
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::updateCacheWithServerName:: "
										+ "dbServerName was null, incrementing "
										+ newServerName);
			}

			if ((newServerName != null) && (!newServerName.equals(keyNull))) {
				refCountPlus1(properties, conn);
			}

		}

	}

	/**
	 * This method finds the value of the reference count in the info table
	 * 
	 * @return the reference count, -1 if not found
	 */
	private int findRefCount(CacheVariables properties, Connection conn)
			throws Exception {

		// -1 is the "no row" marker that refCountUpdate tests for.
		int result = -1;

		String fullyQualifiedUri = properties.getUri();
		String serverHost = properties.getHostName();
		int infoType = properties.getInfoType();
		String caName = properties.getAdapterName();
		if (getLog().isDebugEnabled()) {
			getLog()
					.debug(
							"SyncDataServiceMapper::findRefCount::first time - fqu "
									+ fullyQualifiedUri
									+ " hostName "
									+ serverHost
									+ " adapterName "
									+ caName
									+ " infoType "
									+ infoType);
		}

		try {
			String query = "select " + KEY_REF_COUNT + " from " + TABLE_CACHE_URI
					+ " where " + KEY_BACKEND_URI + " = ? and "
					+ KEY_CA_NAME + " = ? and "
					+ KEY_FOLDER + " = '*' and " + KEY_INFO_TYPE + " = "
					+ infoType;

			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::findRefCount::Executing Query with "
										+ KEY_BACKEND_URI + "= " + fullyQualifiedUri + ", "
										+ KEY_CA_NAME + "= " + caName + ", "
										+ KEY_INFO_TYPE + "= " + infoType + ": " + query);
			}

			PreparedStatement ps = conn.prepareStatement(query);
			// String.valueOf turns a null uri or adapter into the text "null". The lookup then
			// matches a row stored with that text, not SQL NULL.
			ps.setString(1, String.valueOf(fullyQualifiedUri));
			ps.setString(2, String.valueOf(caName));
			ResultSet rs = ps.executeQuery();
			debugWarnings("saveProfileSettings in answer request ", ps
					.getWarnings());

			if (rs != null) {
				while (rs.next()) {
					result = rs.getInt(KEY_REF_COUNT);
					if (getLog().isDebugEnabled()) {
						getLog()
								.debug(
										"SyncDataServiceMapper::findRefCount:Found ref count: "
												+ result);
					}

				}
			}
			rs.close();
			ps.clearParameters();
			ps.close();

		} catch (Exception e) {
			if (getLog().isErrorEnabled()) {
				getLog()
						.error(
								"SyncDataServiceMapper::saveProfileSettings::Error "
										+ "messaging while executing query: "
										+ e.getMessage(), e);
			}
			throw e;
		}

		return result;

	} // end findRefCount

	/**
	 * This method gets the objectid for the user
	 * 
	 * @param user -
	 *            the profile user.
	 * @return objectid
	 * @exception ProfileException
	 *                profile exception.
	 */
	private long getObjectID(ProfileUser user) throws ProfileException {
		long objectID = -1;

		try {

			// The user name must be decimal long text, e.g. "1042" gives 1042. A null name,
			// non-numeric text or a user that is not a SyncUser all end as the same
			// ProfileException.
			String username = ((SyncUser) user).getUsername(useUserManager,
					userSecurityNameAttribute);
			if (username == null) {
				String msg = "SyncDataServiceMapper::getObjectID::Error, "
						+ "user ObjectID returned was 'null'";
				if (getLog().isDebugEnabled()) {
					getLog().debug(msg);
				}
				throw new ProfileException(msg);
			}

			objectID = Long.parseLong(username);
		} catch (Exception e) {
			if (getLog().isErrorEnabled()) {
				getLog()
						.error(
								"SyncDataServiceMapper::getObjectID::Error, user ObjectID returned"
										+ " was 'null': " + e.getMessage(), e);
			}
			throw new ProfileException("Error, user returned was 'null'");
		}

		return objectID;
	}

	private static boolean isPimUserProfileColumn(String column) {
		// createProfile uses this list as a filter before a key is concatenated into SQL as a
		// column name.
		for (int i = 0; i < PIM_USRPRF_COLUMNS.length; i++) {
			if (PIM_USRPRF_COLUMNS[i].equals(column)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method displays the SQL warnings
	 * 
	 * @param methodName -
	 *            method name
	 * @param sqle -
	 *            SQL Warning
	 */

	private void debugWarnings(String methodName, SQLWarning sqle) {
		if (getLog().isWarnEnabled()) {
			// The warning chain is walked only when warn logging is enabled.
			while (sqle != null) {
				getLog().warn(
						"SyncDataServiceMapper::" + methodName + "::"
								+ "SQL Warnings: Message="
								+ sqle.getMessage() + ", SQLState="
								+ sqle.getSQLState() + ", Vendor Error Code: "
								+ sqle.getErrorCode());
				sqle = sqle.getNextWarning();
			}
		}
	}

	/**
	 * This method displays the SQL exceptions
	 * 
	 * @param methodName -
	 *            method name
	 * @param sqle -
	 *            SQL Exception
	 */

	private void debugExceptions(String methodName, SQLException sqle) {
		if (getLog().isErrorEnabled()) {
			while (sqle != null) {
				getLog().error(
						"SyncDataServiceMapper::" + methodName + "::"
								+ "SQL Exception: " + sqle.getMessage());
				sqle = sqle.getNextException();
			}
		}
	}

	/**
	 * This method finds the info_type, host_name from the uri during a create
	 * with a context
	 */
	private CacheVariables findCacheVariables(ProfileContext context)
			throws Exception {

		if (getLog().isDebugEnabled()) {
			getLog()
					.debug(
							"SyncDataServiceMapper::findCacheVariables started with 'context'");
		}

		// With no data-kind qualifier the uri stays empty and infoType 0, and host and adapter
		// stay empty.
		String fullyQualifiedUri = "";
		int infoType = 0;
		String currProfAttrib = null;

		// there is no "ALL" option here, since there is a need to know
		// exactly which is added/deleted

		if (context.isQualifiedBy(CAF_EXCHANGE_MAIL)
				|| (context.isQualifiedBy(CAF_NOTES_MAIL))) {
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::findCacheVariables started with 'context qualified by mail'");
			}
			currProfAttrib = KEY_EMAIL_SRV_FLDR;
			// A missing parameter gives a null uri, which also leaves host and adapter empty.
			fullyQualifiedUri = context.getParameter(currProfAttrib);
			infoType = KEY_EMAIL_INFO_TYPE;
		}
		if (context.isQualifiedBy(CAF_EXCHANGE_CONTACTS)
				|| (context.isQualifiedBy(CAF_NOTES_CONTACTS))) {
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::findCacheVariables started with 'context qualified by contacts'");
			}
			currProfAttrib = KEY_CTCS_SRV_FLDR;
			fullyQualifiedUri = context.getParameter(currProfAttrib);
			infoType = KEY_CTCS_INFO_TYPE;
		}
		if (context.isQualifiedBy(CAF_EXCHANGE_EVENTS)
				|| (context.isQualifiedBy(CAF_NOTES_EVENTS))) {
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::findCacheVariables started with 'context qualified by notes'");
			}
			currProfAttrib = KEY_EVTS_SRV_FLDR;
			fullyQualifiedUri = context.getParameter(currProfAttrib);
			infoType = KEY_EVTS_INFO_TYPE;
		}
		if (context.isQualifiedBy(CAF_EXCHANGE_TASKS)
				|| (context.isQualifiedBy(CAF_NOTES_TASKS))) {
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::findCacheVariables started with 'context qualified by tasks'");
			}
			currProfAttrib = KEY_TASKS_SRV_FLDR;
			fullyQualifiedUri = context.getParameter(currProfAttrib);
			infoType = KEY_TASKS_INFO_TYPE;
		}
		if (context.isQualifiedBy(CAF_EXCHANGE_NOTES)
				|| (context.isQualifiedBy(CAF_NOTES_NOTES))) {
			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::findCacheVariables started with 'context qualified by notes'");
			}
			currProfAttrib = KEY_MEMOS_SRV_FLDR;
			fullyQualifiedUri = context.getParameter(currProfAttrib);
			infoType = KEY_MEMOS_INFO_TYPE;
		}

		String host = "";
		String adapter = "";

		if (getLog().isDebugEnabled()) {
			getLog()
					.debug(
							"SyncDataServiceMapper::findCacheVariables 'uri= "
									+ fullyQualifiedUri + "'");
		}

		// if there is a new fully identifiable name present
		if ((fullyQualifiedUri != null) && (!fullyQualifiedUri.equals(""))) {

			host = findHostName(fullyQualifiedUri);

			adapter = findAdapterName(host);

		}

		return new CacheVariables(fullyQualifiedUri, host, infoType, adapter);

	} // end findCacheVariables

	/**
	 * This method finds the info_type, host_name from the uri with a profile
	 */
	private CacheVariables findCacheVariables(BaseProfile profile,
			String chosenType) throws Exception {

		if (getLog().isDebugEnabled()) {
			getLog()
					.debug(
							"SyncDataServiceMapper::findCacheVariables started with 'profile' and "
									+ "'chosenType= " + chosenType + "'");
		}

		// An unrecognised label leaves the uri empty and infoType 0.
		String fullyQualifiedUri = "";
		int infoType = 0;

		String currProfAttrib = null;
		if (chosenType.equals(KEY_EMAIL_CHOSEN)) {
			currProfAttrib = KEY_EMAIL_SRV_FLDR;
			fullyQualifiedUri = (String) profile.get(currProfAttrib);
			infoType = KEY_EMAIL_INFO_TYPE;
		}
		if (chosenType.equals(KEY_CTCS_CHOSEN)) {
			currProfAttrib = KEY_CTCS_SRV_FLDR;
			fullyQualifiedUri = (String) profile.get(currProfAttrib);
			infoType = KEY_CTCS_INFO_TYPE;
		}
		if (chosenType.equals(KEY_EVTS_CHOSEN)) {
			currProfAttrib = KEY_EVTS_SRV_FLDR;
			fullyQualifiedUri = (String) profile.get(currProfAttrib);
			infoType = KEY_EVTS_INFO_TYPE;
		}
		if (chosenType.equals(KEY_TASKS_CHOSEN)) {
			currProfAttrib = KEY_TASKS_SRV_FLDR;
			fullyQualifiedUri = (String) profile.get(currProfAttrib);
			infoType = KEY_TASKS_INFO_TYPE;
		}
		if (chosenType.equals(KEY_MEMOS_CHOSEN)) {
			currProfAttrib = KEY_MEMOS_SRV_FLDR;
			fullyQualifiedUri = (String) profile.get(currProfAttrib);
			infoType = KEY_MEMOS_INFO_TYPE;
		}

		String host = "";
		String adapter = "";

		if (getLog().isDebugEnabled()) {
			getLog()
					.debug(
							"SyncDataServiceMapper::findCacheVariables 'uri= "
									+ fullyQualifiedUri + "'");
		}

		// if there is a new fully identifiable name present
		if ((fullyQualifiedUri != null) && (!fullyQualifiedUri.equals(""))) {

			host = findHostName(fullyQualifiedUri);

			adapter = findAdapterName(host);

		}

		return new CacheVariables(fullyQualifiedUri, host, infoType, adapter);

	}

	/**
	 * This method determines the hostname from uri starting with http or not
	 */
	private String findHostName(String fullyQualifiedUri) {
		String hostName = "";
		String preHost = "";
		// only a leading "http://" is removed

		if (fullyQualifiedUri.startsWith("http://"))
			preHost = fullyQualifiedUri.substring(7);
		else
			preHost = fullyQualifiedUri;

		int firstSlash = preHost.indexOf("/");
		if (firstSlash != -1)
			hostName = preHost.substring(0, firstSlash);
		else
			hostName = preHost;

		return hostName;
	}

	/**
	 * This method gets the adapter name from the db for a hostname
	 */
	private String findAdapterName(String pHostName) throws Exception {
		// keyNull is returned when the host has no row in CAF.CA_BMURIS. With several rows the
		// last one wins.
		String adapter = keyNull;
		Connection conn = null;

		try {

			if (getLog().isDebugEnabled()) {
				getLog()
						.debug(
								"SyncDataServiceMapper::findAdapterName::Executing Query "
										+ "with '"
										+ KEY_SERVER_URI
										+ ": "
										+ pHostName
										+ "': "
										+ SQL_FIND_ADAPTER);
			}

			// This opens its own connection, so the read is outside any transaction the caller
			// holds open.
			conn = openConnection();

			PreparedStatement ps = conn.prepareStatement(SQL_FIND_ADAPTER);
			ps.setString(1, pHostName);

			ResultSet rs = ps.executeQuery();
			debugWarnings("getProfileIDs", ps.getWarnings());

			while (rs.next()) {
				adapter = rs.getString(KEY_ADAPTER_NAME);
			}

			rs.close();
			ps.clearParameters();
			ps.close();
			dispose(conn);
		} catch (java.lang.Exception e) {
			if (getLog().isErrorEnabled()) {
				getLog()
						.error(
								"SyncDataServiceMapper::findAdapterName:Exception with message: "
										+ e.getMessage(), e);
			}
			dispose(conn);
			throw new ProfileException(e.getMessage());
		}

		if (getLog().isDebugEnabled()) {
			getLog()
					.debug(
							"SyncDataServiceMapper::findAdapterName::"
									+ KEY_ADAPTER_NAME + "= " + adapter);
		}

		return adapter;
	}
}
