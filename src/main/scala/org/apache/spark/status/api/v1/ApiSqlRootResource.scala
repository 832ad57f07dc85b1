/*
 * Maps /v1/applications/{appId}/SQL requests onto the SqlListResource sub-resource class through
 * JAX-RS.
 */
package org.apache.spark.status.api.v1

import javax.ws.rs.Path

@Path("/v1")
class ApiSqlRootResource extends ApiRequestContext {

  @Path("applications/{appId}/SQL")
  def sqlList(): Class[SqlListResource] = classOf[SqlListResource]
}
