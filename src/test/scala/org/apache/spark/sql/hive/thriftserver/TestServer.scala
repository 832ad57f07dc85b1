package org.apache.spark.sql.hive.thriftserver

import java.net.ServerSocket
import java.sql.{Connection, DriverManager}

/** Starts the JDBC server of this test JVM through the start, on free ports. */
object TestServer {

  def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  def start(settings: (String, String)*): Unit = {
    // A metastore and warehouse of the tests' own, beside those of a server started by hand.
    (Seq("spark.master" -> "local[2]", "hive.server2.thrift.port" -> "0", "spark.ui.port" -> "0",
      "spark.jmx.port" -> freePort().toString, "spark.sql.warehouse.dir" -> "test-warehouse",
      "javax.jdo.option.ConnectionURL" -> "jdbc:derby:;databaseName=test-metastore;create=true") ++
      settings).foreach { case (k, v) =>
      System.setProperty(k, v)
    }
    JDBCServer.start()
  }

  def connect(user: String): Connection = DriverManager.getConnection(
    s"jdbc:hive2://localhost:${JDBCServer.instanceURI.split(":").last}/default", user, "")

  /** Runs each statement in its own JDBC statement; returns the first column of the last. */
  def run(connection: Connection, statements: String*): String = statements.map { sql =>
    val statement = connection.createStatement()
    try {
      val rs = if (statement.execute(sql)) statement.getResultSet else null
      if (rs != null && rs.next()) rs.getString(1) else ""
    } finally statement.close()
  }.last

  def eventually(condition: => Boolean): Unit = {
    val deadline = System.currentTimeMillis() + 30000
    while (!condition) {
      assert(System.currentTimeMillis() < deadline, "condition not met in 30 s")
      Thread.sleep(200)
    }
  }

  /** Waits until the listeners have taken every event posted so far. */
  def drainEvents(): Unit = SparkSQLEnv.sparkContext.listenerBus.waitUntilEmpty()
}
