/*
 * Drives SyncDataServiceMapper through the calls a host makes (initialize, getProfileIDs,
 * getProfile, createProfile, saveProfile and deleteProfile) against an in-memory H2 database, then
 * checks the CAF tables directly over JDBC. Before each test the tables are emptied, two
 * host-to-adapter rows are seeded in CA_BMURIS, and a fresh mapper is built that looks up
 * jdbc/essdb through the JNDI context configured once for the class. Helpers build ProfileContext
 * objects from qualifier words and KEY=VALUE words, write fixture rows, and read back rows, row
 * counts, folder reference counts and open H2 sessions. Comparing the session count before and
 * after a failing call checks that the failure leaves no extra connection open.
 */
package com.ibm.pvc.ent.cds.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.pvc.ent.cds.CommonDataServiceException;
import com.ibm.pvc.ent.cds.CommonDataServiceLog;
import com.ibm.pvc.ent.cds.ProfileContext;
import com.ibm.pvc.ent.cds.ProfileException;
import com.ibm.pvc.ent.cds.ProfileID;
import com.ibm.pvc.ent.cds.base.BaseProfile;
import com.ibm.wps.puma.User;
import com.ibm.wps.puma.UserManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mapper's jobs as the host calls them, on an in-memory H2 database bound as jdbc/essdb. */
class SyncDataServiceMapperTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
	 * so rows written through the helpers' short-lived connections stay visible; INIT runs the
	 * schema script whenever a connection opens with this URL.
	 */
	private static final String URL = "jdbc:h2:mem:essdb;DB_CLOSE_DELAY=-1;"
			+ "INIT=RUNSCRIPT FROM 'classpath:com/ibm/pvc/ent/cds/sync/schema.sql'";
	/**
	 * The hosts of MAIL_A and MAIL_B match the two CA_BMURIS rows seeded before each test, so
	 * folders on them get a reference count in URITABLE.
	 */
	private static final String MAIL_A = "http://mail.example.com/mail/a.nsf";
	private static final String MAIL_B = "http://other.example.com/mail/b.nsf";
	/**
	 * The name 1042 is the OBJECTID that the SQL checks select by; this user carries no registry,
	 * and the registry test builds its own SyncUser.
	 */
	private static final SyncUser USER = new SyncUser("1042", null);

	private SyncDataServiceMapper mapper;

	/**
	 * Selects Simple-JNDI as the initial context factory, rooted at src/test/resources/jndi.
	 * Shared mode lets every new InitialContext see the same bindings, and the '/' delimiter lets
	 * jdbc/essdb resolve as a path. These properties must be set before any mapper is built.
	 */
	@BeforeAll
	static void bindDataSource() {
		System.setProperty("java.naming.factory.initial", "org.osjava.sj.SimpleJndiContextFactory");
		System.setProperty("org.osjava.sj.root", "src/test/resources/jndi");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		System.setProperty("org.osjava.sj.delimiter", "/");
	}

	/**
	 * Deletes from every table the tests read so that lists and counts start empty. The mapper is
	 * built last, once the tables are ready.
	 */
	@BeforeEach
	void emptyTables() throws Exception {
		for (String table : new String[] { "USER_COMMON", "PIM_USRPRF", "PIM_PROF", "CA_BMURIS", "URITABLE" }) {
			sql("delete from CAF." + table);
		}
		sql("insert into CAF.CA_BMURIS (SERVER_URI, ADAPTER_NAME) values ('mail.example.com', 'MailAdapter')");
		sql("insert into CAF.CA_BMURIS (SERVER_URI, ADAPTER_NAME) values ('other.example.com', 'OtherAdapter')");
		mapper = mapper("JNDI", "jdbc/essdb");
	}

	// ---- one test a job ----

	@Test
	void initializeLooksUpTheConfiguredDataSource() throws Exception {
		// A successful lookup gives an empty list for a user with no rows; a name bound nowhere
		// makes initialize throw.
		assertFalse(mapper.getProfileIDs(USER, null, context("CAF.NOTES")).hasMoreElements());
		assertThrows(CommonDataServiceException.class, () -> mapper("JNDI", "jdbc/missing"));
	}

	@Test
	void createProfileWritesUserCommonDeviceRowAndFolderCount() throws Exception {
		create("Phone", "EMAIL_SRV_FLDR=" + MAIL_A, "TIMEZONE_STRING=Europe/Paris", "TIMEZONE=60",
				"USERID=jdoe");
		assertEquals(List.of("jdoe", "Europe/Paris", "60"),
				row("select USERID, TIMEZONE_STRING, TIMEZONE from CAF.USER_COMMON where OBJECTID = 1042"));
		// SYNC_DIR was not given, so with no NULL setting it holds the text null, not SQL NULL;
		// the row is keyed by DEVICE_ID 'UNKNOWN'.
		assertEquals(List.of("jdoe", "Phone", MAIL_A, "null"), row("select USERID, DEVICE_DESC, "
				+ "EMAIL_SRV_FLDR, SYNC_DIR from CAF.PIM_USRPRF where OBJECTID = 1042 and DEVICE_ID = 'UNKNOWN'"));
		assertEquals(1, count(MAIL_A));
		// a second create replaces the first row, and with it the first row's count
		create("Tablet", "EMAIL_SRV_FLDR=" + MAIL_A);
		assertEquals(1, count(MAIL_A));
	}

	@Test
	void createProfileReturnsTheIdOfTheNewRow() throws Exception {
		// The id's description is the DEVICE_DESC, and getProfile finds the same row again from
		// that id.
		ProfileID id = create("Phone A", "EMAIL_SRV_FLDR=" + MAIL_A);
		assertEquals("Phone A", id.getDescription());
		BaseProfile profile = mapper.getProfile(USER, null, id, context("CAF.NOTES.ALL"));
		assertEquals("Phone A", profile.get("DEVICE_DESC"));
		assertEquals(MAIL_A, profile.get("EMAIL_SRV_FLDR"));
	}

	@Test
	void getProfileIDsListsDeviceProfilesButNotTheDefaultRow() throws Exception {
		create("Phone");
		// Rows inserted directly are listed too; only the DEFAULT row is left out.
		device("TABLET", "Tablet");
		device("DEFAULT", "Default");
		assertEquals(List.of("Phone", "Tablet"), descriptions(context("CAF.NOTES")));
	}

	@Test
	void getProfileIDsForProfileAdminListsAdministrativeProfiles() throws Exception {
		// Under PROFILE_ADMIN the list comes from PIM_PROF, one id per row, described by
		// PROF_DESC.
		admin();
		sql("insert into CAF.PIM_PROF (PROF_NAME, PROF_DESC) values ('support', 'Support')");
		assertEquals(List.of("Sales", "Support"), descriptions(context("PROFILE_ADMIN")));
	}

	@Test
	void getProfileReadsTheGroupsItsQualifiersName() throws Exception {
		ProfileID id = create("Phone", "TIMEZONE_STRING=UTC", "EMAIL_USERID=m", "CTCS_USERID=c",
				"EVTS_USERID=e", "TASKS_USERID=t", "MEMOS_USERID=n");
		// The qualifier picks the column groups: CAF alone gives only the two timezone columns,
		// CAF.NOTES.MAIL adds device and mail columns but not CTCS_USERID, and CAF.NOTES.ALL
		// includes all five store user ids.
		assertEquals(Set.of("TIMEZONE_STRING", "TIMEZONE"),
				mapper.getProfile(USER, null, id, context("CAF")).keySet());
		BaseProfile mail = mapper.getProfile(USER, null, id, context("CAF.NOTES.MAIL"));
		assertEquals(List.of("UTC", "Phone", "m"), values(mail, "TIMEZONE_STRING", "DEVICE_DESC", "EMAIL_USERID"));
		assertFalse(mail.containsKey("CTCS_USERID"));
		BaseProfile all = mapper.getProfile(USER, null, id, context("CAF.NOTES.ALL"));
		assertEquals(List.of("m", "c", "e", "t", "n"),
				values(all, "EMAIL_USERID", "CTCS_USERID", "EVTS_USERID", "TASKS_USERID", "MEMOS_USERID"));
	}

	@Test
	void getProfileOfAnAdministrativeIdReadsPimProf() throws Exception {
		BaseProfile profile = mapper.getProfile(USER, null, admin(), context("PROFILE_ADMIN", "CAF.NOTES.MAIL"));
		// CTCS_FILTERS, which admin() writes, is absent under CAF.NOTES.MAIL; a TreeMap compares
		// equal to Map.of by entries.
		assertEquals(Map.of("PROF_NAME", "sales", "PROF_DESC", "Sales", "SYNC_DIR", "Sync", "SYNC_RES",
				"TimeBased", "EMAIL_FILTERS", "Inbox"), profile);
	}

	@Test
	void saveProfileWritesTheRowCopiesToDefaultAndMovesFolderCounts() throws Exception {
		ProfileID id = create("Phone", "EMAIL_SRV_FLDR=" + MAIL_A);
		device("DEFAULT", "Default");
		ProfileContext mail = context("CAF.NOTES.MAIL");
		BaseProfile profile = mapper.getProfile(USER, null, id, mail);
		profile.put("EMAIL_SRV_FLDR", MAIL_B);
		profile.put("SYNC_DIR", "Sync");
		// The changed fields reach the device row and are copied to the DEFAULT row; the count for
		// MAIL_A drops to 0 while its row stays, and MAIL_B's count rises to 1.
		mapper.saveProfile(USER, id, mail, profile);
		for (String device : new String[] { "UNKNOWN", "DEFAULT" }) {
			assertEquals(List.of(MAIL_B, "Sync"), row("select EMAIL_SRV_FLDR, SYNC_DIR from CAF.PIM_USRPRF "
					+ "where OBJECTID = 1042 and DEVICE_ID = ?", device));
		}
		assertEquals(1, count(MAIL_B));
		assertEquals(0, count(MAIL_A));
		// TIMEZONE must be stored as a number, so this save throws ProfileException.
		profile.put("TIMEZONE", "not a number");
		int open = sessions();
		assertThrows(ProfileException.class, () -> mapper.saveProfile(USER, id, context("CAF"), profile));
		assertEquals(open, sessions());
	}

	@Test
	void deleteProfileRemovesRowCountsAndTheLastDefaultRowWithUserCommon() throws Exception {
		ProfileID id = create("Phone", "EMAIL_SRV_FLDR=" + MAIL_A);
		device("DEFAULT", "Default");
		// With a DEFAULT row present, deleting the only device profile removes both rows and
		// USER_COMMON, and MAIL_A's count falls to 0.
		assertTrue(mapper.deleteProfile(USER, null, id));
		assertEquals(0, rows("CAF.PIM_USRPRF"));
		assertEquals(0, rows("CAF.USER_COMMON"));
		assertEquals(0, count(MAIL_A));
	}

	@Test
	void deleteProfileOfTheOnlyProfileRemovesUserCommon() throws Exception {
		mapper.deleteProfile(USER, null, create("Phone"));
		assertEquals(0, rows("CAF.PIM_USRPRF"));
		assertEquals(0, rows("CAF.USER_COMMON"));
	}

	@Test
	void deleteProfileOfOneOfTwoKeepsUserCommon() throws Exception {
		ProfileID id = create("Phone");
		// A second device row keeps USER_COMMON in place.
		device("TABLET", "Tablet");
		mapper.deleteProfile(USER, null, id);
		assertEquals(List.of("Tablet"), descriptions(context("CAF.NOTES")));
		assertEquals(1, rows("CAF.USER_COMMON"));
	}

	@Test
	void userManagerResolvesTheObjectIdByAttribute() throws Exception {
		mapper = mapper("UseUserManager", "true", "UID", "mail");
		UserManager registry = new UserManager(List.of(new User(7, Map.of("mail", "ann@example.com")),
				new User(1042, Map.of("mail", "jdoe@example.com"))));
		mapper.createProfile(new SyncUser("jdoe@example.com", registry), null, context("CAF.NOTES", "DEVICE_DESC=Phone"));
		assertEquals(List.of("1042"), row("select OBJECTID from CAF.PIM_USRPRF"));
		assertThrows(ProfileException.class, () -> mapper.getProfileIDs(new SyncUser("bob@example.com", registry),
				null, context("CAF.NOTES")));
	}

	// ---- the rules and error paths the jobs rest on ----

	@Test
	void createProfileRefusesAProfileAndUnknownKeys() throws Exception {
		// createProfile takes its values from the context; a non-null profile is refused.
		assertThrows(ProfileException.class, () -> mapper.createProfile(USER, new BaseProfile(), context("CAF.NOTES")));
		// a key goes into the SQL as a column name: only the names of PIM_USRPRF_COLUMNS pass
		int open = sessions();
		// Lower-case sync_dir fails the column-name check; the session count shows no connection
		// was left open.
		assertThrows(ProfileException.class, () -> create("Phone", "sync_dir=Sync"));
		assertEquals(open, sessions());
	}

	@Test
	void administrativeProfilesCannotBeSavedOrDeleted() throws Exception {
		ProfileID id = admin();
		// Both calls throw for an id from PROFILE_ADMIN, and the PIM_PROF row stays.
		assertThrows(ProfileException.class, () -> mapper.saveProfile(USER, id, context("CAF.NOTES"), new BaseProfile()));
		assertThrows(ProfileException.class, () -> mapper.deleteProfile(USER, null, id));
		assertEquals(1, rows("CAF.PIM_PROF"));
	}

	@Test
	void aUserNameThatIsNotANumberIsRefused() {
		// Without a registry the user name must parse as an object id, and 'jdoe' does not.
		assertThrows(ProfileException.class, () -> mapper.getProfileIDs(new SyncUser("jdoe", null), null,
				context("CAF.NOTES")));
	}

	@Test
	void aCountAtZeroIsNotDecrementedBelowZero() throws Exception {
		ProfileID id = create("Phone", "EMAIL_SRV_FLDR=" + MAIL_A);
		// With the count forced to 0, the delete leaves it at 0 rather than -1.
		sql("update CAF.URITABLE set REF_COUNT = 0");
		mapper.deleteProfile(USER, null, id);
		assertEquals(0, count(MAIL_A));
	}

	@Test
	void noCountIsKeptForAHostWithoutAnAdapter() throws Exception {
		// unknown.example.com has no CA_BMURIS row, so no URITABLE row is written.
		create("Phone", "EMAIL_SRV_FLDR=http://unknown.example.com/mail/c.nsf");
		assertEquals(0, rows("CAF.URITABLE"));
	}

	@Test
	void saveProfileWritesUnsetTimezoneAsSqlNullAndAbsentKeysAsTheNullKey() throws Exception {
		// NULL=none sets the text written for keys absent from the saved profile. TIMEZONE, also
		// absent, becomes SQL NULL instead, which is why Arrays.asList is used: List.of rejects
		// null.
		mapper = mapper("NULL", "none");
		ProfileID id = create("Phone", "TIMEZONE=60", "DEVICE_CLASS=phone");
		BaseProfile profile = new BaseProfile();
		profile.put("SYNC_DIR", "Sync");
		mapper.saveProfile(USER, id, context("CAF.NOTES"), profile);
		assertEquals(Arrays.asList("none", null), row("select TIMEZONE_STRING, TIMEZONE from CAF.USER_COMMON"));
		assertEquals(List.of("Sync", "none"), row("select SYNC_DIR, DEVICE_CLASS from CAF.PIM_USRPRF"));
	}

	// ---- helpers ----

	private static SyncDataServiceMapper mapper(String... config) throws CommonDataServiceException {
		Properties properties = new Properties();
		// The config is read as key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < config.length; i += 2) {
			properties.setProperty(config[i], config[i + 1]);
		}
		SyncDataServiceMapper mapper = new SyncDataServiceMapper();
		// The data source is looked up here, so a bad JNDI name fails with
		// CommonDataServiceException before any profile call.
		mapper.initialize(properties, new CommonDataServiceLog(false));
		return mapper;
	}

	/** A context of the qualifiers, and KEY=VALUE parameters after them. */
	private static ProfileContext context(String... words) {
		List<String> qualifiers = new ArrayList<>();
		Map<String, String> parameters = new LinkedHashMap<>();
		for (String word : words) {
			// Words without '=' are qualifiers; others split at the first '=', so a URL value
			// keeps everything after it, and a repeated key keeps its last value.
			int eq = word.indexOf('=');
			if (eq < 0) {
				qualifiers.add(word);
			} else {
				parameters.put(word.substring(0, eq), word.substring(eq + 1));
			}
		}
		return new ProfileContext(qualifiers, parameters);
	}

	private ProfileID create(String description, String... parameters) throws ProfileException {
		// Each profile is created under CAF.NOTES.MAIL with the description as DEVICE_DESC; the
		// extra words add parameters or qualifiers.
		List<String> words = new ArrayList<>(List.of("CAF.NOTES.MAIL", "DEVICE_DESC=" + description));
		words.addAll(List.of(parameters));
		return mapper.createProfile(USER, null, context(words.toArray(new String[0])));
	}

	private ProfileID admin() throws Exception {
		sql("insert into CAF.PIM_PROF (PROF_NAME, PROF_DESC, SYNC_DIR, SYNC_RES, EMAIL_FILTERS, CTCS_FILTERS) "
				+ "values ('sales', 'Sales', 'Sync', 'TimeBased', 'Inbox', 'All')");
		// The tables are emptied before each test, so the first PROFILE_ADMIN id is the 'sales'
		// row just inserted.
		return (ProfileID) mapper.getProfileIDs(USER, null, context("PROFILE_ADMIN")).nextElement();
	}

	private static void device(String deviceId, String description) throws Exception {
		// Written straight to PIM_USRPRF with only the id and description, bypassing the mapper
		// and URITABLE.
		sql("insert into CAF.PIM_USRPRF (OBJECTID, DEVICE_ID, DEVICE_DESC) values (1042, ?, ?)", deviceId, description);
	}

	private List<String> descriptions(ProfileContext context) throws ProfileException {
		List<String> descriptions = new ArrayList<>();
		for (Enumeration ids = mapper.getProfileIDs(USER, null, context); ids.hasMoreElements();) {
			descriptions.add(((ProfileID) ids.nextElement()).getDescription());
		}
		// Sorting keeps the assertions independent of enumeration order.
		Collections.sort(descriptions);
		return descriptions;
	}

	private static List<String> values(BaseProfile profile, String... keys) {
		List<String> values = new ArrayList<>();
		for (String key : keys) {
			values.add(profile.get(key));
		}
		return values;
	}

	/** The reference count of a folder, -1 without a row. */
	private static int count(String uri) throws Exception {
		List<String> row = row("select REF_COUNT from CAF.URITABLE where BACKEND_URI = ?", uri);
		// -1 tells a missing row apart from a row holding 0.
		return row == null ? -1 : Integer.parseInt(row.get(0));
	}

	private static void sql(String sql, Object... args) throws Exception {
		// Each helper opens and closes its own connection, and try-with-resources closes it even
		// when executeUpdate throws.
		try (Connection conn = DriverManager.getConnection(URL, "sa", "");
				PreparedStatement ps = prepare(conn, sql, args)) {
			ps.executeUpdate();
		}
	}

	/** The first row's values as text, or null without a row. */
	private static List<String> row(String sql, Object... args) throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, "sa", "");
				ResultSet rs = prepare(conn, sql, args).executeQuery()) {
			if (!rs.next()) {
				return null;
			}
			List<String> row = new ArrayList<>();
			// JDBC columns are 1-based; getString turns numbers into text, so REF_COUNT 1 reads as
			// "1", and SQL NULL reads as null.
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.add(rs.getString(i));
			}
			return row;
		}
	}

	private static int rows(String table) throws Exception {
		// The table name is concatenated into the SQL, so callers pass only fixed names.
		return Integer.parseInt(row("select count(*) from " + table).get(0));
	}

	/** The connections open to the database. */
	private static int sessions() throws Exception {
		// The query's own connection is counted too, which cancels out when two calls are
		// compared.
		return rows("INFORMATION_SCHEMA.SESSIONS");
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... args) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			// Statement parameters are 1-based, so args[0] binds to the first '?'.
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}
}
