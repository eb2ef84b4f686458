// Stand-in for the profile service host's log; the host's API can't be had. It writes to standard
// error, and debug lines only when the host turns debug on.
package com.ibm.pvc.ent.cds;

public class CommonDataServiceLog {
	private final boolean debug;

	public CommonDataServiceLog(boolean debug) {
		this.debug = debug;
	}

	public boolean isDebugEnabled() {
		return debug;
	}

	public void debug(String message) {
		if (debug) {
			System.err.println("DEBUG " + message);
		}
	}

	public boolean isWarnEnabled() {
		return true;
	}

	public void warn(String message) {
		System.err.println("WARN " + message);
	}

	public boolean isErrorEnabled() {
		return true;
	}

	public void error(String message) {
		System.err.println("ERROR " + message);
	}

	public void error(String message, Throwable t) {
		error(message + ": " + t);
	}
}
