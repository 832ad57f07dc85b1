package org.apache.spark.sql.hive.thriftserver

import org.apache.spark.sql.hive.thriftserver.ui.{ExecutionInfo, SessionInfo}
import org.apache.spark.status.api.v1.{SessionData, SqlData}
import org.apache.spark.ui.UIUtils

/**
 * The listener's sessions and statements as the REST resources return them, with times formatted
 * as the Spark UI shows them.
 */
object ThriftServerUtil {

  private def formatTime(timestamp: Long): String =
    if (timestamp > 0) UIUtils.formatDate(timestamp) else ""

  def getSessions(sessionList: Seq[SessionInfo]): Seq[SessionData] = sessionList.map { s =>
    new SessionData(s.userName, s.ip, s.sessionId, formatTime(s.startTimestamp),
      formatTime(s.finishTimestamp), UIUtils.formatDurationVerbose(s.totalTime), s.totalExecution)
  }

  def getSqls(executionList: Seq[ExecutionInfo]): Seq[SqlData] = executionList.map { e =>
    new SqlData(e.userName, e.jobId, e.groupId, formatTime(e.startTimestamp),
      formatTime(e.finishTimestamp), UIUtils.formatDurationVerbose(e.totalTime(e.finishTimestamp)),
      e.statement, e.state.toString, e.detail)
  }
}
