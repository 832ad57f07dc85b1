package org.apache.spark.status.api.v1

import javax.ws.rs.{GET, Produces}

import org.apache.spark.sql.hive.thriftserver.{HiveThriftServer2Reflect, ThriftServerUtil}

@Produces(Array("application/json"))
class ThriftServerResource extends BaseAppResource {

  @GET
  def jdbcInfo(): ThriftServerSummary = {
    // The JSON summary is built from HiveThriftServer2Reflect's session and execution lists;
    // runningSqlNum counts the statements still active in the listener's store.
    withUI { ui =>
      new ThriftServerSummary(
        HiveThriftServer2Reflect.ListenerSessionNum(),
        HiveThriftServer2Reflect.ListenerRunningSqlNum,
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
