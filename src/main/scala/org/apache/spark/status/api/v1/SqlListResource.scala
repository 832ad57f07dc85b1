/*
 * Serves the Thrift server's statements as JSON, reading them from the listener's store and
 * formatting each with ThriftServerUtil.getSqls.
 */
package org.apache.spark.status.api.v1

import javax.ws.rs.{GET, Produces}
import javax.ws.rs.core.MediaType

import org.apache.spark.sql.hive.thriftserver.{HiveThriftServer2Reflect, ThriftServerUtil}

@Produces(Array(MediaType.APPLICATION_JSON))
private[v1] class SqlListResource extends BaseAppResource {

  @GET
  def sqlList(): Seq[SqlData] = withUI { _ =>
    ThriftServerUtil.getSqls(HiveThriftServer2Reflect.getExecutionList())
  }
}
