package org.apache.spark.status.api.v1

import javax.ws.rs.{GET, Produces}

import org.apache.spark.sql.hive.thriftserver.{HiveThriftServer2Reflect, ThriftServerUtil}

@Produces(Array("application/json"))
class ThriftServerResource extends BaseAppResource {

  @GET
  def jdbcInfo(): ThriftServerSummary = {
    // The JSON summary is built from HiveThriftServer2Reflect's session and execution lists;
    // runningSqlNum is always reported as 0.
    withUI { ui =>
      new ThriftServerSummary(
        HiveThriftServer2Reflect.ListenerSessionNum(),
        0,
        ThriftServerUtil.getSessions(HiveThriftServer2Reflect.getSessionList()),
        ThriftServerUtil.getSqls(HiveThriftServer2Reflect.getExecutionList())
      )
    }
  }
}

class ThriftServerSummary private[spark](
    val sessionNum :Int,
    val runningSqlNum :Int,
    val sessions :Seq[SessionData],
    val sqls :Seq[SqlData]
)
