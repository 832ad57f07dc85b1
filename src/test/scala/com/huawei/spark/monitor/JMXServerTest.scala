/*
 * Checks that JMXServer.stop closes its RMI connector: a client connects on the configured port
 * after start, and the same URL refuses connections once stopped.
 */
package com.huawei.spark.monitor

import java.io.IOException
import javax.management.remote.{JMXConnectorFactory, JMXServiceURL}

import org.junit.Assert._
import org.junit.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.hive.thriftserver.TestServer

class JMXServerTest {

  @Test def stopClosesTheConnector(): Unit = {
    val port = TestServer.freePort()
    val url = new JMXServiceURL(s"service:jmx:rmi:///jndi/rmi://localhost:$port/jmxrmi")
    val server = new JMXServer(new SparkConf(false).set("spark.jmx.port", port.toString), "test")
    server.start()
    JMXConnectorFactory.connect(url).close()
    server.stop()
    // connect throws IOException once nothing listens there.
    assertThrows(classOf[IOException], () => JMXConnectorFactory.connect(url))
  }
}
