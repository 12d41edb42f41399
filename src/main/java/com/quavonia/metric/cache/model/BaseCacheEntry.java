package com.quavonia.metric.cache.model;

/**
 * Base class to store the sys_id and base methods related to that.
 *
 */
public class BaseCacheEntry {
	private String fSysId;

	public BaseCacheEntry(String sysid) {
		fSysId = sysid;
	}

	/**
	 * The sys_id starts as an empty string rather than null, so getSysId does not return null
	 * unless setSysId is given null.
	 */
	public BaseCacheEntry() {
		fSysId = "";
	}

	public String getSysId() {
		return fSysId;
	}

	public void setSysId(String sysId) {
		fSysId = sysId;
	}
}
