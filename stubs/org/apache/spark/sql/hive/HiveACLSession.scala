/*
 * Stand-in for the ACL-enabled Spark SQL that the proxy runs in: a session state whose catalog and
 * resource loader are the ACL classes, with only the members that the proxy calls.
 */
package org.apache.spark.sql.hive

import org.apache.hadoop.conf.Configuration

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.analysis.{FunctionRegistry, TableFunctionRegistry}
import org.apache.spark.sql.catalyst.catalog.{ExternalCatalog, FunctionExpressionBuilder, FunctionResourceLoader, GlobalTempViewManager}
import org.apache.spark.sql.catalyst.parser.ParserInterface
import org.apache.spark.sql.hive.client.HiveClient
import org.apache.spark.sql.internal.SessionState

class HiveACLSessionCatalog(
    externalCatalogBuilder: () => ExternalCatalog,
    globalTempViewManagerBuilder: () => GlobalTempViewManager,
    metastoreCatalog: HiveMetastoreCatalog,
    functionRegistry: FunctionRegistry,
    tableFunctionRegistry: TableFunctionRegistry,
    hadoopConf: Configuration,
    parser: ParserInterface,
    functionResourceLoader: FunctionResourceLoader,
    functionExpressionBuilder: FunctionExpressionBuilder)
  extends HiveSessionCatalog(externalCatalogBuilder, globalTempViewManagerBuilder,
    metastoreCatalog, functionRegistry, tableFunctionRegistry, hadoopConf, parser,
    functionResourceLoader, functionExpressionBuilder) {

  /** Drops every cached table relation, so that each table is read anew. */
  def refreshAllTables(): Unit = invalidateAllCachedTables()
}

class HiveACLSessionResourceLoader(session: SparkSession, clientBuilder: () => HiveClient)
  extends HiveSessionResourceLoader(session, clientBuilder) {

  def getHiveClient: HiveClient = clientBuilder()
}

class HiveACLSessionStateBuilder(session: SparkSession, parentState: Option[SessionState])
  extends HiveSessionStateBuilder(session, parentState) {

  override protected lazy val resourceLoader: HiveACLSessionResourceLoader =
    new HiveACLSessionResourceLoader(session,
      () => session.sharedState.externalCatalog.unwrapped.asInstanceOf[HiveExternalCatalog].client)

  override protected lazy val catalog: HiveACLSessionCatalog = {
    val catalog = new HiveACLSessionCatalog(
      () => session.sharedState.externalCatalog,
      () => session.sharedState.globalTempViewManager,
      new HiveMetastoreCatalog(session),
      functionRegistry,
      tableFunctionRegistry,
      SessionState.newHadoopConf(session.sparkContext.hadoopConfiguration, conf),
      sqlParser,
      resourceLoader,
      HiveUDFExpressionBuilder)
    parentState.foreach(_.catalog.copyStateTo(catalog))
    catalog
  }

  // A new session's state is a clone of its parent's, made by this builder.
  override protected def newBuilder: NewBuilder = new HiveACLSessionStateBuilder(_, _)
}
