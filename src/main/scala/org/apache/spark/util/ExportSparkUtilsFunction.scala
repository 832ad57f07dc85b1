package org.apache.spark.util

import org.apache.spark.SparkConf

/**
 * Public forwarders to Spark-internal utilities, so callers outside the org.apache.spark package
 * can use them.
 */
object ExportSparkUtilsFunction {
  def addShutdownHook(hook: () => Unit): AnyRef = {
    ShutdownHookManager.addShutdownHook(hook)
  }

  /**
   * isDaemon defaults to true.
   */
  def runInNewThread[T](
      threadName: String,
      isDaemon: Boolean = true)(body: => T): T = {
    ThreadUtils.runInNewThread(threadName, isDaemon)(body)
  }

  def newDaemonSingleThreadExecutor(threadName: String): java.util.concurrent.ExecutorService = {
    ThreadUtils.newDaemonSingleThreadExecutor(threadName)
  }

  def runJmxServer(processName: String, sparkConf: SparkConf): Unit = {
    Utils.runJmxServer(processName, sparkConf)
  }
}
