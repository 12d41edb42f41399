package com.quavonia.metric.processor;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Timer;
import com.glide.collections.StringMap;
import com.glide.util.Guid;
import com.glide.util.StringUtil;
import com.quavonia.metric.PerfMetricRegistry;
import com.quavonia.metric.buffer.TsPoint;
import com.quavonia.metric.cache.BindingStatusData;
import com.quavonia.metric.cache.Metric2CI;
import com.quavonia.metric.cache.RouteMetricByCiCache;
import com.quavonia.metric.cache.model.Metric2CiCacheEntry;
import com.quavonia.metric.cache.model.MetricRegistrationCacheEntry;
import com.quavonia.metric.model.RawMetric;
import com.quavonia.metric.registration.HandleRegistrationProvider;
import com.quavonia.metric.registration.HandleTypesProvider;
import com.quavonia.metric.registration.IHandleRegistration;
import com.quavonia.metric.registration.IHandleTypes;
import com.quavonia.mid.probe.event.IEventSender;
import com.quavonia.mid.probe.event.SNEventSenderProvider;
import com.quavonia.mid.stats.MidStepRecorder;
import com.quavonia.mid.util.MetricEventLogging;
import com.snc.commons.eventmgmt.Event;
import com.snc.sw.kb.ClassificationEnum;
import com.snc.sw.kb.SeverityEnum;
import com.snc.sw.log.DiscoLog;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;

/**
 * Normalizes raw metrics: checks that the metric type is active, binds the metric to a CI
 * and writes the bound data to the buffer of that CI.
 *
 */
public class Normalizer {
    /**
     * A binding counts as finished once it started more than this many seconds ago, compared in
     * milliseconds as 30 * 1000 = 30000.
     */
    private static final long BINDING_FINISHED_SEC = 30L;

    private Metric2CI fMetric2Ci; // caches of metric to CI mapping
    private IHandleTypes fHandleTypes; // object to handle metric types
    private IHandleRegistration fHandleRegistration; // object to handle metric types registration
    private DiscoLog fLog;
    private MetricEventLogging fMetricEventLogging;

    // Metrics for number of metrics processed each processor
    private final Counter fInactiveMetrics = PerfMetricRegistry.get().counter(PerfMetricRegistry.name(this.getClass(), "inactive_metrics_received"));
    private final Counter fNotBindedMetrics = PerfMetricRegistry.get().counter(PerfMetricRegistry.name(this.getClass(), "notbinded_metric_received"));

    // metrics for time measurement of different operations
    private final Timer fBindTimer = PerfMetricRegistry.get().timer(PerfMetricRegistry.name(this.getClass(), "bind"));
    private final Timer fBufferTimer = PerfMetricRegistry.get().timer(PerfMetricRegistry.name(this.getClass(), "write_buffer"));

    private IEventSender fEventSender;

    /**
     * Reset to zero each time the performance line is written; atomic so increments from
     * concurrent callers are not lost.
     */
    private AtomicInteger numberOfProcessedMetrics = new AtomicInteger(0);
    private AtomicInteger numberOfPublishedMetrics = new AtomicInteger(0);
    /**
     * Reporting period is 10 seconds with debug logging on and 600 seconds otherwise.
     */
    private static final int MAX_PERF_ELAPSED_TIME_SEC = 10;
    private static final int MAX_PERF_ELAPSED_TIME_INFO_MODE_SEC = 600;
    
    /**
     * Also the lock object in writeLogs; it is only changed with setTime and never reassigned, so
     * every thread locks the same instance.
     */
    private Date fPerformanceDate = new java.util.Date();

    // message won't be displayed if bad state was reported in past 5 seconds
    private static final int PRINT_ERROR_INTERVAL_MSEC = 5000;
    /**
     * Time of the last "limit exceeded" error; starting at 0 lets the first one print at once.
     */
    private long lastErrorPrint = 0;

    private RouteMetricByCiCache fMetricByCiCache;

    /**
     * Elapsed time is truncated to whole seconds and must be strictly greater than the period, so
     * in debug mode 10.9 s gives 10 and still returns false; 11 s is needed.
     */
    private boolean timePass() {
        long elapsedTime = (new Date().getTime() - fPerformanceDate.getTime()) / 1000;
        int period = fLog.isDebugEnabled() ?  MAX_PERF_ELAPSED_TIME_SEC : MAX_PERF_ELAPSED_TIME_INFO_MODE_SEC;
        if (elapsedTime > period) {
            return true;
        }
        return false;
    }

    private void collectPublishedCounter() {
        numberOfPublishedMetrics.getAndAdd(1);
    }


    private void collectProcessedCounter() {
        numberOfProcessedMetrics.getAndAdd(1);
    }

    /**
     * Runs from the finally block, so every metric is counted as processed, including inactive,
     * unbound and failed ones.
     */
    private void collectAndWritePerformanceLogs() {
        this.collectProcessedCounter();
        if (this.timePass()) {
            this.writeLogs();
        }
    }

    /**
     * Checked once without the lock, then again inside it, so only one of several concurrent
     * callers writes the line and resets the counters; the rest see the new date and return.
     */
    private void writeLogs() {
        if (!this.timePass()) {
            return;
        }
        synchronized (fPerformanceDate) {
            if (!this.timePass()) {
                return;
            }
            // Only reached when elapsedTime exceeds the period, so it is at least 11 and the
            // divisions below never divide by zero.
            long elapsedTime = (new Date().getTime() - fPerformanceDate.getTime()) / 1000;
            fPerformanceDate.setTime(System.currentTimeMillis()); // reset
            int numberOfMetrics = numberOfProcessedMetrics.getAndSet(0);
            // Example: 5500 metrics over 11 seconds gives 500.000 per second after rounding to
            // three decimals.
            BigDecimal bd = new BigDecimal((double) numberOfMetrics / (double) elapsedTime);
            int numberOfMetricsPublished = numberOfPublishedMetrics.getAndSet(0);
            BigDecimal bdPublished = new BigDecimal((double) numberOfMetricsPublished/ (double) elapsedTime);
            fLog.info(() -> String.format("Metrics: performance: Total Process %s metrics in %s seconds (%s per seconds). Publish %s metrics in %s seconds (%s per seconds)",
                        numberOfMetrics, elapsedTime, bd.setScale(3, BigDecimal.ROUND_HALF_EVEN), numberOfMetricsPublished, elapsedTime, bdPublished.setScale(3, BigDecimal.ROUND_HALF_EVEN)));
        }
    }




    /**
     * create a normalizer for the caches
     *
     * @param metric2Ci           cache to map from metric specifier to ci
     * @param metricByCiCache
     * @param eventSender
     * @param handleTypes
     * @param handleRegistration
     */
    public Normalizer(Metric2CI metric2Ci, RouteMetricByCiCache metricByCiCache, IEventSender eventSender, IHandleTypes handleTypes, IHandleRegistration handleRegistration) {
        fMetric2Ci = metric2Ci;
        fMetricByCiCache = metricByCiCache;
        fEventSender = eventSender;
        fHandleTypes = handleTypes; // get metric types handler
        fHandleRegistration = handleRegistration; // get metric types handler
        fLog = DiscoLog.getLogger(this.getClass());
        fMetricEventLogging = MetricEventLogging.getInstance(); // singleton of metric logging
    }


    /**
     * Delegates with nulls and then replaces them with the provider instances; the three fields
     * are null only between these statements.
     */
    public Normalizer(Metric2CI metric2Ci, RouteMetricByCiCache metricByCiCache) {
        this(metric2Ci, metricByCiCache, null, null, null);
        fEventSender = SNEventSenderProvider.getEventSender();
        fHandleTypes = HandleTypesProvider.getMetrictTypeHandler();
        fHandleRegistration = HandleRegistrationProvider.getMetrictTypeHandler();
    }


    /**
     * Process a single metric
     *
     * @param metric
     */
    public void processMetric(RawMetric metric) {
        MidStepRecorder.get().setTopic("MID:Normalizer processMetric");
        // toString is built only when metric logging is on; an empty string makes toLogThisMetric
        // false.
        String metricString = fMetricEventLogging.isMetricLogging() ? metric.toString() : "";
        boolean toLogThisMetric = fMetricEventLogging.isMetricLogging() && StringUtils.isNotBlank(metricString) &&
                fMetricEventLogging.isMatchingFilter(metricString);

        logMessage(toLogThisMetric, () -> String.format("Metrics: Received message %s", metricString));

        try {
            // Steps run in order: active check, binding, buffer write. Any exception is logged and
            // the metric is dropped, and the finally block still counts it.
            boolean isMetricActive = this.isMetricActive(metric, toLogThisMetric);
            if (!isMetricActive) {
                fInactiveMetrics.inc();
                logMessage(toLogThisMetric, () -> String.format("Metrics: Ignoring not active metric %s", metricString));
                return;
            }
            // find ci bound to the specified metric

            boolean bound = false;
            // The bind timer also covers any binding event that isBoundToCi sends.
            try (Timer.Context context = fBindTimer.time()) {
                bound = this.isBoundToCi(metric, toLogThisMetric);
            }

            if (bound) {
                logMessage(toLogThisMetric, () -> String.format("Metrics: Bound message %s", metricString));
                MidStepRecorder.get().startStep("60. enqueuing metric" );
                // create the normalized point
                TsPoint normalizedMetric = new TsPoint(metric.getCI(), metric.getTimestamp(), metric.getMetricTypeId(), metric.getValue(), metric.getResourceId());
                // send metric to respective CI buffer
                try (Timer.Context bufferContext = fBufferTimer.time()) {
                    fMetricByCiCache.addData(normalizedMetric);
                }
                // Counted as published only after addData returned without an exception.
                this.collectPublishedCounter();
            } else {
                fNotBindedMetrics.inc();
                logMessage(toLogThisMetric, () -> String.format("Metrics: ignoring not bound metric %s", metricString));
            }
        } catch (Exception ex) {
            fLog.error("Normalization failed for metric. Identifier:{}, Exception:{}", new Object[]{metric.getIdentifier(), ex});
        } finally {
            this.collectAndWritePerformanceLogs();
        }
    }

    /**
     * Checks if metric is active or not
     * @param metric the metric
     * @param toLogThisMetric if it's metric needs to log (for debug purpose)
     * @return true if the type is active
     * @return false if the type is not active
     */
    protected boolean isMetricActive(RawMetric metric, boolean toLogThisMetric) {
        // ignore metric if its type is inactive
        MidStepRecorder.get().startStep("10. isTypeActive");
        // Three states: null means the type is unknown and falls through to the registration check
        // below.
        Boolean isTypeActive = fHandleTypes.isTypeActive(metric.getSource(), metric.getMetricType(), metric.getMonitoredObjectType());
        String metricInfoString = toLogThisMetric ? getMetricInfoString(metric) : "Unlogged Metric";
        if (isTypeActive != null && !isTypeActive) {
            logMessage(toLogThisMetric, () -> String.format("Metrics: type is not active (isTypeActive=%s) :%s", isTypeActive, metricInfoString));
            return false;
        } else if (isTypeActive != null && isTypeActive) {
            logMessage(toLogThisMetric, () -> String.format("Metrics: type is active (isTypeActive=%s) :%s", isTypeActive, metricInfoString));
            return true;
        }

        // type doesn't exists, search for registration mode
        MetricRegistrationCacheEntry metricRegistration = fHandleRegistration.getSourceRegistration(metric.getSource());
        // A source with no registration entry is accepted.
        if (metricRegistration == null) {
            // not in registration mode
            logMessage(toLogThisMetric, () -> String.format("Metrics: type is active (metricRegistration = null): %s", metricInfoString));
            return true;
        }
        if (metricRegistration.isActive()) {
            // registration is active
            logMessage(toLogThisMetric, () -> String.format("Metrics: type is active (metricRegistration is active): %s", metricInfoString));
            return true;
        }

        // An unknown type whose source registration is inactive is the only case rejected after
        // the type lookup.
        logMessage(toLogThisMetric, () -> String.format("Metric type does not exist and we are not in registration mode: %s", metricInfoString));
        return false;
    }

    /**
     * Finds the relevant CI for a metric
     *
     * @param msg the metric
     * @param toLogThisMetric if it's metric needs to log (for debug purpose)
     * @return true if CI was found and available to be used
     * @return false if CI was not found and not available to be used
     */
    protected boolean isBoundToCi(RawMetric msg, boolean toLogThisMetric) {
        //compute the identifier
        String identifier = msg.getIdentifier();
        Metric2CiCacheEntry metric2CiCacheEntry = fMetric2Ci.getCI(identifier);
        // Bound only with a CI sys id that is not the no-results marker, a metric type sys id, and
        // an active entry.
        MidStepRecorder.get().startStep("40. Rest of processing");
        // don't use metric data unless the ci is bound to it
        boolean processMetric = StringUtil.notNil(metric2CiCacheEntry.getCiSysId()) && !Metric2CI.noResults(metric2CiCacheEntry.getCiSysId()) && StringUtil.notNil(metric2CiCacheEntry.getMetricTypeSysId()) && metric2CiCacheEntry.isActive();
        // send event - to generate binding if not already existing
        handleEvent(metric2CiCacheEntry, msg, toLogThisMetric);
        // Event handling has already run for bound and unbound metrics alike, so an expired
        // mapping can be refreshed while its data still flows. The CI, type and resource ids are
        // copied onto the metric only when bound, and processMetric builds the point from them.
        if (processMetric) {
            msg.setCI(metric2CiCacheEntry.getCiSysId());
            msg.setMetricTypeId(metric2CiCacheEntry.getMetricTypeSysId());
            msg.setResourceId(metric2CiCacheEntry.getResourceId());
        }
        return processMetric;
    }

    protected void handleEvent(Metric2CiCacheEntry metric2CiCacheEntry, RawMetric msg, boolean toLogThisMetric) {
        //compute the identifier
        String identifier = msg.getIdentifier();
        // May be null, in which case no binding counts as started.
        BindingStatusData bindingStatusData = fMetric2Ci.getBindingStatusData(identifier);
        Date bindingStarted = null;
        if (bindingStatusData != null) {
            bindingStarted = bindingStatusData.getBindingStarted();
        }

        // the binding counts as finished once a mapping exists and 30 seconds have passed since it was started
        boolean bindingOnInstanceWasFinished = bindingStarted != null && !Metric2CI.noResults(metric2CiCacheEntry.getCiSysId()) && bindingFinished(bindingStarted);
        // The local bindingStarted keeps its value, so needSendEvent sends no event in this same
        // call.
        if (bindingOnInstanceWasFinished) {
            // reset so a new binding can be done
            fMetric2Ci.markAsBindingFinished(identifier);
        }

        // send event to possibly compute instance - if not already in process of binding it
        boolean toSendEvent = needSendEvent(toLogThisMetric, metric2CiCacheEntry, bindingStatusData, bindingStarted, bindingOnInstanceWasFinished);
        // The binding is marked as started even when the send fails, because generateEvent only
        // logs the failure.
        if (toSendEvent) {
            generateEvent(msg, identifier);
            // mark the start of the binding
            fMetric2Ci.markAsBindingStarted(identifier);
        }
    }

    /**
     * Checked in order: no result and not started sends unless at the mapping limit; started, not
     * finished and timed out sends again; expired and not started sends. Anything else sends
     * nothing.
     */
    protected boolean needSendEvent(boolean toLogThisMetric, Metric2CiCacheEntry metric2ciCachEntry, BindingStatusData bindingStatusData,
                                    Date bindingStarted, boolean bindingOnInstanceWasFinished) {

        boolean toSendEvent = false;
        if (Metric2CI.noResults(metric2ciCachEntry.getCiSysId()) && bindingStarted == null) {
            // no results, send event unless we know the instance is already doing binding
            toSendEvent = !tooManyMetrics();
            if (toSendEvent) {
                logMessage(toLogThisMetric, () -> String.format("Metrics: needSendEvent: true: no binding exists and the binding was not started: %s", metric2ciCachEntry));
            } else {
                logMessage(toLogThisMetric, () -> String.format("Metrics: needSendEvent: false: too many metrics: %s", metric2ciCachEntry));
            }
        } else if (bindingStarted != null && !bindingOnInstanceWasFinished && timeout(bindingStatusData)) {
            // binding was started but did not finish in time
            logMessage(toLogThisMetric, () -> String.format("Metrics: needSendEvent: true: binding was started and was not finished in time (timeout): %s", metric2ciCachEntry));
            // Short-circuiting means timeout, and its adjustBindingTimeOut call, runs only when a
            // binding was started and not finished.
            toSendEvent = true;
        } else if (expired(metric2ciCachEntry) && bindingStarted == null) {
            // map is expired, send new request unless an instance is already doing binding
            logMessage(toLogThisMetric, () -> String.format("Metrics: needSendEvent: true: mapping is expired and binding was not started: %s", metric2ciCachEntry));
            toSendEvent = true;
        } else {
            logMessage(toLogThisMetric, () -> String.format(
                    "Metrics: needSendEvent: false: binding exists, map is not expired, metrics within limit: %s",
                    metric2ciCachEntry));
        }
        return toSendEvent;
    }

    private boolean tooManyMetrics() {
        if (fMetric2Ci.isNumberOfMetricMapsAtLimit()) {
            // The error prints at most once every 5000 ms, but the method still returns true on
            // every call.
            if (System.currentTimeMillis() - lastErrorPrint > PRINT_ERROR_INTERVAL_MSEC) {
                fLog.error(() -> String.format("Metrics: Number of metric to ci mappings have exceeded limit, paused processing of metrics"));
                lastErrorPrint = System.currentTimeMillis();
            }
            // too many metrics being processed, do not accept any other
            return true;
        }
        return false;
    }

    /**
     * Returns true when the given binding is expired
     *
     * @param metric2ciCacheEntry mapping between CI and Metric
     * @return true if expired, false otherwise
     */
    private boolean expired(Metric2CiCacheEntry metric2ciCacheEntry) {
        // Only an expiry strictly before now counts; an expiry equal to now is not expired.
        return metric2ciCacheEntry.getExpiredMilliSec() < System.currentTimeMillis();
    }

    /**
     * Returns true when the given binding has timed out
     *
     * @param bindingStatusData when binding was started
     * @return true if timed out, false otherwise
     */
    private boolean timeout(BindingStatusData bindingStatusData) {
        // With no status data there is never a timeout.
        if (bindingStatusData == null) {
            return false;
        }
        boolean timeout = bindingStatusData.isTimeOut();
        if (timeout) {
            bindingStatusData.adjustBindingTimeOut();
        }
        return timeout;
    }

    /**
     * returns true when the given binding is finished
     *
     * @param bindingStarted when binding was started
     * @return true when the given binding is finished
     */
    private boolean bindingFinished(Date bindingStarted) {
        // Strictly more than 30000 ms; exactly 30 seconds is not finished.
        return bindingStarted != null && System.currentTimeMillis() - bindingStarted.getTime() > BINDING_FINISHED_SEC * 1000;
    }

    /**
     * Creates and sends the event
     *
     * @param msg
     * @param identifier
     */
    private void generateEvent(RawMetric msg, String identifier) {
        Event event = createEvent(msg, identifier);
        // send the event, log on failure
        if (!fEventSender.sendEvent(event)) {
            fLog.error(() -> String.format("Metrics: Failure sending the event to the Instance: %s", event));
        }
    }

    /**
     * @param msg        - metric that we are processing
     * @param identifier - metric identifier
     * @return Event to be sent
     */
    protected Event createEvent(RawMetric msg, String identifier) {
        Event event = new Event();
        event.setText(String.format("Event to map a metric: %s", identifier));
        event.setSource(msg.getSource());
        // The source instance is used as the EMS system when it is not nil; otherwise the source
        // is used.
        if (StringUtil.notNil(msg.getSourceInstance())) {
            event.setEmsSystem(msg.getSourceInstance());
        } else {
            event.setEmsSystem(msg.getSource());
        }
        event.setAdditionalParameters(new StringMap(msg.getCiIdentifier()));
        event.setField("metric_identifier", identifier); // add properties according to the metric
        event.setField("source_metric_type", msg.getMetricType());
        event.setField("monitored_object_type", msg.getMonitoredObjectType());
        event.setHostAddress(msg.getNode());
        event.setResource(msg.getResource());
        event.setSeverity(SeverityEnum.Info.getValue());
        event.setMetricName(msg.getMetricType());
        event.setCmdbCi(msg.getCI());

        // unique message key
        String guid = String.format("oi_%s", Guid.generateRand());
        // A random GUID gives each event its own message key, so repeated events for one
        // identifier never share a key.
        event.setField("message_key", guid);

        // set the event time to the metric timestamp (GMT)
        TimeZone tz = TimeZone.getTimeZone("GMT");
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        // Output is in GMT, for example timestamp 0 becomes "1970-01-01 00:00:00".
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(tz);
        Date d = new Date(msg.getTimestamp());
        String timeOfEvent = format.format(d);
        event.setTimeOfEvent(timeOfEvent);
        //set classification
        event.setClassification(ClassificationEnum.METRIC.getValue());

        return event;
    }

    private void logMessage(boolean logEnabled, Supplier<String> logMessage) {
        // The message supplier is never invoked unless logging was requested for this metric.
        if (logEnabled) {
            fLog.info(logMessage);
        }
    }

    private String getMetricInfoString(RawMetric metric) {
        return String.format("Raw Metric: %s", metric);
    }

}
