/*
 * Fronts the metric-map cache for its callers. It looks up CI entries by metric identifier, tracks
 * when binding of an identifier started, and answers whether the number of metric maps has reached
 * the configured limit. The limit flag is recomputed at most once per refresh interval and cached
 * between checks. Binding status lives in a concurrent map keyed by identifier.
 */
package com.quavonia.metric.cache;

import com.glide.util.StringUtil;
import com.quavonia.metric.MetricFactory;
import com.quavonia.metric.cache.model.Metric2CiCacheEntry;
import com.quavonia.metric.processor.NormalizedConfigListener;
import com.quavonia.mid.stats.MidStepRecorder;
import com.snc.sw.log.DiscoLog;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Metric2CI {

    protected static DiscoLog fLog = DiscoLog.getLogger(Metric2CI.class);
    private Metric2CICache fMetric2Ci = null;
    
    private Map<String, BindingStatusData> fBindingStatus;    

    private long fLastMetricMapsLimitCheckTime;
    private boolean fIsMetricMapsLimitReached;
    // interval between checks of the metric maps limit (secs)
    private long limitRefreshIntervalSec = 5 * 60L;
    // map reload interval (secs).
    private int mapReloadIntervalSec = 10;
    
    public Metric2CI()  {
    	this.fBindingStatus = new ConcurrentHashMap<String, BindingStatusData>();
        // The cast requires the factory to return a Metric2CICache for this table name.
        fMetric2Ci = (Metric2CICache) MetricRegistrationCacheFactory.getMetricCache("sa_metric_map");
    	fLastMetricMapsLimitCheckTime = 0L;
    	fIsMetricMapsLimitReached = false;
	}

    public Metric2CiCacheEntry getCI(String identifier) {
    	MidStepRecorder.get().startStep("35. getCI - lookup in cache");
    	// Metric2CICache.getValue returns an empty entry rather than null on a miss.
    	return fMetric2Ci.getValue(identifier);
    }

	public boolean isNumberOfMetricMapsAtLimit() {
		if( isTimeToRefreshMetricMapsLimitFlag() ) {
			refreshMetricMapsLimitFlag();
		}
		return fIsMetricMapsLimitReached;
	}

	/**
	 * Zero means the flag was never checked, so the first call always refreshes. After that, a
	 * check at t followed by a call at t+200 s stays under the 300 000 ms interval and keeps the
	 * old flag.
	 */
	private boolean isTimeToRefreshMetricMapsLimitFlag() {
		return fLastMetricMapsLimitCheckTime == 0L || 
				System.currentTimeMillis() - fLastMetricMapsLimitCheckTime > limitRefreshIntervalSec * 1000L;
	}
	
	private void refreshMetricMapsLimitFlag() {
		MidStepRecorder.get().startStep("30. Fuse check - query cache");
		fLastMetricMapsLimitCheckTime = System.currentTimeMillis();
		NormalizedConfigListener normalizedConfigListener = MetricFactory.getNormalizedConfigListener(); 
		final int limit = normalizedConfigListener.getLimitNumOfMetrics();
		
		// Both counts must reach the limit: with a limit of 1000, 1200 cached maps but only 900
		// active gives false. The cheap size check comes first, so the active-record scan runs
		// only once the cache size reaches the limit.
		if( fMetric2Ci.getCacheCount() >= limit && 
				getNumberOfActiveMappings() >= limit ) {
			fIsMetricMapsLimitReached = true;
			fLog.warn("Limit of active metrics (" + limit + ") is reached");
		} else {
			fIsMetricMapsLimitReached = false;
		}
	}

	private int getNumberOfActiveMappings() {
		return fMetric2Ci.getNumberOfActiveRecords();
	}
	  
    public BindingStatusData getBindingStatusData(String identifier) {    	    	
    	return fBindingStatus.get(identifier);
    }
    
    public void markAsBindingStarted(String identifier) {
    	BindingStatusData bindingStatusData = fBindingStatus.get(identifier);    	
    	// An existing record gets a new start time; a new record is stored as constructed, without
    	// setBindingStarted being called.
    	if (bindingStatusData != null) {
    		bindingStatusData.setBindingStarted(new Date());
    	} else {
    		bindingStatusData = new BindingStatusData();    		
    	}
    	
    	fBindingStatus.put(identifier, bindingStatusData);    	
    }
    
    public Date bindingStarted(String identifier) {
    	if(StringUtil.nil(identifier)) {
		 	return null;
		}
    	BindingStatusData bindingStatusData = fBindingStatus.get(identifier);    	
    	if(bindingStatusData != null) {
    		return bindingStatusData.getBindingStarted();
		}
		return null;
    }
    
    public void markAsBindingFinished(String identifier) {
    	if(StringUtil.nil(identifier)) {
		 return;
		}
    	fBindingStatus.remove(identifier);    	
    }

	public static boolean ciNotExists(String cmdbCI) {
		return StringUtil.nil(cmdbCI);
	}

	/**
	 * Requested combination identifier has been verified to have no match in CMDB
	 */
	public static boolean noResults(String cmdbCI) {
		if(StringUtil.nil(cmdbCI)){
			return false;
		}
		// Nil input returns false before the comparison with the sentinel string.
		return "MAP_VALUE_NO_RESULT".equals(cmdbCI);
	}

	public int getMapReloadIntervalSec() {
		return mapReloadIntervalSec;
	}

	public void setMapReloadIntervalSec(int mapReloadIntervalSec) {
		this.mapReloadIntervalSec = mapReloadIntervalSec;
	}

}
