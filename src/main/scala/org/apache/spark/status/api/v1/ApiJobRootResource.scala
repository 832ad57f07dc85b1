/*
 * Maps /v1/applications/{appId}/cancel requests onto the JobResource sub-resource class through
 * JAX-RS.
 */
package org.apache.spark.status.api.v1

import javax.ws.rs.Path

@Path("/v1")
class ApiJobRootResource extends ApiRequestContext {

  @Path("applications/{appId}/cancel")
  def cancelJob(): Class[JobResource] = classOf[JobResource]
}
