/*
 * Registers a server instance in ZooKeeper under a root namespace and elects one active instance
 * among the registered HA instances. addServerInstanceToZooKeeper must run first: it builds the
 * Curator client kept in zooKeeperClient, installs the connection and auth listeners, deletes
 * stale znodes for the same URI and creates an ephemeral sequential znode whose name encodes URI,
 * version, HA flag and a sequence suffix. setupActiveInstanceZNode then lists the namespace in the
 * background, and checkLeadership sorts the HA children by sequence. The lowest one writes the
 * ephemeral active node; every other instance watches that node and re-runs the election when it
 * is deleted. A lost, long-suspended or auth-failed connection raises an alarm event and ends the
 * process.
 */
package org.apache.spark.ha

import java.nio.charset.Charset
import java.util
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.{CountDownLatch, TimeUnit}

import com.huawei.spark.alarm.AlarmUtils
import org.apache.curator.framework.api.ACLProvider
import org.apache.curator.framework.recipes.locks.{LockInternals, LockInternalsSorter, StandardLockInternalsDriver}
import org.apache.curator.utils.ZKPaths
import org.apache.curator.framework.imps.CuratorFrameworkState
import org.apache.curator.framework.recipes.nodes.PersistentNode
import org.apache.curator.framework.state.{ConnectionState, ConnectionStateListener}
import org.apache.curator.framework.{CuratorFramework, CuratorFrameworkFactory}
import org.apache.curator.retry.ExponentialBackoffRetry
import org.apache.curator.framework.api._
import org.apache.hadoop.security.UserGroupInformation
import org.apache.spark.internal.Logging
import org.apache.spark.{SPARK_VERSION, SparkConf, SparkException}
import org.apache.zookeeper.KeeperException.Code
import org.apache.zookeeper.Watcher.Event.{EventType, KeeperState}
import org.apache.zookeeper._
import org.apache.zookeeper.data.ACL
import org.apache.carbondata.indexserver.IndexServer

/**
 * Work with ZK.
 */
class ZKOperation(sparkConf: SparkConf) extends Logging {

  /**
   * Field initialisers run before this body, so the default activeNodePath is already built from
   * the spark.ha.namespace value; a non-empty rootNamespace argument does not change it. Empty
   * strings keep the defaults, while the timeout and retry arguments always overwrite theirs.
   */
  def this(sparkConf: SparkConf,
      rootNamespace: String,
      activeNodePath: String,
      zkConnectionTimeout: Int,
      zkSessionTimeout: Int,
      zkRetryWait: Int,
      zkMaxRetries: Int,
      znodeCreationTimeout: Int,
      isHAMode: Boolean = true) {
    this(sparkConf)
    if (!rootNamespace.isEmpty) {
      this.rootNamespace = rootNamespace
    }
    if (!activeNodePath.isEmpty) {
      this.activeNodePath = activeNodePath
    }
    this.zkConnectionTimeout = zkConnectionTimeout
    this.zkSessionTimeout = zkSessionTimeout
    this.zkRetryWait = zkRetryWait
    this.zkMaxRetries = zkMaxRetries
    this.znodeCreationTimeout = znodeCreationTimeout
    _isHAMode = isHAMode
  }

  /**
   * Null until addServerInstanceToZooKeeper assigns it, which is why deleteLeader and
   * setupActiveInstanceZNode test it for null.
   */
  var zooKeeperClient: CuratorFramework = null

  private var znode: PersistentNode = null

  /**
   * Shared between the cleanup loops and DeleteCallBack: a loop awaits the latch after a
   * background delete, and the callback releases it.
   */
  private var deleteSignal: CountDownLatch = null

  private var rootNamespace = sparkConf.get("spark.ha.namespace", "")

  /**
   * Ends the znode name so that ZooKeeper appends the sequence number directly after it;
   * getSortedChildren also uses it to find the sort key.
   */
  private val SORT_PREFIX = "sequence="

  private val VERSION_INFO = sparkConf.get("spark.internal.version", SPARK_VERSION)

  /**
   * Example: namespace "/ns" gives "/ns_sparkInternal_HAMode/active", a sibling path, so the
   * active node never appears among the namespace children used in the election.
   */
  private var activeNodePath = s"${ rootNamespace }_sparkInternal_HAMode/active"

  private val zkUrl = sparkConf.get("spark.deploy.zookeeper.url")

  // delete the active node if this instance is the leader
  def deleteLeader : Unit = {
    // Acts only when this instance won the election and the active node still exists.
    if(isLeader && zooKeeperClient != null && null != zooKeeperClient.checkExists().forPath(activeNodePath)) {
      zooKeeperClient.delete().forPath(activeNodePath)
      logInfo("Deleted active node.")
    }
  }
  private var zkConnectionTimeout = sparkConf.getInt("spark.ha.zookeeper.connection.timeout", 30000)

  private var zkSessionTimeout = sparkConf.getInt("spark.ha.zookeeper.session.timeout", 60000)

  private var zkRetryWait = sparkConf.getInt("spark.ha.zookeeper.retry.wait.time", 5000)

  private var zkMaxRetries = sparkConf.getInt("spark.ha.zookeeper.retry.times", 3)

  /**
   * Seconds, because the wait at znode creation uses TimeUnit.SECONDS.
   */
  private var znodeCreationTimeout: Long = sparkConf.getInt("spark.ha.zookeeper.znode.create.timeout", 60)

  /**
   * The non-leader watcher ignores every event while this is false; nothing in this class sets it.
   */
  var registeredWithZooKeeper = false

  var isLeader = false

  private var _isHAMode = true

  /**
   * Latest Curator state, written by handleStateChange and polled by the suspended-handler thread
   * to detect reconnection.
   */
  private val connState = new AtomicReference[ConnectionState]()

  /**
   * LOST exits at once with status 0. SUSPENDED starts a thread that checks once a second until
   * the client's connection timeout has elapsed, for example about 30 checks for 30000 ms. It
   * returns as soon as the state is connected again, and otherwise raises the alarm and exits.
   * Other states are only recorded.
   */
  private def handleStateChange(newState: ConnectionState) : Unit = {
    connState.set(newState)
    newState match {
      case ConnectionState.SUSPENDED =>
        val t = new Thread("suspended handler") {
          override def run(): Unit = {
            val currentTime = System.currentTimeMillis()
            var suspendedTime : Long = 0
            while (suspendedTime <= zooKeeperClient.getZookeeperClient.getConnectionTimeoutMs) {
              logInfo(s"Connection state is SUSPENDED. " +
                 s"Wait it to be back. Already Sleep ${suspendedTime / 1000} seconds.")
              Thread.sleep(1000)
              suspendedTime = System.currentTimeMillis() - currentTime
              // quit from while loop as zk connected again
              if (connState.get().isConnected()) {
                return
              }
            }
            if(!connState.get().isConnected()) {
              logInfo("We have suspended connection. Quit now.")
              AlarmUtils.sendZKConFailedEvent()
              System.exit(0)
            }
          }
        }
        // Daemon, so that a pending wait does not keep the JVM alive on shutdown.
        t.setDaemon(true)
        t.start()
      case ConnectionState.LOST =>
        logInfo("We have lost connection. Quit now.")
        AlarmUtils.sendZKConFailedEvent()
        System.exit(0)
      case _ =>
    }
  }

  private val listener = new ConnectionStateListener {
    override def stateChanged(client: CuratorFramework, newState: ConnectionState): Unit = {
      handleStateChange(newState)
    }
  }

  /**
   * Watches WATCHED events only; an AuthFailed keeper state raises the alarm and exits with status
   * 1.
   */
  private val authFailedListener = new CuratorListener {
    override def eventReceived(client: CuratorFramework, event: CuratorEvent): Unit = {
      event.getType match {
        case CuratorEventType.WATCHED =>
          val state = event.getWatchedEvent().getState()
          if (KeeperState.AuthFailed == state) {
            AlarmUtils.sendZKConFailedEvent()
            logError("AuthFailed, so exit.")
            System.exit(1)
          }
        case _ =>
      }
    }
  }

  /**
   * With Hadoop security enabled, nodes are readable by anyone and fully usable only by their
   * creator; otherwise they are open to all. Every path gets the same list.
   */
  private val zooKeeperAclProvider: ACLProvider = new ACLProvider() {
    override def getDefaultAcl: util.List[ACL] = {
      val nodeAcls = new util.ArrayList[ACL]
      if (UserGroupInformation.isSecurityEnabled) {
        nodeAcls.addAll(ZooDefs.Ids.READ_ACL_UNSAFE)
        nodeAcls.addAll(ZooDefs.Ids.CREATOR_ALL_ACL)
      }
      else {
        nodeAcls.addAll(ZooDefs.Ids.OPEN_ACL_UNSAFE)
      }
      nodeAcls
    }

    override def getAclForPath(path: String): util.List[ACL] = {
      getDefaultAcl
    }
  }

  /**
   * Starts the client, then polls isConnected once a second for zkConnectionTimeout/1000 tries,
   * for example 30 tries for 30000. A timeout below 1000 gives zero tries, leaving only the first
   * check. A still-unconnected client ends the process with status 1.
   */
  def newZookeeperClient: CuratorFramework = {
    def getNewZookeeperClient = {
      logInfo(s"Creating ZooKeeper Client.")
      val zk: CuratorFramework = CuratorFrameworkFactory.builder.connectString(zkUrl)
        .sessionTimeoutMs(zkSessionTimeout)
        .connectionTimeoutMs(zkConnectionTimeout)
        .aclProvider(zooKeeperAclProvider)
        .retryPolicy(new ExponentialBackoffRetry(zkRetryWait, zkMaxRetries))
        .build
      zk.start()

      var isConnected = zk.getZookeeperClient.isConnected
      val retryCnt: Int = zkConnectionTimeout / 1000
      var cnt: Int = 0
      while (!isConnected && cnt < retryCnt) {
        Thread.sleep(1000)
        isConnected = zk.getZookeeperClient.isConnected
        cnt = cnt + 1
      }
      if (!zk.getZookeeperClient.isConnected) {
        logInfo("Error Failed to connect zookeeper, now exit.")
        AlarmUtils.sendZKConFailedEvent()
        System.exit(1)
      }
      zk
    }
    getNewZookeeperClient
  }

  def getZnode : PersistentNode = {
    znode
  }

  /**
   * Returns false when the namespace cannot be created for any reason other than NODEEXISTS, or
   * when the instance znode cannot be created or watched; otherwise it returns true.
   */
  def addServerInstanceToZooKeeper(instanceURI: String, deRegisterWatcher : Watcher): Boolean = {

    val znodeDataUTF8 = instanceURI.getBytes(Charset.forName("UTF-8"))

    try {
      zooKeeperClient = newZookeeperClient
      zooKeeperClient.getConnectionStateListenable.addListener(listener)
      zooKeeperClient.getCuratorListenable.addListener(authFailedListener)
      // The namespace is persistent, so on later starts this create fails with NODEEXISTS, which
      // the catch below swallows.
      zooKeeperClient
        .create
        .creatingParentsIfNeeded
        .withMode(CreateMode.PERSISTENT)
        .forPath(rootNamespace)
      logInfo(s"Created the root name space: " + rootNamespace + " on ZooKeeper.")
    } catch {
      // Only KeeperException is caught here; any other exception from client setup propagates to
      // the caller.
      case e: KeeperException =>
        if (e.code() != KeeperException.Code.NODEEXISTS) {
          logError(s"Unable to create namespace: " + rootNamespace + " on ZooKeeper", e)
          return false
        }
    }
    val znodePaths :util.List[String] = zooKeeperClient
      .getChildren
      .forPath(rootNamespace)
    var znodePathsUpdated :util.List[String] = null

    // Clean up all the servers that are dead before starting up, usually due to non-graceful
    // shut down.
    var i = 0
    while (i < znodePaths.size()) {
      val znodePath = znodePaths.get(i)
      // A new latch is made for every child, but it is awaited only after a matching delete, so
      // the loop blocks until DeleteCallBack sees the DELETE event.
      deleteSignal = new CountDownLatch(1)
      // The trailing ';' keeps "host:1" from matching a znode of "host:10".
      if (znodePath.contains(s"serverUri=$instanceURI;")) {
        logWarning(instanceURI + " znode exists on zookeeper, delete it.")
        val _zPath = rootNamespace + "/" + znodePath
        zooKeeperClient.delete.guaranteed.inBackground(new DeleteCallBack).forPath(_zPath)
        deleteSignal.await()
        znodePathsUpdated = zooKeeperClient
          .getChildren
          .forPath(rootNamespace)
        // Children that appeared since the first listing are appended, so the loop visits them too
        // without revisiting known ones.
        znodePathsUpdated.removeAll(znodePaths)
        znodePaths.addAll(znodePathsUpdated)
      }
      i += 1
    }

    try {
      // Example prefix: "/ns/serverUri=host-a:9000;version=V;ha=true;sequence=", to which
      // ZooKeeper appends the sequence counter. PersistentNode is a Curator recipe that recreates
      // the node if it disappears while the client is open.
      val pathPrefix = rootNamespace + "/serverUri=" + instanceURI +
                       ";version=" + VERSION_INFO + ";ha=" + _isHAMode +";" + SORT_PREFIX
      // Create the znode in ephemeral sequential mode
      znode = new PersistentNode(zooKeeperClient,
        CreateMode.EPHEMERAL_SEQUENTIAL,
        false,
        pathPrefix,
        znodeDataUTF8)
      // Creation is asynchronous; the wait below bounds it by znodeCreationTimeout seconds and
      // turns a timeout into the failure path.
      znode.start()

      if (!znode.waitForInitialCreate(znodeCreationTimeout, TimeUnit.SECONDS)) {
        throw new SparkException(s"Max znode creation wait time: ${znodeCreationTimeout}s " +
          s"exhausted")
      }
      // The real name, including the sequence suffix that checkLeadership later looks up.
      val znodePath = znode.getActualPath

      // Arms a one-time existence watch on our own znode; a null result means the node is already
      // gone. The check is skipped when no watcher is given.
      if (null != deRegisterWatcher && zooKeeperClient.checkExists().usingWatcher(deRegisterWatcher).forPath(znodePath) == null) {
        throw new SparkException("Unable to create znode on ZooKeeper.")
      }
      logInfo("Created a znode on ZooKeeper for uri: " + instanceURI)
      AlarmUtils.sendZKConSuccEvent()
    } catch {
      case e: Exception =>
        logError("Unable to create a znode for this server instance", e)
        AlarmUtils.sendZKConFailedEvent()
        return false
    }
    true
  }

  /**
   * Closes the node before the client, removing the ephemeral znode while the session is still
   * open.
   */
  def closeZK : Unit = {
    if (null != znode) {
      znode.close()
    }

    if (null != zooKeeperClient) {
      zooKeeperClient.close()
    }

    logInfo("Server instance removed from ZooKeeper.")
  }

  /**
   * Removes every znode whose name carries both this version and this URI, using a separate client
   * that is closed in the finally block.
   */
  def deleteServerInstancesFromZooKeeper(versionNumber: String, serverUri: String) = {
    logInfo("Delete instance when version=" + versionNumber)

    // A client of its own, closed even when a step fails; a client this instance already holds
    // stays in the field for closeZK.
    val zooKeeperClient = newZookeeperClient
    try {
      val znodePaths :util.List[String] = zooKeeperClient
        .getChildren
        .forPath(rootNamespace)
      var znodePathsUpdated :util.List[String] = null

      var i = 0
      while (i < znodePaths.size()) {
        val znodePath = znodePaths.get(i)
        deleteSignal = new CountDownLatch(1)
        // Both fields include the trailing ';', so partial version or URI strings do not match.
        if (znodePath.contains("version=" + versionNumber + ";") &&
          znodePath.contains(s"serverUri=$serverUri;")) {
          val _zPath = rootNamespace + "/" + znodePath
          logWarning("Will attempt to remove the znode: " + _zPath + " from ZooKeeper")
          zooKeeperClient.delete.guaranteed.inBackground(new DeleteCallBack).forPath(_zPath)
          deleteSignal.await()
          znodePathsUpdated = zooKeeperClient
            .getChildren
            .forPath(rootNamespace)
          znodePathsUpdated.removeAll(znodePaths)
          znodePaths.addAll(znodePathsUpdated)
        }
        i += 1
      }
    } finally {
      zooKeeperClient.close()
    }
  }

  /**
   * failHandle is by-name, so it is evaluated on every failure path just before the alarm and
   * exit.
   */
  def setupActiveInstanceZNode(instanceURI : String, failHandle : => Unit) : Unit = {
    logInfo("Set the active znode.")

    if (null == zooKeeperClient) {
      logError(s"Zookeeper client is not started.")
      failHandle
      AlarmUtils.sendZKConFailedEvent()
      System.exit(-1)
    }
    // Restarts a client that is not in the STARTED state; if it still does not report STARTED, the
    // process exits.
    if (CuratorFrameworkState.STARTED != zooKeeperClient.getState) {
      zooKeeperClient.start()
      if (CuratorFrameworkState.STARTED != zooKeeperClient.getState) {
        logError(s"Zookeeper client can not started.")
        failHandle
        AlarmUtils.sendZKConFailedEvent()
        System.exit(-1)
      }
    }

    // Runs on a Curator background thread with the namespace listing; a non-OK result code is
    // ignored, leaving no election for this round.
    val callback = new BackgroundCallback {
      override def processResult(client: CuratorFramework, event: CuratorEvent) : Unit = {
        if (Code.OK.intValue() == event.getResultCode()) {
          try {
            checkLeadership(event.getChildren(), instanceURI, failHandle)
          } catch {
            case e : Exception => logError("An error occurred checking the leadership.", e)
            failHandle
            AlarmUtils.sendZKConFailedEvent()
            System.exit(-1)
          }
        }
      }
    }

    // A synchronous listing first rejects an empty namespace; the background listing then feeds
    // the callback, so the children are read twice.
    try {
      val children : util.List[String] = zooKeeperClient
        .getChildren
        .forPath(ZKPaths.makePath(rootNamespace, null))
      if (children.isEmpty) {
        throw new SparkException("No instance on ZooKeeper.")
      }
      zooKeeperClient
        .getChildren
        .inBackground(callback)
        .forPath(ZKPaths.makePath(rootNamespace, null))
    } catch {
      case e  : Exception =>
        failHandle
        AlarmUtils.sendZKConFailedEvent()
        System.exit(-1)
    }
  }

  /**
   * standardFixForSorting cuts each name at SORT_PREFIX, so the order follows the sequence number
   * alone.
   */
  private val sorter = new LockInternalsSorter {
    override def fixForSorting(str: String, lockName: String): String = {
      StandardLockInternalsDriver.standardFixForSorting(str, lockName)
    }
  }

  private def checkLeadership(children : util.List[String], instanceURI : String, failHandle : => Unit) : Unit = {
    logInfo("Check Leadership of current instance.")
    val localOurPath = znode.getActualPath()
    val sortedChildren = LockInternals.getSortedChildren(SORT_PREFIX, sorter, children)
    //remove the non ha nodes, leave only ha nodes for election
    sortedChildren.removeIf(s => s.contains("ha=false"))
    // Example: children with sequences 3 (ha=true), 1 (ha=true) and 0 (ha=false) sort to 0, 1, 3;
    // dropping the non-HA one leaves the sequence-1 node at index 0, so it leads.
    val ourIndex = if (null == localOurPath) -1 else sortedChildren.indexOf(ZKPaths.getNodeFromPath(localOurPath))
    if (ourIndex < 0) {
      logError("Instance does not exist on zookeeper.")
      failHandle
      AlarmUtils.sendZKConFailedEvent()
      System.exit(1)
    } else if (0 == ourIndex) {
      logInfo("I am leader.")
      isLeader = true
      // A leftover active node from an earlier leader is removed first. The new one is EPHEMERAL,
      // so it disappears when this session ends and wakes the watchers.
      if (null != zooKeeperClient.checkExists().forPath(activeNodePath)) {
        zooKeeperClient.delete.forPath(activeNodePath)
        logInfo("Deleted the old active node.")
      }
      logInfo("Create the new active znode.")
      zooKeeperClient
        .create
        .creatingParentsIfNeeded
        .withMode(CreateMode.EPHEMERAL)
        .forPath(activeNodePath, instanceURI.getBytes("UTF-8"))

      // start IndexCacheServer
      if (activeNodePath != null && activeNodePath.endsWith("/active_indexserver")) {
        logInfo(s"Start the IndexCacheServer. instanceURI is: $instanceURI")
        // Splits the URI at its last colon, for example "host-a:9000" gives "host-a" and "9000".
        val ip = instanceURI.substring(0, instanceURI.lastIndexOf(':'))
        val port = instanceURI.substring(instanceURI.lastIndexOf(':') + 1)
        IndexServer.main(Array(ip, port))
      }
    } else {
      logInfo("I am not leader.")

      // A ZooKeeper watcher fires once; only a NodeDeleted event on the active node re-runs the
      // whole election through setupActiveInstanceZNode.
      val watcher = new Watcher() {
        override def process(watchedEvent: WatchedEvent) : Unit = {
          if (!registeredWithZooKeeper) {
            return
          }
          if (watchedEvent.getType == EventType.NodeDeleted && null != localOurPath) {
            logInfo("Watcher is triggered for electing leader.")
            setupActiveInstanceZNode(instanceURI, failHandle)
          }
        }
      }

      val callback = new BackgroundCallback {
        override def processResult(client: CuratorFramework, event: CuratorEvent) : Unit = {
          // NONODE means no active node existed when the watch was set, so the election is
          // repeated instead of waiting for a deletion.
          if (Code.NONODE.intValue() == event.getResultCode()) {
            logError("Zookeeper error when getData, watch active znode error.")
            setupActiveInstanceZNode(instanceURI, failHandle)
          }
        }
      }
      logInfo("Watch the active znode.")
      zooKeeperClient
        .getData
        .usingWatcher(watcher)
        .inBackground(callback)
        .forPath(activeNodePath)
    }
  }

  /**
   * Releases deleteSignal only for DELETE events; other event types leave the waiting loop
   * blocked.
   */
  private class DeleteCallBack() extends BackgroundCallback {
    override def processResult(zooKeeperClient: CuratorFramework, event: CuratorEvent): Unit = {
      event.getType() match {
        case CuratorEventType.DELETE =>
          deleteSignal.countDown()
        case _ =>
      }
    }

  }

}

object ZKOperation extends Logging {
  /**
   * Re-arms the one-shot existence watch on an instance znode; a missing node is only logged, and
   * exceptions are logged rather than rethrown.
   */
  def registerDeRegisterWatcher(zkOperation: ZKOperation, zNode: PersistentNode, watcher: Watcher):Unit = {
    try {
      if(null == zkOperation.zooKeeperClient.checkExists().usingWatcher(watcher).forPath(zNode.getActualPath())){
        logError("re register DeRegisterWatcher failed.")
      }else{
        logInfo("re register DeRegisterWatcher success.")
      }
    }catch {
      case e: Exception =>
        logError("re register DeRegisterWatcher failed with Exception.", e)
    }
  }
}
