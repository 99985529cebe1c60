// Stand-in for the host IDE's notifications: a notice with its actions, published to the listeners of the project's bus.
package com.intellij.notification

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

class NotificationAction(val text: String, val perform: () -> Unit)

class Notification(val title: String, val content: String, val actions: List<NotificationAction> = emptyList()) {
  fun notify(project: Project) = project.messageBus.syncPublisher(Notifications.TOPIC).notify(this)
}

interface Notifications {
  fun notify(notification: Notification)

  companion object {
    val TOPIC = Topic("notifications", Notifications::class.java)
  }
}
