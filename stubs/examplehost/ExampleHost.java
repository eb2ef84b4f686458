// Example host: a stand-in for the profile service host that loads the sync data-service mapper.
// It does the host's part from the command line and no more: it reads host.properties (each key
// overridden by a system property of the same name), initializes the mapper, builds the user with
// the registry of users.properties and the context of the call, makes one call, prints the result
// and disposes of the mapper. See README.md for the verbs.
package examplehost;

import com.ibm.pvc.ent.cds.CommonDataServiceException;
import com.ibm.pvc.ent.cds.CommonDataServiceLog;
import com.ibm.pvc.ent.cds.ProfileContext;
import com.ibm.pvc.ent.cds.ProfileException;
import com.ibm.pvc.ent.cds.ProfileID;
import com.ibm.pvc.ent.cds.base.BaseProfile;
import com.ibm.pvc.ent.cds.sync.SyncDataServiceMapper;
import com.ibm.pvc.ent.cds.sync.SyncUser;
import com.ibm.wps.puma.User;
import com.ibm.wps.puma.UserManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ExampleHost {
	private static final String DIR = "stubs/examplehost/";
	private static final String USAGE = "usage: create USER QUALIFIERS [KEY=VALUE ...]"
			+ " | list USER [QUALIFIERS] | get USER DESCRIPTION QUALIFIERS"
			+ " | save USER DESCRIPTION QUALIFIERS KEY=VALUE ... | delete USER DESCRIPTION [QUALIFIERS]";

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println(USAGE);
			System.exit(2);
		}
		Properties config = load(DIR + "host.properties");
		for (String key : config.stringPropertyNames()) {
			config.setProperty(key, System.getProperty(key, config.getProperty(key)));
			if (key.startsWith("java.naming.") || key.startsWith("org.osjava.")) {
				System.setProperty(key, config.getProperty(key));
			}
		}
		SyncUser user = new SyncUser(args[1], new UserManager(users(load(DIR + "users.properties"))));
		SyncDataServiceMapper mapper = new SyncDataServiceMapper();
		int status;
		try {
			mapper.initialize(config, new CommonDataServiceLog(Boolean.parseBoolean(config.getProperty("debug"))));
			try {
				status = run(mapper, user, args);
			} finally {
				mapper.dispose(config);
			}
		} catch (ProfileException | CommonDataServiceException e) {
			System.out.println(e.getMessage());
			status = 1;
		}
		System.exit(status);
	}

	private static int run(SyncDataServiceMapper mapper, SyncUser user, String[] args)
			throws ProfileException {
		String verb = args[0];
		if (verb.equals("create") && args.length > 2) {
			ProfileID id = mapper.createProfile(user, null, context(args, 2, pairs(args, 3)));
			System.out.println(id.getDescription());
		} else if (verb.equals("list")) {
			Enumeration ids = mapper.getProfileIDs(user, null, context(args, 2, Map.of()));
			while (ids.hasMoreElements()) {
				System.out.println(((ProfileID) ids.nextElement()).getDescription());
			}
		} else if (args.length > 2 && List.of("get", "save", "delete").contains(verb)) {
			ProfileContext context = context(args, 3, Map.of());
			ProfileID id = find(mapper, user, args[2], context);
			if (id == null) {
				System.out.println("No profile described as " + args[2]);
				return 1;
			}
			if (verb.equals("delete")) {
				System.out.println(mapper.deleteProfile(user, null, id));
				return 0;
			}
			BaseProfile profile = mapper.getProfile(user, null, id, context);
			if (verb.equals("save")) {
				profile.putAll(pairs(args, 4));
				mapper.saveProfile(user, id, context, profile);
				System.out.println("saved");
			} else {
				for (Map.Entry<String, String> entry : profile.entrySet()) {
					System.out.println(entry.getKey() + "=" + entry.getValue());
				}
			}
		} else {
			System.err.println(USAGE);
			return 2;
		}
		return 0;
	}

	/** The id that getProfileIDs gives under this context with that description, or null. */
	private static ProfileID find(SyncDataServiceMapper mapper, SyncUser user, String description,
			ProfileContext context) throws ProfileException {
		Enumeration ids = mapper.getProfileIDs(user, null, context);
		while (ids.hasMoreElements()) {
			ProfileID id = (ProfileID) ids.nextElement();
			if (description.equals(id.getDescription())) {
				return id;
			}
		}
		return null;
	}

	/** The comma-separated qualifiers in args[at], if given, with these parameters. */
	private static ProfileContext context(String[] args, int at, Map<String, String> parameters) {
		List<String> qualifiers = at < args.length ? Arrays.asList(args[at].split(",")) : List.of();
		return new ProfileContext(qualifiers, parameters);
	}

	/** The KEY=VALUE arguments from args[from] on. */
	private static Map<String, String> pairs(String[] args, int from) {
		Map<String, String> pairs = new LinkedHashMap<>();
		for (int i = from; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq < 1) {
				throw new IllegalArgumentException("not KEY=VALUE: " + args[i]);
			}
			pairs.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		return pairs;
	}

	/** The registry's users: object id = name=value attributes, comma-separated. */
	private static List<User> users(Properties file) {
		List<User> users = new ArrayList<>();
		for (String objectId : file.stringPropertyNames()) {
			Map<String, String> attributes = new LinkedHashMap<>();
			for (String attribute : file.getProperty(objectId).split(",")) {
				int eq = attribute.indexOf('=');
				attributes.put(attribute.substring(0, eq).trim(), attribute.substring(eq + 1).trim());
			}
			users.add(new User(Integer.valueOf(objectId), attributes));
		}
		return users;
	}

	private static Properties load(String path) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		}
		return properties;
	}
}
