/*
 * Maps /v1/applications/{appId}/sqlserver requests onto the ThriftServerResource sub-resource
 * class through JAX-RS.
 */
package org.apache.spark.status.api.v1

import javax.ws.rs.Path

@Path("/v1")
class ApiThriftRootResource extends ApiRequestContext {

  @Path("applications/{appId}/sqlserver")
  def jdbcInfo(): Class[ThriftServerResource] = classOf[ThriftServerResource]
}
