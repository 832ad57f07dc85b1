package com.huawei.spark.monitor.jdbc

/**
 * JdbcMonitor
 */
trait JdbcMonitor {

  /**
   * get max allowed sessions for a server
   */
  def getMaxAllowedSessions(maxSessionPerThriftServer: Int): Long

  /**
   * get connected sessions for a server
   */
  def getConnectedSessions: Long

  /**
   * get now user sessions for a server
   */
  def getNowUserSessions: String

  /**
   * get total hqls num
   */
  def getTotalHqlsNum: Long

  /**
   * get successful hqls num
   */
  def getSuccessfulHqlsNum: Long

  /**
   * get user sql  info
   */
  def getUserSqlInfo : String

  /**
   * start
   */
  def start()

  /**
   * stop
   */
  def stop()

}
