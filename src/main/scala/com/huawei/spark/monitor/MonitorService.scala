/*
 * Starts this process's monitoring under the instance lock: it picks a JDBC monitor by the thrift
 * server proxy flag, starts it, then starts a JMX server, then passes this service to
 * SparkStatus.init. A shutdown hook registered when the object is built stops whichever of the two
 * was created.
 */
package com.huawei.spark.monitor

import org.apache.spark.SparkConf
import org.apache.spark.internal.Logging
import org.apache.spark.util.ExportSparkUtilsFunction

import com.huawei.spark.monitor.jdbc._

class MonitorService(val sparkConf: SparkConf, process: String) extends Logging {

    private var jmxServer: JMXServer = _
    var jdbcMonitor : JdbcMonitor = _

    def start() {
        // Calls to start run one at a time. Any exception is logged and rethrown, and anything
        // already started stays in its field for the shutdown hook to stop.
        synchronized {
            try {
                // start jdbc monitor
                if (sparkConf.getBoolean("spark.thriftserver.proxy.enabled", false)) {
                    jdbcMonitor = new MultiTenancyMonitor
                } else {
                    jdbcMonitor = new MultiInstanceMonitor
                }
               jdbcMonitor.start()

                // start jmx server
                jmxServer = new JMXServer(sparkConf, process)
                jmxServer.start()

                SparkStatus.init(this)
            } catch {
                case ex: Exception =>
                    logError("Start JMXServer failed")
                    throw ex
            }
        }
    }

    // This runs at construction, before start. The null checks cover a start that never ran or
    // that failed before that component was assigned.
    ExportSparkUtilsFunction.addShutdownHook { () =>
        log.info("shutdown jdbcMonitor")
        if (jdbcMonitor != null) {
            jdbcMonitor.stop()
        }

        log.info("shutdown jmxServer")
        if (jmxServer != null) {
            jmxServer.stop()
        }
    }
}
