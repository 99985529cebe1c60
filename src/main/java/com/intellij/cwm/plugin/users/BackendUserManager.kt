/*
 * The host's user manager mirrors FollowMeManager: every user there is registered for the lifetime
 * of its entry, and the guests who follow the local client become followers. The session flag is
 * recomputed on each user added or removed. Following calls go to FollowMeManager, while requests
 * to a guest are fired on that guest's session model.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rdserver.core.protocolModel

// The host's users from FollowMeManager: the guests following the host are its followers, the session is on while guests are there.
class BackendUserManager(project: Project) : UserManager(project) {
  /**
   * Resolved once, at construction.
   */
  private val followMe = FollowMeManager.getInstance(project)
  private val hostId = RdUserId(ClientId.localId.value)

  init {
    // The callback runs for each user entry, with a lifetime that ends when the entry is removed,
    // so registerUser's cleanup comes with it.
    followMe.users.view(serviceLifetime) { lifetime, _, user ->
      registerUser(lifetime, user)
      updateSessionEnabled()
      // Recomputed once the user's entry is gone.
      lifetime.onTermination { updateSessionEnabled() }
    }
    // Only followers of the local client are added, each for as long as its follower entry lasts.
    followMe.followers.view(serviceLifetime) { lifetime, who, whom ->
      if (whom == ClientId.localId) followersList.addUnique(lifetime, followMe.getUser(who))
    }
  }

  /**
   * With only the host present this is false; with the host and one guest it is true.
   */
  private fun updateSessionEnabled() = sessionEnabledProperty.set(followMe.users.keys.any { it != ClientId.localId })

  /**
   * Null when that client has no project session here, and then both request methods below do
   * nothing and return Unit.
   */
  private fun modelOf(user: RdUserModel) = ClientSessionsManager.getProjectSession(project, ClientId(user.userId.clientIdValue))
    ?.protocolModel?.getOrCreateExtension(UserModel::class.java, ::UserModel)

  /**
   * The host does not jump, so this always throws.
   */
  override fun jumpTo(user: RdUserModel) = throw UnsupportedOperationException("no jumping on the backend")
  override fun startFollowing(user: RdUserModel) = followMe.registerFollower(ClientId.localId, ClientId(user.userId.clientIdValue))
  override fun stopFollowing() = followMe.unregisterFollower(ClientId.localId)
  override fun requestFollowing(user: RdUserModel, force: Boolean) = modelOf(user)?.followingRequest?.fire(RdUserFollowingRequest(hostId, force)) ?: Unit
  override fun requestStopFollowing(user: RdUserModel) = modelOf(user)?.stopFollowingRequest?.fire(hostId) ?: Unit
  override fun getUserById(id: RdUserId) = users[id]
  override fun getUserProperties(user: RdUserModel) = followMe.getUserProperties(user.userId)
}
