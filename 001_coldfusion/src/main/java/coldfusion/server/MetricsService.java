/*
 * Declares a Service for reading and updating server metrics by string key. The constants name the
 * keys used with getMetric and updateMetric: request, database, byte and cache counters, and
 * averages. They also cover queued, running and timed-out counts for each request type. Separate
 * calls return the performance-monitor values and a snapshot as Hashtables, and setter and getter
 * pairs control cfstat, whether metrics are collected, and how often.
 */
package coldfusion.server;

import java.util.Hashtable;

public interface MetricsService extends Service {

  static final String METRIC_INSTANCE_NAME  = "InstanceName";

  static final String METRIC_PAGE_HITS			= "PageHits";
  static final String METRIC_DB_HITS				= "DBHits";
  static final String METRIC_REQ_QUEUED	 	= "ReqQueued";
  static final String METRIC_REQ_RUNNING	  = "ReqRunning";
  /**
   * The stored key for timed-out requests is "errorCount", not a name in the pattern of the keys
   * around it, so always look it up through this constant.
   */
  static final String METRIC_REQ_TIMEDOUT		= "errorCount";
  static final String METRIC_BYTES_IN				= "BytesIn";
  static final String METRIC_BYTES_OUT			= "BytesOut";
  static final String METRIC_AVG_QUEUE_TIME	= "AvgQueueTime";
  static final String METRIC_AVG_REQ_TIME		= "AvgReqTime";
  static final String METRIC_AVG_DB_TIME		= "AvgDBTime";
  static final String METRIC_CACHE_POPS			= "CachePops";

   
  static final String METRIC_PERF_MONITOR = "PERF_MONITOR";
  static final String METRIC_SIMPLE_LOAD = "SIMPLE_LOAD";
  static final String METRIC_PREV_REQ_TIME = "PREV_REQ_TIME";
  static final String METRIC_WINDOWED_AVG_REQ_TIME = "AVG_REQ_TIME";
  
  /**
   * Each request type (template, Flash, CFC, web service) has its own three keys for queued,
   * running and timed-out counts.
   */
  static final String METRIC_TEMPLATE_REQ_QUEUED	    = "TemplateReqQueued";
  static final String METRIC_TEMPLATE_REQ_RUNNING	    = "TemplateReqRunning";
  static final String METRIC_TEMPLATE_REQ_TIMEDOUT	  = "TemplateReqTimedOut";
  static final String METRIC_FLASH_REQ_QUEUED	        = "FlashReqQueued";
  static final String METRIC_FLASH_REQ_RUNNING	      = "FlashReqRunning";
  static final String METRIC_FLASH_REQ_TIMEDOUT		  = "FlashReqTimedOut";
  static final String METRIC_CFC_REQ_QUEUED	          = "CfcReqQueued";
  static final String METRIC_CFC_REQ_RUNNING	        = "CfcReqRunning";
  static final String METRIC_CFC_REQ_TIMEDOUT		    = "CfcReqTimedOut";
  static final String METRIC_WEBSERVICE_REQ_QUEUED	  = "WsReqQueued";
  static final String METRIC_WEBSERVICE_REQ_RUNNING	  = "WsReqRunning";
  static final String METRIC_WEBSERVICE_REQ_TIMEDOUT  = "WsReqTimedOut";

  Object getMetric(String key);
  /**
   * Values are written as int but read back as Object, so callers must cast what getMetric
   * returns.
   */
  void updateMetric(String key, int value);

  Hashtable getPerfmonMetrics();

  Hashtable getSnapshot();
  
  void setCfstatEnabled (boolean value);
  boolean getCfstatEnabled();

  void setMetricsEnabled (boolean value);
  boolean getMetricsEnabled();

  void setMetricsFrequency(int value);
  int  getMetricsFrequency();

}
