/*
 * Reports JDBC session and query figures by reading HiveThriftServer2Reflect listener values on
 * every call, so there is no cached state. Its start and stop methods do nothing.
 */
package com.huawei.spark.monitor.jdbc

import org.apache.proxy.service.SparkClientManager
import org.apache.spark.internal.Logging
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2Reflect

class MultiInstanceMonitor extends Logging with JdbcMonitor {
    override def getMaxAllowedSessions(maxSessionPerThriftServer : Int) : Long = {
            // For example, 3 registered services with a limit of 100 each gives 300.
            SparkClientManager.getServices().size * maxSessionPerThriftServer
    }

    override def getConnectedSessions: Long = {
        HiveThriftServer2Reflect.ListenerSessionNum
    }

    override def getNowUserSessions: String = {
        HiveThriftServer2Reflect.ListenerUserSessions
    }

    override def getTotalHqlsNum: Long = {
        // The two counters are read one after the other and added, so 40 successful and 2 failed
        // reports 42.
        HiveThriftServer2Reflect.ListenerSuccessfulHqlsNum + HiveThriftServer2Reflect.ListenerFailedHqlsNum
    }

    override def getSuccessfulHqlsNum: Long = {
        HiveThriftServer2Reflect.ListenerSuccessfulHqlsNum
    }

    override def start(): Unit = {}

    override def getUserSqlInfo : String = {
        return UserSqlInfoGetter.getSqlInfoByString()
    }

    override def stop(): Unit = {}
}
