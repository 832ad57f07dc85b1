package com.huawei.spark.monitor.jdbc

import org.junit.Assert._
import org.junit.Test

class UserSqlInfoGetterTest {

  private def rows(): Set[String] =
    UserSqlInfoGetter.getSqlInfoByString().split(UserSqlInfoGetter.row_separator).toSet - ""

  @Test def countsEachUsersStatementsAndClearsOnRead(): Unit = {
    UserSqlInfoGetter.updateSqlInfo("alice", "select 1")
    UserSqlInfoGetter.updateSqlInfo("alice", "select 1")
    UserSqlInfoGetter.updateSqlInfo("bob", "select 1")
    assertEquals(Set("alice#\u0002#select 1#\u0002#2", "bob#\u0002#select 1#\u0002#1"), rows())
    assertEquals(Set.empty, rows())
  }

  @Test def clearsOnTheUpdateAfterTenThousandEntries(): Unit = {
    (1 to 10000).foreach(i => UserSqlInfoGetter.updateSqlInfo("alice", s"select $i"))
    UserSqlInfoGetter.updateSqlInfo("bob", "select 1")
    assertEquals(Set("bob#\u0002#select 1#\u0002#1"), rows())
  }
}
