/*
 * Field holders returned as JSON rows: one per client session and one per SQL statement, built
 * only inside the spark package, with times kept as strings.
 */
package org.apache.spark.status.api.v1

import scala.collection.mutable.ArrayBuffer

class SessionData private[spark](
  val user :String,
  val ip :String,
  val sessionId :String,
  val startTime :String,
  val finishTime :String,
  val duration :String,
  val totalExecute :Long
)

class SqlData private[spark](
  val user :String,
  val jobId :ArrayBuffer[String],
  val groupId :String,
  val startTime :String,
  val finishTime :String,
  val duration :String,
  val statement :String,
  val state :String,
  val detail :String
)
