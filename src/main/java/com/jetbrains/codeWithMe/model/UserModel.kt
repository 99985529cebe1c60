package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdUserId(val clientIdValue: String)

data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class RdUserProperties {
  val connected: IProperty<Boolean> = Property(false)
}

data class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)

data class RdUserFollowingRetarget(val fromUser: RdUserModel, val toUser: RdUserModel)

/**
 * The users of a session as the host shares them with a client (an extension of the session's protocol model).
 */
class UserModel {
  val users = ViewableMap<RdUserId, RdUserModel>()
  /**
   * Kept apart from users and keyed by the same id.
   */
  val userProperties = ViewableMap<RdUserId, RdUserProperties>()
  // the users following this client, by their position
  val followers = ViewableMap<Int, RdUserId>()
  // whom this client follows
  val follow: IProperty<RdUserId?> = Property(null)
  /**
   * Signals reach only current subscribers and hold no value for late ones.
   */
  val followingRequest = Signal<RdUserFollowingRequest>()
  val stopFollowingRequest = Signal<RdUserId>()
  val jumpTo = Signal<RdUserId>()
  val followingRetarget = Signal<RdUserFollowingRetarget>()
}
