/*
 * Re-exposes Spark's shutdown-hook and thread helpers as plain forwarding calls, and starts a JMX
 * connector so that the platform MBeans of this process are reachable over RMI.
 */
package org.apache.spark.util

import java.lang.management.ManagementFactory
import java.rmi.registry.LocateRegistry
import javax.management.remote.{JMXConnectorServer, JMXConnectorServerFactory, JMXServiceURL}

import org.apache.spark.SparkConf

object ExportSparkUtilsFunction {
  def addShutdownHook(hook: () => Unit): AnyRef = {
    ShutdownHookManager.addShutdownHook(hook)
  }

  def runInNewThread[T](
      threadName: String,
      isDaemon: Boolean = true)(body: => T): T = {
    ThreadUtils.runInNewThread(threadName, isDaemon)(body)
  }

  def newDaemonSingleThreadExecutor(threadName: String): java.util.concurrent.ExecutorService = {
    ThreadUtils.newDaemonSingleThreadExecutor(threadName)
  }

  /**
   * Starts a JMX (RMI) connector over the platform MBean server, on the port of spark.jmx.port.
   */
  def runJmxServer(processName: String, sparkConf: SparkConf): JMXConnectorServer = {
    // Falls back to 9999 when spark.jmx.port is unset.
    val port = sparkConf.getInt("spark.jmx.port", 9999)
    // The registry has to exist before start(), because the JNDI part of the URL binds the
    // connector into it on this same port.
    LocateRegistry.createRegistry(port)
    val url = new JMXServiceURL(s"service:jmx:rmi://localhost:$port/jndi/rmi://localhost:$port/jmxrmi")
    val connector = JMXConnectorServerFactory.newJMXConnectorServer(url, null,
      ManagementFactory.getPlatformMBeanServer)
    connector.start()
    connector
  }
}
