/*
 * Checks ThinClientUserManager against a UserModel bound to it. The model's users and its followed
 * user are expected to show up in the manager. A following request from another user is expected
 * to raise a notice whose first action makes that user the one followed, and model changes the
 * manager cannot match are expected to throw. Notices are caught on the project's bus, and the
 * listener runs each notice's first action at once, as a user accepting it would. The second test
 * also opens an unattended-host control session and expects the guest's last action to send a
 * removal for that guest.
 */
package com.intellij.cwm.frontend.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost
import com.jetbrains.thinclient.unattendedHost.UnattendedHostControlModel
import com.jetbrains.thinclient.unattendedHost.UnattendedHostControlSession
import com.jetbrains.thinclient.unattendedHost.UnattendedHostSessionModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ThinClientUserManagerTest {
  @Test
  fun `mirrors the model's users, follows its lead and starts following on request`() {
    // Registers the frontend's services from its plugin descriptor; without this the service
    // lookup behind UserManager.getInstance would find no implementation and fail.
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
    // The expected names show angle brackets dropped, so the name wrapped in b tags becomes
    // "bguestb". Users are listed in the order they were added, because lists are compared.
    assertEquals(listOf("host", "bguestb"), manager.users.values.map { it.name })

    model.follow.value = guest.userId
    assertEquals(guest.userId, manager.lead.value?.userId)

    model.followingRequest.fire(RdUserFollowingRequest(host.userId, false))
    // Exactly one notice is expected. By now the listener has already run its first action, so the
    // checks below see the accepted request.
    assertEquals(listOf("host asks you to follow them"), notices)
    assertEquals(host.userId, model.follow.value)
    assertEquals(host, manager.lead.value)
    project.close()
  }

  @Test
  fun `own requests are not taken for the host's, wrong ids fail, guests get a kick action`() {
    application.loadPlugin("META-INF/frontend.xml")
    val project = Project("users-errors").open()
    val manager = UserManager.getInstance(project) as ThinClientUserManager
    val model = UserModel()
    manager.bindWithModel(model)
    // Gives the host the local client's id, so the manager sees this user as itself.
    val host = RdUserModel(RdUserId(ClientId.localId.value), "host", 0)
    val guest = RdUserModel(RdUserId("guest"), "guest", 1)
    listOf(host, guest).forEach { model.users[it.userId] = it }

    // Asking to follow the user whose id is the local one is expected to leave the model's follow
    // unset.
    manager.requestFollowing(host, true)
    assertNull(model.follow.value)
    // Model events the manager cannot match are expected to throw IllegalStateException: a stop
    // request for the guest, and a follower id that belongs to no known user.
    assertThrows<IllegalStateException> { model.stopFollowingRequest.fire(guest.userId) }
    assertThrows<IllegalStateException> { model.followers[0] = RdUserId("nobody") }

    // With no control session open, no Separator is expected among the guest's actions.
    assertTrue(manager.createUserActions(guest).none { it is Separator })
    val controller = UnattendedHostSessionModel()
    // Publishes a controller's view of the host's session; the handler below hears removals
    // through its removeUser signal.
    ThinClientUnattendedHostControlHost.getInstance().session.value =
      UnattendedHostControlSession(UnattendedHostControlModel().apply { session.value = controller })
    val removed = ArrayList<RdUserId>()
    controller.removeUser.advise(project.lifetime) { removed.add(it) }
    // The guest's last action is expected to ask the controller to remove that guest, and
    // removeUser must fire before this call returns.
    manager.createUserActions(guest).last().actionPerformed(AnActionEvent(project))
    assertEquals(listOf(guest.userId), removed)
    // Even with a controller present, the host, being the local user, is expected to get no
    // Separator.
    assertTrue(manager.createUserActions(host).none { it is Separator })
    project.close()
  }
}
