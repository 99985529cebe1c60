/*
 * Checks that a tool window marked unsupported for the backend gets a warning panel in its header
 * while a guest follows the local user, and only then. The first test expects the panel on
 * Terminal but not on Project, and expects it gone once the following stops. The second expects
 * windows shown after following began to get the panel too. It also expects a closed panel to stay
 * closed until that following session ends and a new one begins.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BackendToolwindowUnsupportedNotificationTrackerTest {
  @Test
  fun warningOnUnsupportedToolWindowWhileGuestFollows() = application.invokeAndWait {
    application.loadPlugin("META-INF/plugin.xml")
    val project = Project("tw").open()
    val manager = ToolWindowManager.getInstance(project)
    BackendToolWindowModeProvider.markUnsupported(project, "Terminal")
    listOf("Project", "Terminal").forEach { manager.registerToolWindow(it).show() }
    // The header is expected to be null or a notification panel; any other header component would
    // make the cast throw.
    fun header(id: String) = (manager.getToolWindow(id) as ToolWindowEx).decorator.headerComponent as EditorNotificationPanel?
    val followMe = FollowMeManager.getInstance(project)
    val guest = ClientId("guest")
    val guestLifetime = LifetimeDefinition()
    followMe.registerUser(guestLifetime, guest, "Guest")
    followMe.registerFollower(guest, ClientId.localId)

    assertEquals(CodeWithMeBackendBundle.message("toolwindow.unsupported.for.followers.text"), header("Terminal")?.text)
    assertNull(header("Project"))
    followMe.unregisterFollower(guest)
    assertNull(header("Terminal"))
    guestLifetime.terminate()
    project.close()
  }

  @Test
  fun closedWarningStaysAwayUntilTheSessionEnds() = application.invokeAndWait {
    application.loadPlugin("META-INF/plugin.xml")
    val project = Project("tw-closed").open()
    val manager = ToolWindowManager.getInstance(project)
    listOf("Terminal", "Build").forEach { BackendToolWindowModeProvider.markUnsupported(project, it) }
    manager.registerToolWindow("Terminal").show()
    fun header(id: String) = (manager.getToolWindow(id) as ToolWindowEx).decorator.headerComponent as EditorNotificationPanel?
    val followMe = FollowMeManager.getInstance(project)
    // Registers the user and makes it follow the local user. It returns the lifetime whose end is
    // expected to remove that user.
    fun follow(id: String) = LifetimeDefinition().also { followMe.registerUser(it, ClientId(id), id); followMe.registerFollower(ClientId(id), ClientId.localId) }
    val session = follow("guest")

    manager.registerToolWindow("Build").show()
    assertNotNull(header("Build"))
    // Runs the panel's own close action, as a user dismissing the warning would.
    header("Terminal")!!.closeAction!!.run()
    manager.getToolWindow("Terminal")!!.show()
    assertNull(header("Terminal"))

    // Ending the only follower's lifetime ends the session, so a new follower is expected to bring
    // the warning back.
    session.terminate()
    follow("last")
    assertNotNull(header("Terminal"))
    project.close()
  }
}
