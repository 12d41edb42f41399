/*
 * Holds a metric registration's source, mode and generate-CI flag, and derives an active flag once
 * from the mode during construction.
 */
package com.quavonia.metric.cache.model;

import com.glide.util.StringUtil;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Cache entry for a metric registration; it is active when its mode is "1".
 *
 */
public class MetricRegistrationCacheEntry extends BaseCacheEntry {


	private String fSource;
	private String fMode;
	private boolean fActive;
	private boolean fGenerateCI;

	public MetricRegistrationCacheEntry(String source, String mode) {
		// Defaults the generate-CI flag to false.
		this(source, mode, false);
	}
	
	public MetricRegistrationCacheEntry(@JsonProperty("source") String source, @JsonProperty("fMode") String mode, @JsonProperty("fGenerateCi") boolean generateCi) {
		this.fGenerateCI = generateCi;
		this.fSource = source;
		this.fMode = mode;
		setActive();
	}
	
	public String getMode() {
		return fMode;
	}

	/**
	 * Only the exact string "1" makes the entry active; null, empty or any other mode such as "0"
	 * leaves it inactive. It runs only from the constructor, and fMode has no setter.
	 */
	private void setActive() {
		if(StringUtil.notNil(fMode) && fMode.equals("1")) {
			fActive = true;
		} else {
			fActive = false;
		}
	}
	
	public String getSource() {
		return fSource;

	}
	public String getfMode() {
		return fMode;
	}
	public boolean isActive() {
		return fActive;
	}

	public boolean toGenerate() {
		return fGenerateCI;
	}

}
