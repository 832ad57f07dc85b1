package org.apache.spark.status.api.v1

import javax.ws.rs.{POST, Path, PathParam, Produces}
import javax.ws.rs.core.MediaType

@Produces(Array(MediaType.APPLICATION_JSON))
private[v1] class JobResource extends BaseAppResource {

  /** Cancels the job through the application's SparkContext; an unknown job answers 404. */
  @POST
  @Path("{jobId: \\d+}")
  def cancelJob(@PathParam("jobId") jobId: Int): Unit = withUI { ui =>
    if (ui.store.asOption(ui.store.job(jobId)).isEmpty) {
      throw new NotFoundException(s"unknown job: $jobId")
    }
    ui.sc.foreach(_.cancelJob(jobId))
  }
}
