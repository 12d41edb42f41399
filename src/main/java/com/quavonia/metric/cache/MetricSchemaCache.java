/*
 * Rewrites incoming metric batches into the layout of the metric schema for their subject's type.
 * syncMetricSchemaFromInstance reloads the type-to-MetricSchema cache from the instance REST
 * client. transformMetricData first finds the subject type: from the CI type cache when the batch
 * sys_id equals its CI sys_id, otherwise from the resource type cache keyed by both ids. It then
 * looks up that type's ordered metric type ids and schema sys_id, and repacks every metric value,
 * anomaly and change record. A batch with no known type is left untouched. One with a type but no
 * schema only gets its subject type set.
 */
package com.quavonia.metric.cache;

import com.glide.collections.StringList;
import com.glide.util.StringUtil;
import com.google.common.collect.Lists;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.metric.model.ResourceTypeCacheKey;
import com.quavonia.metric.rest.client.IInstanceRestClient;
import com.snc.clotho.itom.metric.processor.AnomalyInfo;
import com.snc.clotho.itom.metric.processor.ChangeInfo;
import com.snc.sa.analytics.common.model.AnalyticsException;
import com.snc.sa.metric.common.model.read.MetricSchema;
import com.snc.sa.metric.common.model.write.MetricsAnomalyInfo;
import com.snc.sa.metric.common.model.write.MetricsChangeInfo;
import com.snc.sa.metric.common.model.write.MetricsValue;
import com.snc.sa.metric.common.model.write.SubjectMetricBatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.http.HttpException;
import org.json.JSONException;

public class MetricSchemaCache {
    private IInstanceRestClient fInstanceRestClient;
    private CiTypeToMetricSchemaCache fSchemaCache;
    private CiTypeCache fCiTypeCache;
    private ResourceTypeCache fResourceTypeCache;
    private AnalyticsLog fLog = AnalyticsLog.getLogger(getClass());

    public MetricSchemaCache(IInstanceRestClient instanceClient, CiTypeToMetricSchemaCache metricSchemaCache,
            CiTypeCache ciTypeCache, ResourceTypeCache resTypeCache) {
        fInstanceRestClient = instanceClient;
        fSchemaCache = metricSchemaCache;
        fCiTypeCache = ciTypeCache;
        fResourceTypeCache = resTypeCache;
    }

    public void syncMetricSchemaFromInstance() {
        try {
            Map<String, MetricSchema> schemas = fInstanceRestClient.getMetricSchemas();
            // The fetch runs before clear, so a thrown exception leaves the old schemas in place.
            // A null map leaves the cache empty.
            fSchemaCache.clear();
            if (schemas != null) {
                schemas.forEach((key, schema) -> fSchemaCache.put(key, schema));
            }
        } catch (AnalyticsException | HttpException | IOException | JSONException e) {
            fLog.error("Failed to get MetricSchema ", e);
        }
    }

    public StringList getSchemaForType(String type) {
        // An unknown type gives an empty list, which transformMetricData treats as having no
        // schema.
        if (fSchemaCache.containsKey(type)) { // get metric type Ids for schema
            return fSchemaCache.get(type).getMetricTypeIds();
        }
        return new StringList();
    }

    public String getSchemaIdForType(String type) {
        if (fSchemaCache.containsKey(type)) {
            return fSchemaCache.get(type).getSysId();
        }
        // An unknown type gives "", which fails the notNil check in transformMetricData.
        return "";
    }

    /**
     * Mutates each batch in place and returns the same collection it was given.
     */
    public Collection<SubjectMetricBatch> transformMetricData(Collection<SubjectMetricBatch> subMetricBatches) {

        subMetricBatches.forEach(batchMetric -> {
            transformMetricData(batchMetric);
        });

        return subMetricBatches;
    }

    public void transformMetricData(SubjectMetricBatch subMetricBatch) {
        String subjectType = null;
        String ciSysId = subMetricBatch.getCiSysId();
        // Equal ids mean the subject is the CI itself; otherwise the subject is a resource under
        // that CI.
        if (subMetricBatch.getSysid().equals(ciSysId)) {
            subjectType = fCiTypeCache.get(ciSysId);
        } else {
            subjectType = fResourceTypeCache.get(new ResourceTypeCacheKey(ciSysId, subMetricBatch.getSysid()));
        }
        // no type known for this subject, so it is not transformed.
        if (StringUtil.nil(subjectType)) {
            return;
        }
        subMetricBatch.setSubjectType(subjectType);

        StringList metricTypeIds = getSchemaForType(subjectType);
        String schemaId = getSchemaIdForType(subjectType);
        // Both must hold: the schema lists at least one metric type id, and it has a non-nil
        // sys_id.
        if (metricTypeIds.size() > 0 && StringUtil.notNil(schemaId)) {

            subMetricBatch.setMetricSchemaSysId(schemaId);

            if (subMetricBatch.getMetricValueBatches() != null) {
                subMetricBatch.getMetricValueBatches().forEach((timestamp, metricValues) -> {
                    setMetricData(metricTypeIds, metricValues);
                });
            }

            if (subMetricBatch.getAnomalyScoreBatch() != null) {
                subMetricBatch.getAnomalyScoreBatch().forEach((timestamp, scoreValues) -> {
                    setAnomalyData(metricTypeIds, scoreValues);
                });
            }

            if (subMetricBatch.getChangeInfoBatch() != null) {
                subMetricBatch.getChangeInfoBatch().forEach((timestamp, changeValues) -> {
                    setChangeData(metricTypeIds, changeValues);
                });
            }
        }
    }

    /**
     * Packs values into schema order. Example: with schema ids [a,b,c] and unmapped {c:2.0, a:1.0,
     * x:5.0}, bits 0 and 2 are set, the values become [1.0, 2.0], and only {x:5.0} stays unmapped.
     * The bit set is sized to the full schema, while the value array holds only the matched
     * entries.
     */
    private void setMetricData(StringList metricTypeIds, MetricsValue metricsValue) {

        ArrayList<Float> valueList = Lists.newArrayList();

        metricsValue.initializeBitSetSize(metricTypeIds.size());

        metricsValue.clearMetricFlags();

        // Bit i always refers to position i in the schema list, so a consumer walks the set bits
        // in order to pair them with the packed values.
        for (int i = 0; i < metricTypeIds.size(); i++) {
            String metricTypeId = metricTypeIds.get(i);
            if (metricsValue.unMappedMetricValuesContainsMetric(metricTypeId)) {
                metricsValue.setMetricBit(i);
                valueList.add(metricsValue.getUnMappedMetricValue(metricTypeId));
                // remove processed value.
                metricsValue.getUnMappedMetricValues().remove(metricTypeId);
            }
        }
        // toPrimitive turns any null Float into 0.0f instead of throwing.
        metricsValue.setMetricValues(ArrayUtils.toPrimitive(valueList.toArray(new Float[0]), 0.0f));
    }

    /**
     * Same packing as setMetricData, for AnomalyInfo objects; the array length equals the number
     * of set bits.
     */
    private void setAnomalyData(StringList metricTypeIds, MetricsAnomalyInfo metricsAnomalyInfo) {

        ArrayList<AnomalyInfo> valueList = Lists.newArrayList();

        metricsAnomalyInfo.initializeBitSetSize(metricTypeIds.size());

        metricsAnomalyInfo.clearMetricFlags();

        for (int i = 0; i < metricTypeIds.size(); i++) {
            String metricTypeId = metricTypeIds.get(i);
            if (metricsAnomalyInfo.unMappedContainsMetric(metricTypeId)) {
                metricsAnomalyInfo.setMetricBit(i);
                valueList.add(metricsAnomalyInfo.getUnMappedAnomalyValue(metricTypeId));
                // remove processed value.
                metricsAnomalyInfo.getUnMappedAnomalyInfos().remove(metricTypeId);
            }
        }
        metricsAnomalyInfo.setAnomalyInfos(valueList.toArray(new AnomalyInfo[valueList.size()]));
    }

    /**
     * Same packing as setMetricData, for ChangeInfo objects; ids that are not in the schema stay
     * in the unmapped map.
     */
    private void setChangeData(StringList metricTypeIds, MetricsChangeInfo metricsChangeInfo) {

        ArrayList<ChangeInfo> valueList = Lists.newArrayList();

        metricsChangeInfo.initializeBitSetSize(metricTypeIds.size());
        metricsChangeInfo.clearMetricFlags();

        for (int i = 0; i < metricTypeIds.size(); i++) {
            String metricTypeId = metricTypeIds.get(i);
            if (metricsChangeInfo.unMappedContainsMetric(metricTypeId)) {
                metricsChangeInfo.setMetricBit(i);
                valueList.add(metricsChangeInfo.getUnMappedChangeValue(metricTypeId));
                // remove processed value.
                metricsChangeInfo.getUnMappedChangeInfos().remove(metricTypeId);
            }
        }
        metricsChangeInfo.setChangeInfos(valueList.toArray(new ChangeInfo[valueList.size()]));
    }
}
