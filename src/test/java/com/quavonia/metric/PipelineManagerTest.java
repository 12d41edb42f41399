/*
 * Runs the extension end to end. A local InstanceServer serves copied data files over HTTP, and
 * MidWebServer hosts the REST intake and debug endpoints. One PipelineManager is started for the
 * whole class. Metrics go in by REST post or through the metric collector. Results are read back
 * from what the instance server received, from the events the installed sender captures, and from
 * the MetricFactory and MetricCacheFactory caches. Tests run in name order and share static state:
 * b to f feed values that k inspects, z stops the pipeline after every test that needs it running,
 * and zz starts a second pipeline after that.
 */
package com.quavonia.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quavonia.instance.InstanceServer;
import com.quavonia.metric.cache.AnomalyScoreCalculatorCacheBySeries;
import com.quavonia.metric.cache.AnomalyScoreCalculatorInMemoryCache;
import com.quavonia.metric.cache.CacheAccessorBySeriesKey;
import com.quavonia.metric.cache.CiMetricModelCacheEntry;
import com.quavonia.metric.cache.CiTypeToMetricSchemaCache;
import com.quavonia.metric.cache.MetricCacheFactory;
import com.quavonia.metric.cache.MetricRegistrationCacheFactory;
import com.quavonia.metric.cache.handler.MetricRegistrationCacheHandler;
import com.quavonia.metric.connector.MetricCollectorProvider;
import com.quavonia.metric.probe.MetricConfigProbe;
import com.quavonia.metric.probe.MetricDebugProbe;
import com.quavonia.metric.probe.MetricLearnerProbe;
import com.quavonia.metric.probe.ResetMetricsRegistrationCacheProbe;
import com.quavonia.metric.probe.SyncMetricSchemaCacheProbe;
import com.quavonia.metric.probe.UpdateMetricsRegistrationCacheProbe;
import com.quavonia.mid.cluster.ignite.IgniteClusterManager;
import com.quavonia.mid.probe.AProbe;
import com.quavonia.mid.probe.event.SNEventSenderProvider;
import com.quavonia.mid.webserver.MidWebServer;
import com.snc.clotho.itom.analytics.common.stats.timeseries.ControlBandModel;
import com.snc.clotho.itom.analytics.common.stats.timeseries.ITimeSeriesModelSerializer;
import com.snc.clotho.itom.metric.processor.AnomalyInfo;
import com.snc.clotho.itom.metric.processor.AnomalyScoreCalculator;
import com.snc.clotho.itom.metric.processor.AnomalyScoreSettings;
import com.snc.clotho.itom.metric.processor.ChangeInfo;
import com.snc.sa.analytics.common.util.AnalyticsUtil;
import com.snc.sa.analytics.common.util.ExtensionState;
import com.snc.automation_common.mid.extension.api.IMessageSender;
import com.snc.automation_common.mid.extension.api.InvalidExtensionParameterException;
import com.snc.sa.metric.common.model.SeriesKey;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the extension as the MID Server does, against the instance stand-in, on one local Ignite node.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PipelineManagerTest {
    /**
     * The port must match the one given to fInstance.start below.
     */
    private static final String INSTANCE_URL = "http://127.0.0.1:18089/instance/";
    /**
     * The port must match MidWebServer's start below; every REST call in these tests goes through
     * it.
     */
    private static final String API = "http://127.0.0.1:18097/api/mid";
    /**
     * A cpu series registered in the copied data. k expects the sa_metric_map cache to map it to
     * ci-web01, and e expects no event to name it.
     */
    private static final String CPU_ID = "node:web01; resource:cpu0; metricType:cpu_percent";

    private static File fData;
    private static InstanceServer fInstance;
    private static PipelineManager fPipeline;
    /**
     * Shared by startPipeline, c and zz. c turns enable_rest_listener off and sets it back to
     * true, so later tests can still post.
     */
    private static Map<String, String> fParameters = new HashMap<>();
    /**
     * Filled by the event sender installed in startPipeline; e searches it.
     */
    private static List<String> fEvents = new CopyOnWriteArrayList<>();
    /**
     * z expects exactly one message here, so no earlier test may cause an error message.
     */
    private static List<String> fErrorMessages = new CopyOnWriteArrayList<>();
    private static IMessageSender fSender = new IMessageSender() {
        @Override
        public void sendErrorMessage(String message) {
            fErrorMessages.add(message);
        }

        @Override
        public void sendMessage(Map<String, String> message) {
            // Other messages are only printed, for reading the test output.
            System.out.println("MESSAGE " + message);
        }
    };

    @BeforeClass
    public static void startPipeline() throws Exception {
        File work = new File("target/test-work");
        // Starts from an empty work directory, so files left by an earlier run, H2 ones included,
        // cannot leak in.
        FileUtils.deleteDirectory(work);
        fData = new File(work, "instance");
        // Tests edit these copies, so the files under stubs stay as shipped.
        FileUtils.copyDirectory(new File("stubs/data/instance"), fData);
        System.setProperty("mid.instance.url", INSTANCE_URL);
        // Set before the servers and the pipeline are created below.
        System.setProperty("mid.work.dir", work.getPath());
        fInstance = new InstanceServer(fData, System.out);
        fInstance.start(18089);
        MidWebServer.getInstance().start(18097);
        // Events the pipeline emits are kept as strings in fEvents instead of being sent.
        SNEventSenderProvider.setEventSender(event -> fEvents.add(event.toString()));

        // a model left in H2 by an earlier run
        MetricFactory.getTimeSeriesCache();
        // This is the same H2 file the time series cache uses under the work directory.
        // DB_CLOSE_DELAY=-1 keeps the database open after this connection closes.
        String url = "jdbc:h2:file:" + new File(work, "h2/TimeSeriesCache").getAbsolutePath() + ";DB_CLOSE_DELAY=-1;MVCC=TRUE";
        try (Connection con = DriverManager.getConnection(url, "sa", "");
             PreparedStatement ps = con.prepareStatement("INSERT INTO time_series VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, "ci-h2");
            ps.setString(2, "mt-cpu");
            ps.setString(3, "daily");
            // The row's ci, metric type and classifier match the key that a waits for and the
            // DAILY classifier that k reads back.
            ps.setBytes(4, ITimeSeriesModelSerializer.serialize(new ControlBandModel(10, 1, 3, System.currentTimeMillis() + 3600000)));
            ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        }

        // The REST listener must be on for b's posts; c toggles it later.
        fParameters.put("enable_rest_listener", "true");
        fParameters.put("batcher_max_delay_time", "500");
        fParameters.put("batcher_max_msg_delay_time", "0");
        fPipeline = new PipelineManager();
        // The extension runs its tasks on a cached thread pool and sends error messages to
        // fSender.
        fPipeline.init(() -> "test-extension", Executors.newCachedThreadPool()::execute, null, fSender);
        // Starts after the H2 row is written; a then waits to see that row moved into the Ignite
        // model cache.
        fPipeline.start(fParameters);
    }

    @AfterClass
    public static void stopServers() {
        // The pipeline itself is stopped in z, not here.
        MidWebServer.getInstance().stop();
        fInstance.stop();
    }

    @Test
    public void a_startsAndMovesH2ModelsIntoIgnite() throws Exception {
        assertEquals(ExtensionState.STARTED, PipelineManager.getState());
        // The model appears in the background, so the test polls until the Ignite cache holds it.
        waitFor(() -> MetricFactory.getTimeSeriesModelCache().get(new SeriesKey("ci-h2", null, "mt-cpu")) != null);
        CiMetricModelCacheEntry entry = MetricFactory.getTimeSeriesModelCache().get(new SeriesKey("ci-h2", null, "mt-cpu"));
        // The third argument is the tolerance, so any bound from 6.9999 to 13.0001 passes.
        assertEquals(10, entry.getModel().getTimeSeriesModel().getUpperControlBound(System.currentTimeMillis()), 3.0001);
        // An empty status map is taken as the sign that the move has finished.
        waitFor(() -> MetricFactory.getTimeSeriesCache().getModelStatusMap().isEmpty());
    }

    @Test
    public void b_restIntakeBindsAndSendsMetrics() throws Exception {
        assertEquals("ack", http("GET", "/sa/metrics/ping", null));
        long now = System.currentTimeMillis();
        // One cpu point for web01. The 200 only shows it was accepted, so the value is then
        // awaited at the instance.
        assertEquals("200", status("POST", "/sa/metrics", "[{\"metric_type\":\"cpu_percent\",\"node\":\"web01\",\"resource\":\"cpu0\","
                + "\"value\":42.5,\"timestamp\":" + now + ",\"source\":\"collectd\",\"monitored_object_type\":\"host\"}]"));
        // Arrival under ci-web01 and mt-cpu shows that the registration data bound this node,
        // resource and type to that CI and metric type.
        waitFor(() -> fInstance.getReceived("ci-web01", null, "mt-cpu", "value").contains(42.5f));
        // Truncated JSON is refused with 400.
        assertEquals("400", status("POST", "/sa/metrics", "[{\"metric_type\":"));
    }

    @Test
    public void c_restListenerFollowsItsParameter() throws Exception {
        fParameters.put("enable_rest_listener", "false");
        fPipeline.updateParameters(fParameters);
        // status is used here because a 404 makes getInputStream throw.
        assertEquals("404", status("GET", "/sa/metrics/ping", null));
        fParameters.put("enable_rest_listener", "true");
        fPipeline.updateParameters(fParameters);
        assertEquals("ack", http("GET", "/sa/metrics/ping", null));
    }

    @Test
    public void d_connectorIntakeSkipsIncompleteRows() throws Exception {
        long now = System.currentTimeMillis();
        // Two rows go through the collector, and the second has no metricValue.
        MetricCollectorProvider.getMetricCollector().processMetricData("collectd", "{\"metricInfo\":["
                + "{\"metricType\":\"load_avg\",\"metricValue\":\"1.5\",\"metricTimeMill\":\"" + now + "\",\"metricFullName\":\"web01;load\",\"metricHost\":\"web01\"},"
                + "{\"metricType\":\"load_avg\",\"metricTimeMill\":\"" + now + "\",\"metricFullName\":\"web01;load\",\"metricHost\":\"web01\"}]}");
        waitFor(() -> fInstance.getReceived("ci-web01", null, "mt-load", "value").contains(1.5f));
        // Only the complete row reached the instance.
        assertEquals(1, fInstance.getReceived("ci-web01", null, "mt-load", "value").size());
    }

    @Test
    public void e_unboundMetricAsksForBindingAndInactiveTypesAreDropped() throws Exception {
        long now = System.currentTimeMillis();
        // Three rows: web99's cpu is not registered, web98 sends swap_in, and web97's row uses
        // source legacy with no monitored_object_type.
        post("[{\"metric_type\":\"cpu_percent\",\"node\":\"web99\",\"resource\":\"cpu0\",\"value\":1,\"timestamp\":" + now
                + ",\"source\":\"collectd\",\"monitored_object_type\":\"host\"},"
                + "{\"metric_type\":\"swap_in\",\"node\":\"web98\",\"value\":1,\"timestamp\":" + now + ",\"source\":\"collectd\",\"monitored_object_type\":\"host\"},"
                + "{\"metric_type\":\"any\",\"node\":\"web97\",\"value\":1,\"timestamp\":" + now + ",\"source\":\"legacy\"}]");
        // Only the unregistered row should ask for a mapping. The other two must produce no event,
        // and neither may the registered CPU_ID series.
        waitFor(() -> fEvents.stream().anyMatch(e -> e.contains("Event to map a metric: node:web99")));
        assertTrue(fEvents.stream().noneMatch(e -> e.contains("web98") || e.contains("web97") || e.contains(CPU_ID)));
    }

    @Test
    public void f_detectsAnomaliesAndChangesAgainstTheLearnedModel() throws Exception {
        // Ten steady values near 40, one minute apart and ending now, give the learner a history
        // for web01's memory and db01's cpu.
        post(series("web01", "mem", "mem_used", new float[] {40, 41, 39, 40, 42, 38, 40, 41, 39, 40}, -60));
        post(series("db01", "cpu0", "cpu_percent", new float[] {40, 41, 39, 40, 42, 38, 40, 41, 39, 40}, -60));
        // The learner runs only after all ten web01 values have reached the instance.
        waitFor(() -> fInstance.getReceived("ci-web01", null, "mt-mem", "value").size() == 10);

        // Asks the learner to train every model type for ci-web01 only.
        AProbe learner = probe(new MetricLearnerProbe(Collections.singletonMap("MetricInstanceMessage",
                "{\"ciSysIds\":[\"ci-web01\"],\"startLearnerFlag\":true,\"modelTypeToSync\":\"ALL_MODELS\"}")));
        assertTrue(learner.getResultAttributes().get("MetricMidMessage").contains("SUCCEED"));
        // The model counts as trained once its cache entry has a positive trained time.
        waitFor(() -> {
            CiMetricModelCacheEntry entry = MetricFactory.getTimeSeriesModelCache().get(new SeriesKey("ci-web01", null, "mt-mem"));
            return entry != null && entry.getTrainedTime() > 0;
        });

        // Eight values near 60, one minute apart after now: a clear step up from the learned level
        // near 40.
        float[] shift = {60, 61, 60, 62, 60, 61, 60, 61};
        post(series("web01", "mem", "mem_used", shift, 60));
        post(series("db01", "cpu0", "cpu_percent", shift, 60));
        // A score of 4 or more for web01's memory counts as the anomaly.
        waitFor(() -> fInstance.getReceived("ci-web01", null, "mt-mem", "anomaly").stream().anyMatch(a -> ((AnomalyInfo) a).getAnomalyScore() >= 4));
        waitFor(() -> !fInstance.getReceived("ci-web01", null, "mt-mem", "change").isEmpty());
        ChangeInfo change = (ChangeInfo) fInstance.getReceived("ci-web01", null, "mt-mem", "change").get(0);
        // The change must run from below 45 to above 55, matching the step from about 40 to about
        // 60.
        assertTrue(change.getOriginalLevel() < 45 && change.getNewLevel() > 55);
        // ci-db01 is in maintenance: its values go out, but no detection runs
        waitFor(() -> fInstance.getReceived("ci-db01", null, "mt-cpu", "value").size() == 18);
        assertTrue(fInstance.getReceived("ci-db01", null, "mt-cpu", "change").isEmpty());
    }

    @Test
    public void g_learnerProbeRejectsAnInvalidMessage() {
        // An empty ciSysIds list.
        AProbe learner = probe(new MetricLearnerProbe(Collections.singletonMap("MetricInstanceMessage", "{\"ciSysIds\":[]}")));
        assertTrue(learner.getResultAttributes().get("MetricMidMessage").contains("INVALID_INPUT"));
        assertNotNull(learner.getError());
    }

    @Test
    public void h_configProbeUpdatesTheConfig() throws Exception {
        // A probe without a MetricConfig parameter fails with this message.
        assertEquals("Empty serialized object", probe(new MetricConfigProbe(Collections.emptyMap())).getError());
        // The replace only works if config.json holds this exact text; otherwise the value stays 3
        // and the last assertion fails.
        String config = FileUtils.readFileToString(new File(fData, "config.json"), StandardCharsets.UTF_8)
                .replace("\"local_level_calm_count\": {\"value\": \"3\"}", "\"local_level_calm_count\": {\"value\": \"4\"}");
        // The config is sent compressed and encoded.
        AProbe probe = probe(new MetricConfigProbe(Collections.singletonMap("MetricConfig", AnalyticsUtil.encodeCompress(config))));
        assertNull(probe.getError());
        assertEquals(4, MetricFactory.getConfig().valueAsInteger("local_level_calm_count"));
    }

    @Test
    public void i_schemaProbeLoadsTheInstanceSchemas() throws Exception {
        File schemas = new File(fData, "metricSchemas.json");
        String json = FileUtils.readFileToString(schemas, StandardCharsets.UTF_8);
        // Inserts a new CI type at the start of the schemas object, keeping the rest of the JSON
        // valid.
        FileUtils.write(schemas, json.replace("\"schemas\": {", "\"schemas\": {\"cmdb_ci_new\": {\"sysId\": \"schema-new\", \"metricTypeIds\": [\"mt-x\"]},"), StandardCharsets.UTF_8);
        // The probe reloads the schemas from the instance, which now serves the edited file.
        probe(new SyncMetricSchemaCacheProbe(Collections.emptyMap()));
        assertNotNull(((CiTypeToMetricSchemaCache) MetricCacheFactory.getMetricCache("ciTypeToMetricSchema")).get("cmdb_ci_new"));

        // a failed fetch keeps the schemas known
        File aside = new File(fData, "metricSchemas.aside");
        // With the file renamed away, the next fetch fails. The file is renamed back at once so
        // later tests see it.
        assertTrue(schemas.renameTo(aside));
        probe(new SyncMetricSchemaCacheProbe(Collections.emptyMap()));
        assertTrue(aside.renameTo(schemas));
        assertNotNull(((CiTypeToMetricSchemaCache) MetricCacheFactory.getMetricCache("ciTypeToMetricSchema")).get("cmdb_ci_new"));
    }

    @Test
    public void j_registrationProbesApplyChangedAndDeletedRows() throws Exception {
        long now = System.currentTimeMillis();
        writeTable("sa_metric_map", "[{\"sys_id\":\"map-9\",\"metric_identifier\":\"node:web09; metricType:x\",\"cmdb_ci\":\"ci-web09\","
                + "\"sys_class_name\":\"cmdb_ci_linux_server\",\"metric_type_id\":\"mt-x\",\"active\":\"1\",\"updated_on_milliseconds\":" + now + "}]");
        // last_updated_millis is set to the row's own updated time.
        probe(new UpdateMetricsRegistrationCacheProbe(params("table_name", "sa_metric_map", "original_table_name", "sa_metric_map", "last_updated_millis", String.valueOf(now))));
        assertNotNull(MetricRegistrationCacheFactory.getMetric2CiCache().get("node:web09; metricType:x"));

        // A row in the deleted-detail table removes the identifier, and original_table_name ties
        // that row to sa_metric_map.
        writeTable("sa_metric_map_deleted_detail", "[{\"metric_identifier\":\"node:web09; metricType:x\",\"updated_on_milliseconds\":" + now + "}]");
        probe(new UpdateMetricsRegistrationCacheProbe(params("table_name", "sa_metric_map_deleted_detail", "original_table_name", "sa_metric_map", "last_updated_millis", String.valueOf(now))));
        assertNull(MetricRegistrationCacheFactory.getMetric2CiCache().get("node:web09; metricType:x"));

        // a reset reloads the table whole: the five rows shipped and the one added
        probe(new ResetMetricsRegistrationCacheProbe(params("table_name", "sa_metric_map")));
        assertEquals(6, MetricRegistrationCacheFactory.getMetric2CiCache().getCacheCount());

        // a table the instance fails to serve leaves the other tables to load
        File registrations = new File(fData, "tables/sa_metric_registration.json");
        String rows = FileUtils.readFileToString(registrations, StandardCharsets.UTF_8);
        // "[" is not valid JSON, so the instance serves a broken table.
        FileUtils.write(registrations, "[", StandardCharsets.UTF_8);
        // Reloads the registration tables while sa_metric_registration is broken. The file is
        // restored before the count is checked.
        MetricRegistrationCacheHandler.getInstance().initialize(MetricFactory.getConfig());
        FileUtils.write(registrations, rows, StandardCharsets.UTF_8);
        // The sa_metric_map cache still holds its six rows.
        assertEquals(6, MetricRegistrationCacheFactory.getMetric2CiCache().getCacheCount());
    }

    @Test
    public void k_debugProbeAndRestService() throws Exception {
        // Turns on the debug REST endpoints under /debug/oi.
        assertTrue(debug("enableDebugRestService", "{}").getError() == null);
        assertEquals("ack debug rest endpoint", http("GET", "/debug/oi/ping", null));
        // The model seeded in H2 is reported with its DAILY classifier.
        assertTrue(http("POST", "/debug/oi/timeSeriesInfo", "{\"ciSysId\":\"ci-h2\",\"metricTypeId\":\"mt-cpu\"}").contains("\"classifier\":\"DAILY\""));
        // An empty ciSysId gives 404.
        assertEquals("404", status("POST", "/debug/oi/timeSeriesInfo", "{\"ciSysId\":\"\"}"));
        assertTrue(http("POST", "/debug/oi/cacheInfo", "{\"cacheName\":\"sa_metric_map\",\"key\":\"" + CPU_ID + "\"}").contains("\"keyFound\":true"));

        // The same queries also run through the debug probe, which puts its answer in
        // metricDebugResult.
        assertTrue(debug("timeSeriesInfo", "{\"ciSysId\":\"ci-h2\"}").getResultAttributes().get("metricDebugResult").contains("mt-cpu"));
        // ci-web01's cpu series was checked on the instance, which had no model for it yet
        String web01 = debug("timeSeriesInfo", "{\"ciSysId\":\"ci-web01\"}").getResultAttributes().get("metricDebugResult");
        assertTrue(web01.contains("mt-cpu") && !web01.contains("FAILED"));
        assertTrue(debug("cacheInfo", "{\"cacheName\":\"sa_metric_map\",\"key\":\"" + CPU_ID + "\"}").getResultAttributes().get("metricDebugResult").contains("ci-web01"));
        // An unknown command name is refused with an error.
        assertTrue(debug("noSuchCommand", "{}").getError().startsWith("Unknown command"));

        debug("disableDebugRestService", "{}");
        // Disabling takes the debug endpoints down again.
        assertEquals("404", status("GET", "/debug/oi/ping", null));
    }

    @Test
    public void l_removedCalculatorIsNotMovedBackFromTheLegacyCache() {
        // The legacy cache and the in-memory cache are the two stores the accessor is built over.
        AnomalyScoreCalculatorCacheBySeries legacy = (AnomalyScoreCalculatorCacheBySeries) MetricCacheFactory.getMetricCache("anomalyCalculatorsBySeries");
        CacheAccessorBySeriesKey<AnomalyScoreCalculator> accessor = new CacheAccessorBySeriesKey<>(legacy,
                (AnomalyScoreCalculatorInMemoryCache) MetricCacheFactory.getMetricCache("anomalyCalculatorsBySeriesInMemory"));
        SeriesKey key = new SeriesKey("ci-l", null, "mt-l");
        // One calculator is put straight into the legacy cache and another through the accessor,
        // so both stores have held one for the key.
        legacy.put(key, new AnomalyScoreCalculator(new AnomalyScoreSettings.Builder().build()));
        accessor.put(key, new AnomalyScoreCalculator(new AnomalyScoreSettings.Builder().build()));
        accessor.remove(key);
        // After the accessor removes the key, the direct write to the legacy cache does not bring
        // the calculator back.
        assertNull(accessor.get(key));
    }

    @Test
    public void z_stopsWhenTheClusterNodeStopsAndProbesThenRefuse() {
        // the MID stops its cluster node: the extension's event handler reports it and stops the pipeline
        new IgniteClusterManager().stop();
        // Exactly one error message, with this text, must reach fSender.
        assertEquals(List.of("Operation metric Extension was stopped because cluster node was stopped on the MID."), fErrorMessages);
        // getState is static, so it reports on the pipeline started in startPipeline.
        assertEquals(ExtensionState.STOPPED, PipelineManager.getState());
        AProbe learner = probe(new MetricLearnerProbe(Collections.singletonMap("MetricInstanceMessage",
                "{\"ciSysIds\":[\"ci-web01\"],\"startLearnerFlag\":true,\"modelTypeToSync\":\"ALL_MODELS\"}")));
        // With the pipeline stopped, the learner answers FAILED instead of the SUCCEED seen in f.
        assertTrue(learner.getResultAttributes().get("MetricMidMessage").contains("FAILED"));
        assertNotNull(probe(new UpdateMetricsRegistrationCacheProbe(params("table_name", "sa_metric_map"))).getError());
    }

    @Test
    public void zz_aStartThatFailsEarlyStopsCleanly() throws Exception {
        // Without config.json, the second pipeline's start fails early.
        File config = new File(fData, "config.json");
        File aside = new File(fData, "config.aside");
        assertTrue(config.renameTo(aside));
        PipelineManager pipeline = new PipelineManager();
        // Runnable::run executes each task on the calling thread, so no pool is involved.
        pipeline.init(() -> "failing-extension", Runnable::run, null, fSender);
        assertThrows(InvalidExtensionParameterException.class, () -> pipeline.start(fParameters));
        // The file is put back before the state assertion, so the data is whole even if that
        // assertion fails.
        assertTrue(aside.renameTo(config));
        // The failed start leaves the shared state STOPPED.
        assertEquals(ExtensionState.STOPPED, PipelineManager.getState());
    }

    /**
     * Wraps any probe exception in AssertionError, so the test fails with the cause attached; the
     * probe is returned for its results.
     */
    private static AProbe probe(AProbe probe) {
        try {
            probe.probe();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return probe;
    }

    private static AProbe debug(String name, String payload) {
        return probe(new MetricDebugProbe(params("name", name, "metricDebugPayload", payload)));
    }

    /**
     * Takes key, value, key, value and so on; an odd count throws when it looks for the last key's
     * value.
     */
    private static Map<String, String> params(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    // adds rows to a table of the instance stand-in
    private static void writeTable(String table, String rows) throws Exception {
        File file = new File(fData, "tables/" + table + ".json");
        // A missing table file counts as an empty array, so rows can also start a new table.
        JSONArray all = file.exists() ? new JSONArray(FileUtils.readFileToString(file, StandardCharsets.UTF_8)) : new JSONArray();
        new JSONArray(rows).forEach(all::put);
        FileUtils.write(file, all.toString(), StandardCharsets.UTF_8);
    }

    // points one minute apart: before now for a negative step, after now for a positive one
    private static String series(String node, String resource, String type, float[] values, int stepSeconds) {
        long now = System.currentTimeMillis();
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            // With 10 values and a step of -60, i=0 gets now minus 540 s and i=9 gets now. With a
            // step of 60, i=0 gets now plus 60 s and i=7 gets now plus 480 s.
            long ts = stepSeconds < 0 ? now + (long) (values.length - 1 - i) * stepSeconds * 1000 : now + (i + 1L) * stepSeconds * 1000;
            json.append(i > 0 ? "," : "").append(String.format("{\"metric_type\":\"%s\",\"node\":\"%s\",\"resource\":\"%s\",\"value\":%s,"
                    + "\"timestamp\":%d,\"source\":\"collectd\",\"monitored_object_type\":\"host\"}", type, node, resource, values[i], ts));
        }
        return json.append("]").toString();
    }

    private static void post(String json) throws Exception {
        assertEquals("200", status("POST", "/sa/metrics", json));
    }

    private static String status(String method, String path, String body) throws Exception {
        // getResponseCode sends the request and returns the code without reading the body, so it
        // also works for 4xx answers.
        return String.valueOf(connect(method, path, body).getResponseCode());
    }

    private static String http(String method, String path, String body) throws Exception {
        // getInputStream throws for 4xx and 5xx answers, so this is used only where success is
        // expected.
        return IOUtils.toString(connect(method, path, body).getInputStream(), StandardCharsets.UTF_8);
    }

    private static HttpURLConnection connect(String method, String path, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(API + path).openConnection();
        con.setRequestMethod(method);
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            // The output stream is opened only when there is a body; the request itself goes out
            // when the response is first read.
            con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return con;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms and fails with "timed out" after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }
}
