// Stand-in for the profile service host's class of this name; the host's API can't be had.
// The host loads a mapper, initializes it, makes its calls and disposes of it.
package com.ibm.pvc.ent.cds.base;

import com.ibm.pvc.ent.cds.CommonDataServiceException;
import com.ibm.pvc.ent.cds.CommonDataServiceLog;
import com.ibm.pvc.ent.cds.Profile;
import com.ibm.pvc.ent.cds.ProfileContext;
import com.ibm.pvc.ent.cds.ProfileException;
import com.ibm.pvc.ent.cds.ProfileID;
import com.ibm.pvc.ent.cds.ProfileUser;

import java.util.Enumeration;
import java.util.Properties;

public abstract class DataServiceMapper {
	private CommonDataServiceLog log;

	public void initialize(Properties config, CommonDataServiceLog log)
			throws CommonDataServiceException {
		this.log = log;
	}

	public CommonDataServiceLog getLog() {
		return log;
	}

	public abstract Enumeration getProfileIDs(ProfileUser user, Profile getQualifiedWith,
			ProfileContext context) throws ProfileException;

	public abstract BaseProfile getProfile(ProfileUser user, Profile getQualifiedWith,
			ProfileID id, ProfileContext context) throws ProfileException;

	public abstract void saveProfile(ProfileUser user, ProfileID id, ProfileContext context,
			Profile prof) throws ProfileException;

	public abstract BaseProfileID createProfile(ProfileUser user, Profile prof,
			ProfileContext context) throws ProfileException;

	public abstract boolean deleteProfile(ProfileUser user, Profile getQualifiedWith,
			ProfileID id) throws ProfileException;

	public abstract void dispose(Properties config);
}
