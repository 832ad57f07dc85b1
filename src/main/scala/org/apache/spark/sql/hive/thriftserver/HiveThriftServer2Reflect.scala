package org.apache.spark.sql.hive.thriftserver

import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2.ExecutionState
import org.apache.spark.sql.hive.thriftserver.ui.{ExecutionInfo, HiveThriftServer2AppStatusStore, SessionInfo}

/**
 * The Thrift server's figures, read from its listener's store in the SparkContext's status store.
 */
object HiveThriftServer2Reflect {

  private def store = new HiveThriftServer2AppStatusStore(SparkSQLEnv.sparkContext.statusStore.store)

  // For each ended statement, whether it ended in an error.
  private def endedWithError: Seq[Boolean] = getExecutionList().filter(_.finishTimestamp > 0)
    .map(e => e.state == ExecutionState.FAILED || Option(e.detail).exists(_.nonEmpty))

  def ListenerSessionNum(): Int = store.getOnlineSessionNum

  def ListenerRunningSqlNum: Int = store.getTotalRunning

  def ListenerSuccessfulHqlsNum: Long = endedWithError.count(!_)

  def ListenerFailedHqlsNum: Long = endedWithError.count(identity)

  /** The users with open sessions and how many each has, e.g. "alice:2,bob:1". */
  def ListenerUserSessions: String = getSessionList().filter(_.finishTimestamp == 0)
    .groupBy(_.userName).toSeq.sortBy(_._1).map { case (user, s) => s"$user:${s.size}" }
    .mkString(",")

  def getSessionList(): Seq[SessionInfo] = store.getSessionList

  def getExecutionList(): Seq[ExecutionInfo] = store.getExecutionList
}
