package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRetarget
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.core.protocolModel

// The backend's follow-me registry of a project, the host being its first user.
class BackendFollowMeManager(private val project: Project) : FollowMeManager(project.lifetime) {
  init {
    // The host is registered at construction, for the project's lifetime.
    initializeHostUser(project.lifetime)
  }

  /**
   * Ties the checks of FollowMeManager to the UI thread.
   */
  override fun assertIsDispatchThread() = application.assertIsDispatchThread()

  // Tells the follower it follows whom `whomUser` follows: the host by a notice, a guest through its session's user model.
  override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
    // If A follows B and B follows C, A is told "B follows C, so you follow C now".
    val retarget = RdUserFollowingRetarget(whomUser, getUser(transitiveFollowId))
    // The host gets a notice; a guest is told through its user model.
    if (who == ClientId.localId) {
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }
    else {
      // A guest with no project session here is told nothing.
      val session = ClientSessionsManager.getProjectSession(project, who) ?: return
      session.protocolModel.getOrCreateExtension(UserModel::class.java) { UserModel() }.followingRetarget.fire(retarget)
    }
  }
}
