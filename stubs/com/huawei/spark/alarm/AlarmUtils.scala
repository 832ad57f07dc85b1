/*
 * Stand-in for the cluster manager's alarm channel: the ZooKeeper connection events are logged.
 */
package com.huawei.spark.alarm

import org.apache.spark.internal.Logging

object AlarmUtils extends Logging {

  def sendZKConSuccEvent(): Unit = logInfo("Alarm: connected to ZooKeeper")

  def sendZKConFailedEvent(): Unit = logError("Alarm: connection to ZooKeeper failed")
}
