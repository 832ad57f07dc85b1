/*
 * Exposes the JDBC server's session and statement figures to JMX clients as a standard MBean.
 * SparkStatus implements SparkStatusMBean by passing each getter through to the jdbcMonitor of the
 * MonitorService it is given, so every read is live. SparkStatus.init registers one instance on
 * the platform MBean server under a fixed ObjectName. Clients then read attributes named after the
 * getters without their "get", such as ConnectedSessions.
 */
package com.huawei.spark.monitor

import java.lang.management.ManagementFactory
import javax.management.ObjectName

import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.conf.HiveConf.ConfVars

import org.apache.spark.sql.SparkSession

/**
 * The attributes that a JMX client reads, each live from MonitorService.jdbcMonitor.
 */
trait SparkStatusMBean {
    def getMaxAllowedSessions: Long
    def getConnectedSessions: Long
    def getNowUserSessions: String
    def getTotalHqlsNum: Long
    def getSuccessfulHqlsNum: Long
    def getUserSqlInfo: String
}

class SparkStatus(service: MonitorService) extends SparkStatusMBean {

    // The per-server session cap is the Thrift server's own worker thread limit.
    private val maxSessionPerThriftServer =
        // Read once when the object is built, so a SparkSession must already be active when init
        // runs, or SparkSession.active throws; later changes to the setting are not seen.
        new HiveConf(SparkSession.active.sparkContext.hadoopConfiguration, classOf[HiveConf])
          .getIntVar(ConfVars.HIVE_SERVER2_THRIFT_MAX_WORKER_THREADS)

    override def getMaxAllowedSessions: Long =
        service.jdbcMonitor.getMaxAllowedSessions(maxSessionPerThriftServer)

    override def getConnectedSessions: Long = service.jdbcMonitor.getConnectedSessions

    override def getNowUserSessions: String = service.jdbcMonitor.getNowUserSessions

    override def getTotalHqlsNum: Long = service.jdbcMonitor.getTotalHqlsNum

    override def getSuccessfulHqlsNum: Long = service.jdbcMonitor.getSuccessfulHqlsNum

    override def getUserSqlInfo: String = service.jdbcMonitor.getUserSqlInfo
}

object SparkStatus {
    def init(service: MonitorService): Unit = {
        // registerMBean throws if this name is already registered, so init runs once per JVM.
        ManagementFactory.getPlatformMBeanServer.registerMBean(new SparkStatus(service),
            new ObjectName("com.huawei.spark.monitor:type=SparkStatus"))
    }
}
