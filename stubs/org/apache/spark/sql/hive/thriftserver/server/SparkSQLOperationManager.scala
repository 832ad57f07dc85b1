/*
 * Stand-in for the operation manager of the server these add-ons run in. It has the name of Spark's
 * own class and comes before it on the classpath. Unlike Spark 3.5.1, it creates the statement
 * operation through the factory getExecuteStatementOperation, which SparkSQLProxyOperationManager
 * overrides.
 */
package org.apache.spark.sql.hive.thriftserver.server

import java.util.{Map => JMap}
import java.util.concurrent.ConcurrentHashMap

import org.apache.hive.service.cli.{OperationHandle, SessionHandle}
import org.apache.hive.service.cli.operation.{ExecuteStatementOperation, Operation, OperationManager}
import org.apache.hive.service.cli.session.HiveSession

import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.hive.HiveUtils
import org.apache.spark.sql.hive.thriftserver.{ReflectionUtils, SparkExecuteStatementOperation}

private[thriftserver] class SparkSQLOperationManager() extends OperationManager {

  val handleToOperation = ReflectionUtils
    .getSuperField[JMap[OperationHandle, Operation]](this, "handleToOperation")

  val sessionToContexts = new ConcurrentHashMap[SessionHandle, SQLContext]()

  override def newExecuteStatementOperation(
      parentSession: HiveSession,
      statement: String,
      confOverlay: JMap[String, String],
      async: Boolean,
      queryTimeout: Long): ExecuteStatementOperation = synchronized {
    val sqlContext = sessionToContexts.get(parentSession.getSessionHandle)
    val runInBackground = async && sqlContext.conf.getConf(HiveUtils.HIVE_THRIFT_SERVER_ASYNC)
    val operation = getExecuteStatementOperation(parentSession, statement, confOverlay,
      sqlContext, runInBackground, queryTimeout)
    handleToOperation.put(operation.getHandle, operation)
    operation
  }

  def getExecuteStatementOperation(
      parentSession: HiveSession,
      statement: String,
      confOverlay: JMap[String, String],
      sqlContext: SQLContext,
      runInBackground: Boolean,
      queryTimeout: Long): SparkExecuteStatementOperation = {
    new SparkExecuteStatementOperation(sqlContext, parentSession, statement, confOverlay,
      runInBackground, queryTimeout)
  }
}
