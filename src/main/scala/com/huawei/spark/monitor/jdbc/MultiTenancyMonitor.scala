/*
 * Tracks JDBC session and query counts through a daemon thread. Once a minute, that thread fetches
 * a report over RPC, stores each instance's succeeded and failed counts by URL, and sums them into
 * atomic totals. The count getters only read those totals, so they show the last refresh and read
 * zero until the first one completes.
 */
package com.huawei.spark.monitor.jdbc

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.{ConcurrentHashMap, ExecutorService}

import org.apache.proxy.service.SparkClientManager
import org.apache.spark.internal.Logging
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2Reflect
import org.apache.spark.util.ExportSparkUtilsFunction

import scala.collection.JavaConverters._

class MultiTenancyMonitor extends Logging with JdbcMonitor {
    private var executor: ExecutorService = _
    /**
     * The refresh loop checks this flag on each pass. Stop clears it, and the loop exits once its
     * current sleep ends.
     */
    @volatile private var running = true
    private var connectedSessions = new AtomicLong
    private var totalHqlsNum = new AtomicLong
    private var successfulHqlSum = new AtomicLong
    /**
     * Keys come from the fourth field of each report entry. Entries are overwritten on each report
     * but never removed, so an instance missing from later reports keeps adding its last counts to
     * the totals.
     */
    private val thriftInstanceInfoMap = new ConcurrentHashMap[String, ThriftInstanceInfo]()

    override def getMaxAllowedSessions(maxSessionPerThriftServer: Int): Long = {
        SparkClientManager.getServices().size * maxSessionPerThriftServer
    }

    override def getConnectedSessions: Long = {
        connectedSessions.get()
    }

    override def getNowUserSessions: String = {
        HiveThriftServer2Reflect.ListenerUserSessions
    }

    override def getTotalHqlsNum: Long = {
        totalHqlsNum.get()
    }

    override def getSuccessfulHqlsNum: Long = {
        successfulHqlSum.get()
    }

    override def start(): Unit = {

        /**
          * get instances info by RPC request
          */
        executor = ExportSparkUtilsFunction.newDaemonSingleThreadExecutor("MultiTenancyMonitorRefresh")

        executor.submit(new Runnable {
            override def run(): Unit = {
                logInfo("MultiTenancyMonitorRefresh start")
                // Each pass fetches the report, parses it, calls update(), then sleeps 60 seconds.
                // An empty reply leaves connectedSessions at its previous value, but update()
                // still runs.
                while (running) {
                    val str = SparkClientManager.getListenerInfoByRPC()
                    if (str.isEmpty) {
                        logInfo("get ThriftInfo fail")
                    } else {
                        var sessionNum = 0L
                        //1:2:3:4#5:6:7:8#...
                        //SessionNum, SucceededNum, FailedNum, url
                        for (childstr <- str.split("#")) {
                            // Empty pieces, such as the one after a trailing '#', are skipped.
                            if (!childstr.isEmpty()) {
                                val splitstr = childstr.split(":")
                                val instanceInfo = new ThriftInstanceInfo(splitstr(1).toLong, splitstr(2).toLong)
                                sessionNum = sessionNum + splitstr(0).toLong
                                // Both branches store the same succeeded and failed counts, so an
                                // existing entry is simply replaced. Session counts are only
                                // summed, not kept per instance.
                                if (thriftInstanceInfoMap.containsKey(splitstr(3))) {
                                    thriftInstanceInfoMap.put(splitstr(3),
                                        new ThriftInstanceInfo(instanceInfo.successfulHqlSum, instanceInfo.failedHqlSum))
                                } else {
                                    thriftInstanceInfoMap.put(splitstr(3), instanceInfo)
                                }
                            }
                        }
                        connectedSessions.set(sessionNum)
                    }
                    update()
                    Thread.sleep(60 * 1000)
                }
            }
        })
    }

    override def getUserSqlInfo: String = {
        log.info("getUserSqlInfo...")
        return UserSqlInfoGetter.getSqlInfoByString()
    }

    /**
     * Both totals are recomputed from the whole map instead of adding deltas, so an instance that
     * reports the same cumulative counts twice is not counted twice.
     */
    def update(): Unit = {
        // refresh successfulHqlSum and totalHqlsNum
        var successfulSql = 0L
        var failedSql = 0L
        thriftInstanceInfoMap.asScala.foreach { case (key, value) => {
            successfulSql = successfulSql + value.successfulHqlSum
            failedSql = failedSql + value.failedHqlSum
        }
        }
        successfulHqlSum.set(successfulSql)
        totalHqlsNum.set(successfulSql + failedSql)
    }

    /**
     * The executor shutdown does not interrupt the sleeping thread, so the task finishes its
     * current pass before it ends.
     */
    override def stop(): Unit = {
        running = false
        executor.shutdown()
    }

}
