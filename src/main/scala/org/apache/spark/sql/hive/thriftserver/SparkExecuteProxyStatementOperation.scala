package org.apache.spark.sql.hive.thriftserver

import java.util.{Map => JMap}

import org.apache.hive.service.cli.session.HiveSession

import org.apache.spark.sql.SQLContext

/**
 * The statement operation that SparkSQLProxyOperationManager returns.
 */
private[hive] class SparkExecuteProxyStatementOperation(
    sqlContext: SQLContext,
    parentSession: HiveSession,
    statement: String,
    confOverlay: JMap[String, String],
    runInBackground: Boolean,
    queryTimeout: Long)
  extends SparkExecuteStatementOperation(sqlContext, parentSession, statement, confOverlay,
    runInBackground, queryTimeout)
