package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

object UserNotifications {
  // A forced request is followed at once with a notice; otherwise the user is asked.
  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, onAccept: () -> Unit) {
    // A forced request runs onAccept at once, before this returns.
    if (force) {
      Notification("Following", "You follow ${user.name} now, at their request").notify(project)
      onAccept()
    }
    else {
      // Otherwise onAccept runs only if the user picks the action; an ignored notice changes
      // nothing.
      Notification("Following", "${user.name} asks you to follow them",
                   listOf(NotificationAction("Follow ${user.name}", onAccept))).notify(project)
    }
  }

  fun showFollowingRetargetNotification(project: Project, from: RdUserModel, to: RdUserModel) =
    Notification("Following", "${from.name} follows ${to.name}, so you follow ${to.name} now").notify(project)
}

// Marks the following requests this side fires itself, so that their echo is not taken for the other side's.
object UserRequestFollowingCookie {
  /**
   * A per-thread counter: nested using calls stay local until the outermost ends, and changes made
   * on other threads are not marked.
   */
  private val depth = ThreadLocal.withInitial { 0 }

  fun isLocalChange(): Boolean = depth.get() > 0

  fun using(action: () -> Unit) {
    depth.set(depth.get() + 1)
    try {
      action()
    }
    finally {
      // Decreased in finally, so a throwing action does not leave the thread marked.
      depth.set(depth.get() - 1)
    }
  }
}

// The host's user has the host's local client id.
fun RdUserModel.isHost(): Boolean = userId.clientIdValue == ClientId.localId.value
