// Stand-in for the profile service host's class of this name; the host's API can't be had.
// It holds the qualifiers and the String parameters of one host call.
package com.ibm.pvc.ent.cds;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProfileContext {
	private final List<String> qualifiers;
	private final Map<String, String> parameters;

	public ProfileContext(List<String> qualifiers, Map<String, String> parameters) {
		this.qualifiers = qualifiers;
		this.parameters = new LinkedHashMap<>(parameters);
	}

	/**
	 * Holds when one of the qualifiers is q or extends q by dot-separated levels: CAF.NOTES.MAIL
	 * qualifies CAF, CAF.NOTES and CAF.NOTES.MAIL.
	 */
	public boolean isQualifiedBy(String q) {
		for (String qualifier : qualifiers) {
			if (qualifier.equals(q) || qualifier.startsWith(q + ".")) {
				return true;
			}
		}
		return false;
	}

	public Enumeration parameterKeys() {
		return Collections.enumeration(parameters.keySet());
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}
}
