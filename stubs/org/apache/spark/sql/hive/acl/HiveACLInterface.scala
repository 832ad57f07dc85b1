/*
 * Stand-in for the privilege checks of the ACL-enabled Spark SQL. A plain rule decides: a user
 * named in spark.admin.acls holds every privilege, any other user holds none.
 */
package org.apache.spark.sql.hive.acl

import org.apache.hadoop.security.UserGroupInformation

import org.apache.spark.SparkConf
import org.apache.spark.sql.hive.client.HiveClient

object ObjectType extends Enumeration {
  val GLOBAL, TABLE = Value
}

object PrivType extends Enumeration {
  val ADMIN_PRIV, SELECT_NOGRANT = Value
}

class PrivObject(
    val objectType: ObjectType.Value,
    val db: String,
    val objectName: String,
    val columns: Seq[String],
    val privileges: Set[PrivType.Value])

class HiveACLInterface(client: HiveClient, conf: SparkConf) {

  def checkPrivilege(privObjects: Set[PrivObject]): Boolean = {
    val user = UserGroupInformation.getCurrentUser.getShortUserName
    conf.get("spark.admin.acls", "").split(",").map(_.trim).contains(user)
  }
}
