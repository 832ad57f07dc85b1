package org.apache.spark.sql.hive.thriftserver

import java.net.{HttpURLConnection, URL}
import java.sql.SQLException
import javax.management.ObjectName
import javax.management.remote.{JMXConnectorFactory, JMXServiceURL}

import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.util.Try

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import org.apache.spark.sql.hive.thriftserver.TestServer._

class JDBCServerTest {
  import JDBCServerTest._

  @Test def serverAnswersJdbcQueries(): Unit = {
    val c = connect("alice")
    try {
      assertEquals("2", run(c, "drop table if exists t", "create table t(i int)",
        "insert into t values (1),(2)", "select count(*) from t"))
      assertThrows(classOf[SQLException], () => run(c, "selec 1"))
      assertEquals("1", run(c, "select 1"))
    } finally c.close()
  }

  @Test def jmxReadsTheServersFigures(): Unit = {
    drainEvents()
    jmx("UserSqlInfo")
    val succeeded = jmx("SuccessfulHqlsNum").asInstanceOf[Long]
    val total = jmx("TotalHqlsNum").asInstanceOf[Long]
    val sessions = Seq("alice", "alice", "bob").map(connect)
    try {
      run(sessions(0), "select 1")
      run(sessions(1), "select 2", "select 2")
      run(sessions(2), "select 3")
      assertThrows(classOf[SQLException], () => run(sessions(2), "select nosuch"))
      drainEvents()
      assertEquals(3L, jmx("ConnectedSessions"))
      assertEquals("alice:2,bob:1", jmx("NowUserSessions"))
      assertEquals(500L, jmx("MaxAllowedSessions"))
      assertEquals(succeeded + 4, jmx("SuccessfulHqlsNum"))
      assertEquals(total + 5, jmx("TotalHqlsNum"))
      assertEquals(Set("alice#\u0002#select 1#\u0002#1", "alice#\u0002#select 2#\u0002#2",
        "bob#\u0002#select 3#\u0002#1", "bob#\u0002#select nosuch#\u0002#1"),
        jmx("UserSqlInfo").toString.split("#\u0001#").toSet)
      assertEquals("", jmx("UserSqlInfo"))
    } finally sessions.foreach(_.close())
  }

  @Test def summaryShowsTheSessionsAndStatements(): Unit = {
    val c = connect("bob")
    try {
      run(c, "select 'summary'")
      assertThrows(classOf[SQLException], () => run(c, "select * from summary_nosuch"))
      drainEvents()
      val summary = rest("sqlserver")
      assertEquals(1, summary.get("sessionNum").asInt)
      val session = find(summary.get("sessions"), "user", "bob")
      assertTrue(session.get("startTime").asText.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"))
      assertEquals("", session.get("finishTime").asText)
      val failed = find(summary.get("sqls"), "statement", "select * from summary_nosuch")
      assertEquals("bob", failed.get("user").asText)
      assertEquals("CLOSED", failed.get("state").asText)
      assertTrue(failed.get("detail").asText.contains("summary_nosuch"))
      assertFalse(failed.get("duration").asText.isEmpty)
    } finally c.close()
  }

  @Test def sqlListShowsTheStatements(): Unit = {
    val c = connect("bob")
    try {
      run(c, "select 'listed'")
      drainEvents()
      val listed = find(rest("SQL"), "statement", "select 'listed'")
      assertEquals("bob", listed.get("user").asText)
      assertEquals("CLOSED", listed.get("state").asText)
    } finally c.close()
  }

  @Test def cancelEndsTheRunningJob(): Unit = {
    val c = connect("alice")
    try {
      val result = Future(Try(run(c,
        "select reflect('java.lang.Thread', 'sleep', cast(60000 as bigint))")))
      eventually(rest("jobs?status=running").size == 1)
      drainEvents()
      assertEquals(1, rest("sqlserver").get("runningSqlNum").asInt)
      assertEquals(204, post("cancel/" + rest("jobs?status=running").get(0).get("jobId").asInt))
      assertTrue(Await.result(result, 30.seconds).failed.get.getMessage.contains("cancelled"))
      assertEquals(404, post("cancel/999999"))
    } finally c.close()
  }
}

object JDBCServerTest {

  @BeforeClass def startServer(): Unit = TestServer.start()

  private def jmx(attribute: String): AnyRef = {
    val connector = JMXConnectorFactory.connect(new JMXServiceURL(
      s"service:jmx:rmi:///jndi/rmi://localhost:${System.getProperty("spark.jmx.port")}/jmxrmi"))
    try {
      connector.getMBeanServerConnection
        .getAttribute(new ObjectName("com.huawei.spark.monitor:type=SparkStatus"), attribute)
    } finally connector.close()
  }

  private def url(path: String): URL = new URL(s"http://localhost:" +
    s"${SparkSQLEnv.sparkContext.ui.get.boundPort}/api/v1/applications/" +
    s"${SparkSQLEnv.sparkContext.applicationId}/$path")

  private def rest(path: String): JsonNode = new ObjectMapper().readTree(url(path))

  private def post(path: String): Int = {
    val connection = url(path).openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    try connection.getResponseCode finally connection.disconnect()
  }

  private def find(nodes: JsonNode, field: String, value: String): JsonNode = {
    val found = (0 until nodes.size).map(nodes.get).find(_.get(field).asText == value)
    assertTrue(s"no $field $value in $nodes", found.isDefined)
    found.get
  }
}
