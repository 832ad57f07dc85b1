/*
 * Starts a JMX connector server for the named process through
 * ExportSparkUtilsFunction.runJmxServer, which reads the port from the given configuration, and
 * later stops it.
 */
package com.huawei.spark.monitor

import javax.management.remote.JMXConnectorServer

import org.apache.spark.SparkConf
import org.apache.spark.internal.Logging
import org.apache.spark.util.ExportSparkUtilsFunction

/**
 * The JMX (RMI) connector of this process, on the port that spark.jmx.port names.
 */
class JMXServer(sparkConf: SparkConf, process: String) extends Logging {

    private var connector: JMXConnectorServer = _

    def start(): Unit = {
        connector = ExportSparkUtilsFunction.runJmxServer(process, sparkConf)
        logInfo(s"JMX server of $process started at ${connector.getAddress}")
    }

    def stop(): Unit = {
        // Before start the field is still null, so calling stop first does nothing.
        if (connector != null) {
            connector.stop()
        }
    }
}
