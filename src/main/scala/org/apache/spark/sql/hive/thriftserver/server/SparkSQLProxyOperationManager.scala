/*
 * Intercepts statements run through the Thrift server and turns two admin refresh commands into
 * catalog refreshes across every open session. The class reaches two levels up the class chain by
 * reflection to share one operation map. It passes each statement and the map of open session
 * contexts to specialRefresh before it builds the proxy operation. specialRefresh matches the
 * lowercased statement against two patterns and checks the ACL privilege. On a match it refreshes
 * each session's catalog and returns a fixed success query; any other statement passes through
 * unchanged.
 */
package org.apache.spark.sql.hive.thriftserver.server

import java.util
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

import org.apache.hadoop.security.UserGroupInformation
import org.apache.hive.service.cli.{OperationHandle, SessionHandle}
import org.apache.hive.service.cli.operation.Operation
import org.apache.hive.service.cli.session.HiveSession

import org.apache.spark.internal.Logging
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.hive.{HiveACLSessionCatalog, HiveACLSessionResourceLoader}
import org.apache.spark.sql.hive.acl._
import org.apache.spark.sql.hive.thriftserver.{ReflectionUtils, SparkExecuteProxyStatementOperation, SparkExecuteStatementOperation}

private[thriftserver] class SparkSQLProxyOperationManager()
  extends SparkSQLOperationManager() {
  // Operation map of the ancestor two levels up, shared back into the direct superclass below
  val ancestorHandleToOperation: util.Map[OperationHandle, Operation] =
    ReflectionUtils.getAncestorField[util.Map[OperationHandle, Operation]](
      this, 2, "handleToOperation")
  /**
   * A matching refresh command does its work here, before the operation exists, and a missing
   * privilege throws here. The operation itself only runs the returned text.
   */
  override def getExecuteStatementOperation(
                                             parentSession: HiveSession,
                                             statement: String,
                                             confOverlay: util.Map[String, String],
                                             sqlContext: SQLContext,
                                             runInBackground: Boolean,
                                             queryTimeout: Long): SparkExecuteStatementOperation = {
    val newStatement = SparkSQLProxyOperationManager.
      specialRefresh(statement, sqlContext.sparkSession, sessionToContexts)
    new SparkExecuteProxyStatementOperation(sqlContext, parentSession,
      newStatement, confOverlay, runInBackground, queryTimeout)
  }
  // Must run after ancestorHandleToOperation is initialized above, so the direct superclass and
  // the ancestor two levels up share one operation map.
  ReflectionUtils.setSuperField(this, "handleToOperation", ancestorHandleToOperation)
}

object SparkSQLProxyOperationManager extends Logging {
  private def allTablesRefresh(command: String) = {
    // The match ignores case because the command is lowercased, and it allows any whitespace.
    // matches() must cover the whole string, so "refresh all tables in all sessions;" fails on the
    // semicolon and runs unchanged.
    Pattern.compile("\\s*(refresh\\s+all\\s+tables\\s+in\\s+all\\s+sessions)\\s*",
      Pattern.DOTALL).matcher(command.toLowerCase)
  }
  private def singleTableRefresh(command: String) = {
    // The name is one or two word-character parts, so "refresh table db.t in all sessions" matches
    // but a backquoted name does not.
    Pattern.compile("\\s*(refresh\\s+table)\\s+((\\w+\\.)?\\w+)\\s+(in\\s+all\\s+sessions)\\s*",
      Pattern.DOTALL).matcher(command.toLowerCase)
  }

  def specialRefresh(statement: String, currSession: org.apache.spark.sql.SparkSession,
                     sessionToContexts: ConcurrentHashMap[SessionHandle, SQLContext]): String = {
    val aclInterface = new HiveACLInterface(currSession.sessionState
      .resourceLoader.asInstanceOf[HiveACLSessionResourceLoader].getHiveClient,
      currSession.sparkContext.getConf)
    if (allTablesRefresh(statement).matches()) {
      // Global ADMIN is checked before any session is touched, so a denied call refreshes nothing.
      if (!aclInterface.checkPrivilege(Set(new PrivObject(ObjectType.GLOBAL, null,
        null, null, Set(PrivType.ADMIN_PRIV))))) {
        throw new org.apache.spark.sql.AnalysisException(
          "Missing Privileges: Missing ADMIN Privilege")
      }
      // The map's enumeration is weakly consistent, so a session opened or closed during the loop
      // may or may not be refreshed.
      val elements = sessionToContexts.elements()

      while (elements.hasMoreElements) {
        elements.nextElement.sessionState.catalog.
          asInstanceOf[HiveACLSessionCatalog].refreshAllTables()
      }
      logInfo(s"Running query 'REFRESH ALL TABLES IN ALL SESSIONS'" +
        s" by user ${UserGroupInformation.getCurrentUser.getShortUserName}")
      "SELECT 'success' AS Result"
    } else if (singleTableRefresh(statement).matches()) {
      // A matched statement such as "refresh table db.t in all sessions" splits into six tokens,
      // and index 2 is the name.
      val statementArr = statement.trim.split("\\s+")
      if (statementArr.length == 6) {
        val tableIdent = currSession.sessionState.
          sqlParser.parseTableIdentifier(statementArr(2))
        // The result is discarded. The lookup only makes an unresolvable name fail in the caller's
        // session before any privilege check or refresh.
        currSession.sessionState.catalog.lookupRelation(tableIdent)
        // An unqualified name resolves against the caller's current database, in every session.
        val dbName = tableIdent.database.getOrElse(currSession.sessionState.catalog.getCurrentDatabase)

        if (!aclInterface.checkPrivilege(Set(new PrivObject(ObjectType.TABLE, dbName,
          tableIdent.table, null, Set(PrivType.SELECT_NOGRANT))))) {
          throw new org.apache.spark.sql.AnalysisException(
            s"Missing Privileges: Missing SELECT Privilege of ${tableIdent.table}")
        }

        val elems = sessionToContexts.elements()

        while (elems.hasMoreElements) {
          // Qualifying with dbName makes every session refresh the same table instead of resolving
          // the name against its own current database.
          elems.nextElement.sessionState.catalog.refreshTable(tableIdent.copy(database = Some(dbName)))
        }
        logInfo(s"Running query 'REFRESH TABLE $tableIdent IN ALL SESSIONS'" +
          s" by user ${UserGroupInformation.getCurrentUser.getShortUserName}")

        "SELECT 'success' AS Result"
      } else {
        // When the split doesn't give six tokens, the statement is executed as written.
        statement
      }
    } else {
      statement
    }
  }
}
