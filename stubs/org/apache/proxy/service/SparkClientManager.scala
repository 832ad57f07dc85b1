/*
 * Stand-in for the JDBC proxy's client manager, which starts and commands other servers. Its one
 * service is the Thrift server of this JVM, whose figures are read directly rather than over RPC.
 */
package org.apache.proxy.service

import org.apache.spark.sql.hive.thriftserver.{HiveThriftServer2Reflect, JDBCServer}

object SparkClientManager {

  def getServices(): Seq[String] = Seq(JDBCServer.instanceURI)

  /** "sessions:succeeded:failed:url" for each service, joined by "#". */
  def getListenerInfoByRPC(): String = getServices().map { url =>
    s"${HiveThriftServer2Reflect.ListenerSessionNum()}:" +
      s"${HiveThriftServer2Reflect.ListenerSuccessfulHqlsNum}:" +
      s"${HiveThriftServer2Reflect.ListenerFailedHqlsNum}:$url"
  }.mkString("#")
}
