/*
 * String constants naming Config settings, plus three integer defaults placed next to the data
 * streamer keys. AnomalySettingsManager imports the class statically and passes these names to
 * Config's value readers, adding a series key where a value can differ per series. Each constant's
 * text is what Config is queried with, so changing a string changes which setting is read.
 */
package com.quavonia.metric.config;

public class ConfigSettingConstant {

    public static final String HEALTH_METRICS_COLLECTION_INTERVAL_MINS = "health_metrics_collection_interval_min";

    public static final String HEALTH_METRICS_REPORTING_ENABLED = "health_metrics_reporting_enabled";

    public static final String CI_SCORE_EVICTION_SIZE = "buffer_ci_score_eviction_size";

    public static final String METRIC_ANOMALY_EVICTION_SIZE = "buffer_anomaly_eviction_size";

    public static final String METRIC_VALUE_EVICTION_SIZE = "buffer_metric_eviction_size";

    public static final String BATCHER_SCHEDULE_TIME_MILLIS = "batcher_schedule_time_millis";

    public static final String BATCH_COUNT = "batch_count";

    public static final String MODEL_LEARNER_FREQUENCY_HOURS = "model_learner_frequency_hours";

    /**
     * This key and the seven below it are read as doubles per series key to fill
     * AnomalyScoreSettings through anomalySettingsBuilder.
     */
    public static final String OBSERVATION_TIME_MIN = "observation_time_min";

    public static final String EXCESS_Z_SCORE = "excess_z_score";

    public static final String SIGMOID_OFFSET = "sigmoid_offset";

    public static final String SIGMOID_WEIGHT = "sigmoid_weight";

    public static final String ANOMALY_MEMORY_TIME_MIN = "anomaly_memory_time_min";

    public static final String NORMAL_MEMORY_TIME_MIN = "normal_memory_time_min";

    public static final String NORMAL_PROBABILITY_WEIGHT = "normal_probability_weight";

    public static final String NORMAL_PROBABILITY_EWMA_TIMESCALE_MIN = "normal_probability_ewma_timescale_min";

    public static final String ANOMALY_DETECTION_ENABLED = "anomaly_detection_enabled";

    /**
     * Read as a boolean with no series key on each configUpdated call.
     */
    public static final String DEPRIORITIZE_EARLY_BATCHING_OF_ANOMALOUS_CI = "deprioritize_early_batching_of_anomalous_ci";

    /**
     * The trigger and calm thresholds are read as doubles per series key for
     * ChangeDetectorSettings.
     */
    public static final String LOCAL_LEVEL_TRIGGER_THRESHOLD = "local_level_trigger_threshold";

    public static final String LOCAL_LEVEL_CALM_THRESHOLD = "local_level_calm_threshold";

    /**
     * Read with valueAsInteger per series key, so it is set on the change detector builder after
     * the double-valued thresholds.
     */
    public static final String LOCAL_LEVEL_CALM_COUNT = "local_level_calm_count";

    public static final String LOCAL_LEVEL_CHANGE_THRESHOLD = "local_level_change_threshold";

    public static final String CORRUPT_DATA_COUNT_THRESHOLD = "corrupt_data_count_threshold";

    public static final String MULTINOMIAL_COUNT_THRESHOLD = "multinomial_count_threshold";

    public static final String WEEKLY_MODEL_MIN_WEEKS = "weekly_model_min_weeks";

    public static final String WEEKLY_MODEL_MIN_DAYS = "weekly_model_min_days";

    public static final String DAILY_MODEL_MIN_DAYS = "daily_model_min_days";

    public static final String SPARSE_GAP_FRACTION_THRESHOLD = "sparse_gap_fraction_threshold";

    public static final String SEASONAL_SMOOTHING_RESIDUAL_VAR_RATIO_THRESHOLD = "seasonal_smoothing_residual_var_ratio_threshold";

    public static final String TINY_VARIABILITY_THRESHOLD = "tiny_variability_threshold";

    public static final String LOW_VARIABILITY_THRESHOLD = "low_variability_threshold";

    public static final String MID_FREQ_POWER_THRESHOLD = "mid_freq_power_threshold";

    public static final String LOW_FREQ_POWER_THRESHOLD = "low_freq_power_threshold";

    public static final String LINEAR_ACCUMULATOR_THRESHOLD = "linear_accumulator_threshold";

    public static final String NON_ZERO_DIFF_THRESHOLD = "non_zero_diff_threshold";

    public static final String WEEKLY_PEAK_HI_LIMIT = "weekly_peak_hi_limit";

    public static final String WEEKLY_PEAK_LO_LIMIT = "weekly_peak_lo_limit";

    public static final String MAX_POOL_CONNECTIONS_SIZE = "max_pool_connections_size";

    public static final String CONNECTION_LOGIN_TIMEOUT = "connection_login_timeout_secs";

    public static final String MAX_RECORDS_PER_REST_REQUEST = "max_records_per_rest_request";

    public static final String ROBUST_CENTRAL_PERCENTAGE = "robust_central_percentage";

    public static final String IGNITE_CACHE_BACKUP_COPIES = "ignite_cache_backup_copies";

    public static final String IGNITE_DATA_STREAMER_THREAD_COUNT = "ignite_data_streamer_thread_count";

    /**
     * A plain integer named after the key above it; Config is not consulted for it.
     */
    public static final int IGNITE_DATA_STREAMER_THREAD_COUNT_DEFAULT = 8;

    public static final String IGNITE_DATA_STREAMER_FLUSH_FREQUENCY = "ignite_data_streamer_flush_frequency";

    public static final int IGNITE_DATA_STREAMER_FLUSH_FREQUENCY_DEFAULT = 1000;

    public static final String IGNITE_DATA_STREAMER_BUFFER_SIZE = "ignite_data_streamer_buffer_size";

    /**
     * 1024 * 100 evaluates to 102,400.
     */
    public static final int IGNITE_DATA_STREAMER_BUFFER_SIZE_DEFAULT = 1024 * 100;

    public static final String NORMALIZED_METRIC_MAX_QUEUE_SIZE = "normalized_metric_max_queue_size";

    public static final String NORMALIZED_METRIC_QUEUE_CONSUMER_COUNT = "normalized_metric_queue_consumer_count";

    public static final String IGNITE_CACHE_WRITE_SYNC = "ignite_cache_write_sync";
    
    public static final String COLLECT_IGNITE_CACHE_STATISTICS = "collect_ignite_cache_statistics";
    
    /**
     * Read on each async put; that value minus one is the in-flight count above which callers
     * wait, so a value of 1 allows one pending put at a time.
     */
    public static final String ANOMALY_CACHE_UPDATER_THREAD_COUNT = "anomaly_cache_updater_thread_count";
    
    /**
     * Read with a default of true; false routes calculator and detector writes through the async
     * path.
     */
    public static final String UPDATE_ANOMALY_DETECTOR_CACHE_SYNC = "update_anomaly_detector_cache_sync";
    
    public static final String IGNITE_CACHE_ON_HEAP_ENABLED = "ignite_cache_on_heap_enabled";
    
    public static final String IN_MEMORY = "inMemory";

    public static final String ANOMALY_SCORE_CACHE_TYPE = "anomaly_score_cache_type";

    public static final String CHANGE_DETECTOR_CACHE_TYPE = "change_detector_cache_type";
    
    /**
     * Read as a string per series key; a nil value makes the manager fall back to the source
     * metric type's level.
     */
    public static final String ANOMALY_DETECTION_ACTION_LEVEL = "anomaly_detection_action_level";
    
}
