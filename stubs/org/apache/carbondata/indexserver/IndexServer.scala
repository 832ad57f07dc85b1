/*
 * Stand-in for CarbonData's index server, which is not served for Spark 3.5.1: it only listens on
 * ip:port, accepting and closing connections.
 */
package org.apache.carbondata.indexserver

import java.net.{InetSocketAddress, ServerSocket}

object IndexServer {

  def main(args: Array[String]): Unit = {
    val socket = new ServerSocket()
    socket.bind(new InetSocketAddress(args(0), args(1).toInt))
    val acceptor = new Thread("IndexServer") {
      override def run(): Unit = while (true) socket.accept().close()
    }
    acceptor.setDaemon(true)
    acceptor.start()
  }
}
