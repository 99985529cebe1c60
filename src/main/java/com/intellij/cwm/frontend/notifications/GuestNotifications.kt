/*
 * Raises a "Following" notice in the project saying the host stopped this guest's following.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.notification.Notification
import com.intellij.openapi.project.Project

object GuestNotifications {
  fun showFollowingStoppedNotification(project: Project) =
    Notification("Following", "The host stopped your following").notify(project)
}
