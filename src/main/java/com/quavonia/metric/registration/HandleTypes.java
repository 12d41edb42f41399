/*
 * Reports which metric types are active for a source, using a source-metric-type cache and the
 * source's registration entry. getActiveTypesForSql builds a comma-separated list of quoted,
 * active type names for use in SQL. It does so only when the source has no registration or an
 * inactive one; otherwise it returns an empty string. isTypeActive checks one source, type and
 * monitored-object-type entry.
 */
package com.quavonia.metric.registration;

import com.quavonia.metric.cache.MetricRegistrationCacheFactory;
import com.quavonia.metric.cache.SourceMetricTypeCache;
import com.quavonia.metric.cache.model.MetricRegistrationCacheEntry;
import com.quavonia.metric.cache.model.SourceMetricTypeCacheEntry;
import com.quavonia.metric.cache.model.SourceMetricTypeKey;
import com.quavonia.mid.services.Config;
import com.snc.commons.MIDConfigParameter;
import com.snc.sw.log.DiscoLog;

import java.util.List;

public class HandleTypes implements IHandleTypes{

    private static DiscoLog fLog = DiscoLog.getLogger(HandleTypes.class);

    private SourceMetricTypeCache fSourceMetricTypeCache = (SourceMetricTypeCache) MetricRegistrationCacheFactory
	    .getMetricCache("sa_source_metric_type");

    @Override
    public String getActiveTypesForSql(String source) {
	// Stays empty when the source has an active registration, so callers get an empty string in
	// that case.
	String activeTypes = "";

	IHandleRegistration handleRegistration = HandleRegistrationProvider.getMetrictTypeHandler();

	MetricRegistrationCacheEntry metricRegistration = handleRegistration.getSourceRegistration(source);

	if (metricRegistration == null || !metricRegistration.isActive()) {
	    activeTypes = buildActiveTypesForSql(fSourceMetricTypeCache.getSourceMetricTypes(source));
	}

	return activeTypes;
    }

	@Override
	public Boolean isTypeActive(String source, String type, String monitoredObjType) {
		SourceMetricTypeCacheEntry value = fSourceMetricTypeCache.get(new SourceMetricTypeKey(source,
				type, monitoredObjType));
		// Null means there is no cache entry for the key, which differs from an inactive entry
		// that returns false.
		if(value == null){
			return null;
		} else {
			return value.isActive();
		}
	}

	/**
	 * Example: active types cpu and it's plus an inactive disk produce 'cpu','it''s', with
	 * inactive entries skipped before the separator is added.
	 */
	private String buildActiveTypesForSql(List<SourceMetricTypeCacheEntry> sourceTypes) {

		StringBuilder builder = new StringBuilder();

		if (sourceTypes == null) {
			return "";
		}

		for (SourceMetricTypeCacheEntry type : sourceTypes) {
			if( !type.isActive()) {
				continue;
			}
			if (builder.length() != 0) {
				builder.append(",");
			}

			// Escape single quotes so the type stays inside its SQL string literal
			builder.append("'").append(String.valueOf(type.getType()).replace("'", "''")).append("'");
		}

		fLog.debug("HandleTypes: getActiveTypesForSql: types " + builder);

		// check the type list,if the type list is larger than the sql string
		// lenght limitation, then return ""
		int matricMaxSqlStringLengthForTypes = Config.get().getIntProperty(
				MIDConfigParameter.METRIC_MAX_SQL_STRING_LENGTH_FOR_TYPES,
				30000);
		// The list is returned only when strictly shorter than the configured limit (default 30000
		// characters); at or over the limit the empty string is returned instead.
		if (builder.length() < matricMaxSqlStringLengthForTypes) {
			return builder.toString();
		} else {
			fLog.info("SQL types length too long: (" + builder.length() + " > "
					+ matricMaxSqlStringLengthForTypes + ")");
			// return all types, as the length is larger than the limitation
			return "";
		}
	}
	
}
