package com.ibm.pvc.ent.cds.sync;

/**
 * Holds a URI, host name, info type and adapter name. The info type has no setter, so the
 * constructor alone sets it.
 */
class CacheVariables {
	String uri;
	String hostName;
	int infoType;
	String adapterName;

	CacheVariables(String uri, String hostName, int type, String adapterName) {
		this.uri = uri;
		this.hostName = hostName;
		this.infoType = type;
		this.adapterName = adapterName;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getHostName() {
		return hostName;
	}

	public int getInfoType() {
		return infoType;
	}

	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}

	public String getAdapterName() {
		return adapterName;
	}
}
