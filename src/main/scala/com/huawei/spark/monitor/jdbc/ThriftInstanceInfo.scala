package com.huawei.spark.monitor.jdbc

/**
 * ThriftInstanceInfo
 */
case class ThriftInstanceInfo(successfulHqlSum: Long,
                              failedHqlSum: Long)
