package com.huawei.spark.monitor.jdbc

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import java.util.concurrent.ConcurrentHashMap

/**
 * UserSqlInfoGetter
 */
object UserSqlInfoGetter {

  private val MAX_SQL_INFO_MAP_SIZE = 10000
  val row_separator = "#\u0001#"
  val sqlInfoMap = new ConcurrentHashMap[String, UserSqlInfo]()
  val lock: ReentrantReadWriteLock = new ReentrantReadWriteLock

  // set once the map reaches its size limit; the next update clears the map
  val isClear: AtomicBoolean = new AtomicBoolean()

  private def withReadLock[A](f: => A): A = {
    val rl = lock.readLock
    rl.lock()
    try f finally {
      rl.unlock()
    }
  }

  private def withWriteLock[A](f: => A): A = {
    val wl = lock.writeLock
    wl.lock()
    try f finally {
      wl.unlock()
    }
  }

  /**
   * update sql info for user
   */
  def updateSqlInfo(userName: String, statement: String) = {
    val newKey = userName + ":" + statement
    if (isClear.get()) {
      withWriteLock {
        sqlInfoMap.clear()
      }
      isClear.set(false)
    }
    withReadLock {
      // compute runs atomically per key, so concurrent updates of one key are all counted
      sqlInfoMap.compute(newKey, (_, info) =>
        if (info == null) new UserSqlInfo(userName, statement, 1) else { info.addSqlNum(); info })
      if(sqlInfoMap.size() >= MAX_SQL_INFO_MAP_SIZE) {
        isClear.set(true)
      }
    }
  }

  /**
   * get sql info by string type, then clear the collected info
   */
  def getSqlInfoByString(): String = {
    val result = withWriteLock {
      val snapshot = sqlInfoMap.values.toArray.mkString(row_separator)
      sqlInfoMap.clear()
      snapshot
    }
    isClear.set(false)
    result
  }
}

/**
 * UserSqlInfo
 */
class UserSqlInfo(userName: String, statement: String, var sqlNum: Int) {

  val field_separator = "#\u0002#"

  // the counter starts over from 0 once it grows too large
  def addSqlNum() {
    if(sqlNum > 1073741823) {
      sqlNum = 0
    } else {
      sqlNum = sqlNum+1
    }
  }

  override def toString(): String = userName + field_separator + statement + field_separator + sqlNum
}
