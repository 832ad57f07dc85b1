package org.apache.spark.sql.hive.thriftserver

import org.apache.hadoop.hive.common.ServerUtils
import org.apache.hive.service.cli.CLIService
import org.apache.hive.service.cli.thrift.ThriftCLIService
import org.apache.zookeeper.{WatchedEvent, Watcher}
import org.apache.zookeeper.Watcher.Event.EventType

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.ha.ZKOperation
import org.apache.spark.internal.Logging
import org.apache.spark.scheduler.{SparkListener, SparkListenerEvent}
import org.apache.spark.sql.{SparkSession, SQLContext}
import org.apache.spark.sql.hive.{HiveACLSessionStateBuilder, HiveUtils}
import org.apache.spark.sql.hive.thriftserver.server.SparkSQLProxyOperationManager
import org.apache.spark.sql.hive.thriftserver.ui.SparkListenerThriftServerOperationStart
import org.apache.spark.sql.internal.{SessionState, SharedState}
import org.apache.spark.util.ExportSparkUtilsFunction

import com.huawei.spark.monitor.MonitorService
import com.huawei.spark.monitor.jdbc.UserSqlInfoGetter

/**
 * The start: the JDBC server with its monitors and, when spark.deploy.zookeeper.url is set, HA.
 * `deregister <version> <host:port>` removes a server instance from ZooKeeper, and
 * `indexserver <host:port>` runs an index server under HA.
 */
object JDBCServer extends Logging {

  /** host:port of the Thrift server of this JVM. */
  @volatile var instanceURI: String = _

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf
    args match {
      case Array("deregister", version, uri) =>
        new ZKOperation(conf).deleteServerInstancesFromZooKeeper(version, uri)
      case Array("indexserver", uri) =>
        startIndexServer(conf, uri, System.exit(0))
        Thread.currentThread().join()
      case _ =>
        val server = start()
        if (conf.contains("spark.deploy.zookeeper.url")) {
          registerWithZooKeeper(new ZKOperation(conf), instanceURI, server.stop(), System.exit(0))
        }
    }
  }

  /** Starts Spark SQL, the Thrift server on it and the monitors. */
  def start(): HiveThriftServer2 = {
    SparkSQLEnv.init()
    val sc = SparkSQLEnv.sparkContext
    ExportSparkUtilsFunction.addShutdownHook { () =>
      SparkSQLEnv.stop()
      HiveThriftServer2.uiTab.foreach(_.detach())
    }
    val proxy = sc.getConf.getBoolean("spark.thriftserver.proxy.enabled", false)
    val sqlContext =
      if (proxy) aclSQLContext(SparkSQLEnv.sqlContext.sparkSession) else SparkSQLEnv.sqlContext

    // As HiveThriftServer2.startWithContext, but the proxy's operation manager is swapped in
    // before the server accepts connections.
    val executionHive = HiveUtils.newClientForExecution(sc.getConf,
      sqlContext.sessionState.newHadoopConf())
    ServerUtils.cleanUpScratchDir(executionHive.conf)
    val server = new HiveThriftServer2(sqlContext)
    server.init(executionHive.conf)
    if (proxy) {
      val sessionManager = ReflectionUtils.getSuperField[CLIService](server, "cliService")
        .getSessionManager
      val operationManager = new SparkSQLProxyOperationManager()
      ReflectionUtils.setSuperField(sessionManager, "operationManager", operationManager)
      ReflectionUtils.setAncestorField(sessionManager, 0, "sparkSqlOperationManager",
        operationManager)
    }
    server.start()
    ReflectionUtils.invoke(HiveThriftServer2.getClass, HiveThriftServer2, "createListenerAndUI",
      classOf[HiveThriftServer2] -> server, classOf[SparkContext] -> sc)
    val thrift = ReflectionUtils.getSuperField[ThriftCLIService](server, "thriftCLIService")
    instanceURI = s"${thrift.getServerIPAddress.getHostName}:${thrift.getPortNumber}"
    logInfo(s"JDBC server started at $instanceURI")

    sc.addSparkListener(new SparkListener {
      override def onOtherEvent(event: SparkListenerEvent): Unit = event match {
        case e: SparkListenerThriftServerOperationStart =>
          UserSqlInfoGetter.updateSqlInfo(e.userName, e.statement)
        case _ =>
      }
    })
    new MonitorService(sc.getConf, "JDBCServer").start()
    server
  }

  // Upstream picks a session's state builder by a fixed name, so the server gets a root session
  // whose new sessions are clones of its own state, built by the ACL builder.
  private def aclSQLContext(env: SparkSession): SQLContext = new SparkSession(env.sparkContext) {
    override lazy val sharedState: SharedState = env.sharedState
    override lazy val sessionState: SessionState =
      new HiveACLSessionStateBuilder(this, None).build()
    override def newSession(): SparkSession = cloneSession()
  }.sqlContext

  /** Registers an index server under HA; the leader starts IndexServer on uri. */
  def startIndexServer(conf: SparkConf, uri: String, stop: => Unit): ZKOperation = {
    val namespace = conf.get("spark.ha.namespace", "")
    val zk = new ZKOperation(conf, "", s"${namespace}_sparkInternal_HAMode/active_indexserver",
      conf.getInt("spark.ha.zookeeper.connection.timeout", 30000),
      conf.getInt("spark.ha.zookeeper.session.timeout", 60000),
      conf.getInt("spark.ha.zookeeper.retry.wait.time", 5000),
      conf.getInt("spark.ha.zookeeper.retry.times", 3),
      conf.getInt("spark.ha.zookeeper.znode.create.timeout", 60))
    registerWithZooKeeper(zk, uri, (), stop)
    zk
  }

  /**
   * Registers uri with ZooKeeper and runs the election. failHandle runs when the election fails,
   * stop when this instance's znode is deleted.
   */
  def registerWithZooKeeper(zk: ZKOperation, uri: String, failHandle: => Unit,
      stop: => Unit): Unit = {
    lazy val deRegisterWatcher: Watcher = new Watcher {
      override def process(event: WatchedEvent): Unit = {
        if (event.getType == EventType.NodeDeleted) {
          logInfo(s"The znode of $uri was deleted, stopping.")
          stop
        } else {
          ZKOperation.registerDeRegisterWatcher(zk, zk.getZnode, deRegisterWatcher)
        }
      }
    }
    if (zk.addServerInstanceToZooKeeper(uri, deRegisterWatcher)) {
      ExportSparkUtilsFunction.addShutdownHook { () =>
        zk.deleteLeader
        zk.closeZK
      }
      zk.setupActiveInstanceZNode(uri, failHandle)
      zk.registeredWithZooKeeper = true
    }
  }
}
