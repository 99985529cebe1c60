package com.intellij.cwm.frontend.users

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.UserModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ThinClientUserManagerTest {
  @Test
  fun `mirrors the model's users, follows its lead and starts following on request`() {
    application.loadPlugin("META-INF/frontend.xml")
    val project = Project("users-test").open()
    val notices = ArrayList<String>()
    project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) {
        notices.add(notification.content)
        notification.actions.firstOrNull()?.perform?.invoke()
      }
    })
    val manager = UserManager.getInstance(project) as ThinClientUserManager
    val model = UserModel()
    manager.bindWithModel(model)
    val host = RdUserModel(RdUserId("host"), "host", 0)
    val guest = RdUserModel(RdUserId("guest"), "<b>guest</b>", 1)
    listOf(host, guest).forEach { model.users[it.userId] = it }
    assertEquals(listOf("host", "bguestb"), manager.users.values.map { it.name })

    model.follow.value = guest.userId
    assertEquals(guest.userId, manager.lead.value?.userId)

    model.followingRequest.fire(RdUserFollowingRequest(host.userId, false))
    assertEquals(listOf("host asks you to follow them"), notices)
    assertEquals(host.userId, model.follow.value)
    assertEquals(host, manager.lead.value)
    project.close()
  }
}
