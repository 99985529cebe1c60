package com.intellij.cwm.frontend.users

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.thinclient.unattendedHost.UnattendedHostSessionModel

// Asks the unattended host's session to remove the user.
fun createKickAction(controller: UnattendedHostSessionModel, user: RdUserModel): AnAction = object : AnAction("Remove ${user.name}") {
  // Only fires the request; the host session does the removal.
  override fun actionPerformed(e: AnActionEvent) = controller.removeUser.fire(user.userId)
}

// The frontend's start of a session: once its user model has arrived, the project's user manager mirrors it.
fun startThinClientUsers(session: ClientProjectSession) {
  val model = session.protocolModel.getOrCreateExtension(UserModel::class.java) { UserModel() }
  // Throws ClassCastException unless the project's UserManager is a ThinClientUserManager.
  val userManager = UserManager.getInstance(session.project) as ThinClientUserManager
  // Set before binding, because registerUser compares a user with myClientId only when that user
  // is added.
  userManager.myClientId = session.clientId
  userManager.bindWithModel(model)
}
