/*
 * Runs the JDBC server once per class with proxy mode on and alice as the only admin. It checks
 * that the REFRESH ... IN ALL SESSIONS commands make rows inserted from one session visible in
 * another that had already read the table. It also checks their privilege and unknown-table
 * errors, and that MultiTenancyMonitor's polled totals match the listener's own counts.
 */
package org.apache.spark.sql.hive.thriftserver

import java.sql.SQLException

import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import org.apache.spark.sql.hive.thriftserver.TestServer._

import com.huawei.spark.monitor.jdbc.MultiTenancyMonitor

class ProxyModeTest {

  // A second session, in another current database, has read the table; rows added from a third
  // are seen there only after the command refreshes every session.
  private def staleReadIsRefreshedBy(table: String, command: String): Unit = {
    val sessions = Seq.fill(3)(connect("alice"))
    try {
      run(sessions(0), s"drop table if exists $table", s"create table $table(i int) using parquet",
        s"insert into $table values (1)", "create database if not exists other")
      run(sessions(1), "use other")
      // This first read makes the session keep the table's relation, so the next read misses the
      // insert from the third session and still counts 1.
      assertEquals("1", run(sessions(1), s"select count(*) from default.$table"))
      run(sessions(2), s"insert into $table values (2)")
      assertEquals("1", run(sessions(1), s"select count(*) from default.$table"))
      // The command answers with one row whose first column is "success".
      assertEquals("success", run(sessions(0), command))
      assertEquals("2", run(sessions(1), s"select count(*) from default.$table"))
    } finally sessions.foreach(_.close())
  }

  @Test def refreshTableInAllSessions(): Unit =
    staleReadIsRefreshedBy("p", "REFRESH TABLE p IN ALL SESSIONS")

  @Test def refreshAllTablesInAllSessions(): Unit =
    staleReadIsRefreshedBy("q", "refresh all tables in all sessions")

  @Test def refreshIsRefusedWithoutPrivilegeOrTable(): Unit = {
    val (alice, bob) = (connect("alice"), connect("bob"))
    try {
      run(alice, "create table if not exists r(i int) using parquet")
      for (command <- Seq("REFRESH ALL TABLES IN ALL SESSIONS", "REFRESH TABLE r IN ALL SESSIONS")) {
        // bob is not in spark.admin.acls, so both forms are refused.
        val refused = assertThrows(classOf[SQLException], () => run(bob, command))
        assertTrue(refused.getMessage.contains("Missing Privileges"))
      }
      val unknown = assertThrows(classOf[SQLException],
        () => run(alice, "REFRESH TABLE nosuch IN ALL SESSIONS"))
      assertTrue(unknown.getMessage.contains("nosuch"))
      // bob's connection still answers queries after the refusals.
      assertEquals("1", run(bob, "select 1"))
    } finally Seq(alice, bob).foreach(_.close())
  }

  @Test def multiTenancyMonitorSumsThePolledFigures(): Unit = {
    val bob = connect("bob")
    val monitor = new MultiTenancyMonitor
    try {
      run(bob, "select 1", "select 2")
      assertThrows(classOf[SQLException], () => run(bob, "select nosuch"))
      // The listener must hold these statements before the monitor polls, or its first figures
      // could miss them.
      drainEvents()
      monitor.start()
      eventually(monitor.getConnectedSessions == 1)
      // Both sides read the same listener: successes must match, and the total is successes plus
      // failures.
      assertEquals(HiveThriftServer2Reflect.ListenerSuccessfulHqlsNum, monitor.getSuccessfulHqlsNum)
      assertEquals(HiveThriftServer2Reflect.ListenerSuccessfulHqlsNum +
        HiveThriftServer2Reflect.ListenerFailedHqlsNum, monitor.getTotalHqlsNum)
      assertTrue(HiveThriftServer2Reflect.ListenerFailedHqlsNum > 0)
      // bob's session is the only open one, since every test closes its own sessions in finally.
      assertEquals("bob:1", monitor.getNowUserSessions)
    } finally {
      monitor.stop()
      bob.close()
    }
  }
}

object ProxyModeTest {

  @BeforeClass def startServer(): Unit =
    TestServer.start("spark.thriftserver.proxy.enabled" -> "true", "spark.admin.acls" -> "alice")
}
