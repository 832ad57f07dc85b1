/*
 * Tests HA registration against an in-process ZooKeeper server that the companion object starts
 * once per class on a port the OS chooses. It publishes the server's address and a default
 * namespace as system properties, which every new SparkConf picks up. Each test registers
 * instances through JDBCServer.registerWithZooKeeper or startIndexServer. It then reads the
 * election node and the namespace's children through a separate Curator client to check
 * leadership, takeover after an instance leaves, stale-node cleanup and deregistration.
 */
package org.apache.spark.ha

import java.net.{InetSocketAddress, Socket}
import java.nio.file.Files
import java.util.concurrent.{CountDownLatch, TimeUnit}

import scala.collection.JavaConverters._
import scala.util.Try

import org.apache.curator.framework.{CuratorFramework, CuratorFrameworkFactory}
import org.apache.curator.framework.imps.CuratorFrameworkState
import org.apache.curator.retry.RetryOneTime
import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import org.apache.spark.{SPARK_VERSION, SparkConf}
import org.apache.spark.sql.hive.thriftserver.JDBCServer
import org.apache.spark.sql.hive.thriftserver.TestServer.{eventually, freePort}

class ZKOperationTest {
  import ZKOperationTest._

  // Registers as the start does; when its znode is deleted, the instance leaves as on shutdown.
  private def register(namespace: String, uri: String, left: CountDownLatch): ZKOperation = {
    lazy val zk: ZKOperation = new ZKOperation(new SparkConf().set("spark.ha.namespace", namespace))
    // The empty failHandle means a failed election is ignored here.
    JDBCServer.registerWithZooKeeper(zk, uri, (), leave(zk, left))
    zk
  }

  private def leave(zk: ZKOperation, left: CountDownLatch = new CountDownLatch(1)): Unit = {
    // The state check lets leave run more than once for one instance, as when a test leaves it,
    // the watcher fires and the finally block leaves all; a closed client is not touched again.
    if (zk.zooKeeperClient.getState == CuratorFrameworkState.STARTED) {
      zk.deleteLeader
      zk.closeZK
    }
    // Counted down even when the client was already closed, so an awaiting test is released either
    // way.
    left.countDown()
  }

  private def children(namespace: String): Seq[String] =
    // A missing namespace path reads as no children rather than failing.
    Try(client.getChildren.forPath(namespace).asScala.toSeq).getOrElse(Nil)

  private def active(namespace: String, node: String = "active"): String =
    // The election data sits beside the namespace, e.g. /election gives
    // /election_sparkInternal_HAMode/active; a missing node reads as "", so eventually keeps
    // polling.
    Try(new String(client.getData.forPath(s"${namespace}_sparkInternal_HAMode/$node")))
      .getOrElse("")

  @Test def firstInstanceLeadsAndTheSecondTakesOver(): Unit = {
    val first = register("/election", "localhost:1", new CountDownLatch(1))
    val second = register("/election", "localhost:2", new CountDownLatch(1))
    try {
      eventually(active("/election") == "localhost:1")
      // The second instance is registered but does not lead while the first does.
      assertFalse(second.isLeader)
      // Leaving deletes the leader's znode and closes its client, which hands the election to the
      // second instance.
      leave(first)
      eventually(active("/election") == "localhost:2")
      // Only the second instance's node remains under the namespace.
      assertEquals(1, children("/election").size)
    } finally Seq(first, second).foreach(leave(_))
  }

  @Test def registrationRemovesOnlyTheStaleNodeOfItsOwnUri(): Unit = {
    // The two stale node names differ only in the URI, localhost:9 against localhost:90, so the
    // test shows that the match is on the whole URI, not a prefix.
    val stale = "/stale/serverUri=localhost:9;version=old;ha=true;sequence=0000000001"
    val other = "/stale/serverUri=localhost:90;version=old;ha=true;sequence=9999999999"
    Seq(stale, other).foreach(client.create.creatingParentsIfNeeded.forPath(_))
    val zk = register("/stale", "localhost:9", new CountDownLatch(1))
    try {
      eventually(active("/stale") == "localhost:9")
      // Afterwards the namespace holds the other URI's node and this instance's new node, and no
      // longer the stale node of localhost:9.
      assertEquals(Set(other.stripPrefix("/stale/"), zk.getZnode.getActualPath.stripPrefix("/stale/")),
        children("/stale").toSet)
      // The new node carries the running Spark version, which deregister matches.
      assertTrue(zk.getZnode.getActualPath.contains(s"serverUri=localhost:9;version=$SPARK_VERSION"))
    } finally {
      leave(zk)
      client.delete.forPath(other)
    }
  }

  @Test def deregisterRemovesTheInstanceOfThatVersion(): Unit = {
    val left = new CountDownLatch(1)
    // Uses the default namespace from the system property, the one that main's deregister reads
    // through its own new SparkConf.
    val zk = register(System.getProperty("spark.ha.namespace"), "localhost:3", left)
    try {
      eventually(active("/sparkthriftserver") == "localhost:3")
      // A version other than the registered one leaves the node in place.
      JDBCServer.main(Array("deregister", "0.0", "localhost:3"))
      assertEquals(1, children("/sparkthriftserver").size)
      JDBCServer.main(Array("deregister", SPARK_VERSION, "localhost:3"))
      // Deleting the node fires the watcher, whose stop counts the latch down.
      assertTrue(left.await(30, TimeUnit.SECONDS))
      assertEquals(Nil, children("/sparkthriftserver"))
    } finally leave(zk)
  }

  @Test def theLeadingIndexServerListensAndTheOtherTakesOver(): Unit = {
    val conf = new SparkConf().set("spark.ha.namespace", "/indexserver")
    val ports = Seq(freePort(), freePort())
    // Only the elected instance starts IndexServer on its uri, so only that port accepts
    // connections.
    val servers = ports.map(port => JDBCServer.startIndexServer(conf, s"localhost:$port", ()))
    def listens(port: Int) = Try(new Socket("localhost", port).close()).isSuccess
    try {
      eventually(listens(ports.head))
      assertEquals("localhost:" + ports.head, active("/indexserver", "active_indexserver"))
      assertFalse(listens(ports(1)))
      // Once the leader leaves, the other instance is elected and starts listening on its port.
      leave(servers.head)
      eventually(listens(ports(1)))
    } finally servers.foreach(leave(_))
  }
}

object ZKOperationTest {
  private var factory: ServerCnxnFactory = _
  private var client: CuratorFramework = _

  @BeforeClass def startZooKeeper(): Unit = {
    val dir = Files.createTempDirectory("zookeeper").toFile
    // Port 0 lets the OS choose the port; 100 caps the client connections.
    factory = ServerCnxnFactory.createFactory(new InetSocketAddress("localhost", 0), 100)
    // The same temporary directory holds snapshots and logs, with a 2000 ms tick.
    factory.startup(new ZooKeeperServer(dir, dir, 2000))
    val url = s"localhost:${factory.getLocalPort}"
    // Set before any test builds a SparkConf, so every ZKOperation in the class connects to this
    // server.
    System.setProperty("spark.deploy.zookeeper.url", url)
    System.setProperty("spark.ha.namespace", "/sparkthriftserver")
    client = CuratorFrameworkFactory.newClient(url, new RetryOneTime(1000))
    client.start()
  }

  @AfterClass def stopZooKeeper(): Unit = {
    client.close()
    factory.shutdown()
  }
}
