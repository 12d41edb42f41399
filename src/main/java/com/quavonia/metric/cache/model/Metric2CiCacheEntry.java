/*
 * Models one metric-to-CI mapping record for the cache, built either empty or from a JSON row. The
 * JSON constructor copies each field through the setters and turns the expiration text into epoch
 * milliseconds with a per-thread GMT date format. Any failure while reading the row is logged, and
 * the fields not yet read keep their defaults.
 */
package com.quavonia.metric.cache.model;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class Metric2CiCacheEntry extends BaseCacheEntry{
	protected static AnalyticsLog fLog = AnalyticsLog.getLogger(Metric2CiCacheEntry.class);
	
	private String fMetricTypeSysId;
	/**
	 * This default survives only when no JSON row is read or reading stops before cmdb_ci, because
	 * optString returns an empty string for a missing key and that replaces it.
	 */
	private String fCiSysId = "MAP_VALUE_NO_RESULT";
	private String fCiType = null;
	private String fResource;
	private String fPromotionParameter;
	/**
	 * Zero means no expiration was parsed, and toString then prints the epoch date.
	 */
	private long fExpiredMilliSec = 0;
	private boolean fIsActive = false;
	private String fResourceId = null;
	private String fResourceType = null;
	
	public Metric2CiCacheEntry() {
		super();
	}

	public Metric2CiCacheEntry(JSONObject jsonObj) {
		try {
			setSysId(jsonObj.optString("sys_id"));
			setCiSysId(jsonObj.optString("cmdb_ci"));
			setCiType(jsonObj.optString("sys_class_name"));
			fMetricTypeSysId = jsonObj.optString("metric_type_id");
			// A missing key reads as an empty string, and the parse block runs only when
			// StringUtil.notNil accepts the text; for example "1970-01-01 00:00:01" read as GMT
			// gives 1000.
			String expirationStr = jsonObj.optString("expiration");
			if(StringUtil.notNil(expirationStr)){
				SimpleDateFormat sdf = dateFormat.get();
				try {
					setExpiredMilliSec(sdf.parse(expirationStr).getTime());
				} catch (ParseException e) {
					// A date that does not match the pattern is logged and the expiration stays 0,
					// while the fields after it are still read.
					fLog.error("Error parsing expiration " + expirationStr, e);
				}
			}
			// optInt returns 0 for a missing value, so only an explicit 1 marks the entry active.
			setActive(jsonObj.optInt("active") == 1);
			setResource(jsonObj.optString("resource"));
			setPromotionParameter(jsonObj.optString("promotion_parameter"));
			setResourceId(jsonObj.optString("resource_id"));
			setResourceType(jsonObj.optString("resource_type"));
		} catch (Exception e) {
			// This also catches a null row; fields already set keep their new values and the rest
			// keep their defaults.
			fLog.error("Error parsing JSON",e);
		}
	}

	public String getMetricTypeSysId() {
		return fMetricTypeSysId;
	}

	public void setMetricTypeSysId(String metricTypeSysId) {
		fMetricTypeSysId = metricTypeSysId;
	}

	@Override
	public String toString() {
		return "metricType:" +fMetricTypeSysId +" ci:"+getCiSysId()+" ciType:"+getCiType()+" active:"+isActive()+" expired:"+new Date(getExpiredMilliSec())+" resource:"+getResource()+" resourceType:"+getResourceType()+" resourceId:"+getResourceId()+" promotion_parameter:"+getPromotionParameter();
	}

	public String getCiSysId() {
		return fCiSysId;
	}

	public void setCiSysId(String ciSysId) {
		fCiSysId = ciSysId;
	}

	public String getCiType() {
		return fCiType;
	}

	public void setCiType(String ciType) {
		this.fCiType = ciType;
	}

	public String getResource() {
		return fResource;
	}

	public void setResource(String resource) {
		this.fResource = resource;
	}

	public String getPromotionParameter() {
		return fPromotionParameter;
	}

	public void setPromotionParameter(String promotionParameter) {
		fPromotionParameter = promotionParameter;
	}

	public long getExpiredMilliSec() {
		return fExpiredMilliSec;
	}

	public void setExpiredMilliSec(long expiredMilliSec) {
		this.fExpiredMilliSec = expiredMilliSec;
	}

	public boolean isActive() {
		return fIsActive;
	}

	public void setActive(boolean active) {
		fIsActive = active;
	}

	public String getResourceId() {
		return fResourceId;
	}

	public void setResourceId(String resourceId) {
		fResourceId = resourceId;
	}

	public String getResourceType() {
		return fResourceType;
	}

	public void setResourceType(String resourceType) {
		fResourceType = resourceType;
	}
	
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance, created on first
	 * use and fixed to GMT.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
        	SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        	return sdf;
        }
    };
}
