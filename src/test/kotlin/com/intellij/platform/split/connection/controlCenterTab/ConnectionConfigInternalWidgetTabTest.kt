/*
 * Drives the frontend's internal connection widget tab through the UI-automation control tree it
 * builds, against a live Wire to a loopback echo peer. The single test walks the tab's states in
 * order: disabled, enabled by its checkbox, edited, reset by its link, with a panel folded, and
 * after its last plain button. Each step checks the wire's delay, the stored state and settings,
 * and which parts are visible. JUnit makes a new instance for each test, so each test gets its own
 * lifetime, project, peer and wire.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.config.settings.ConnectionSettings
import com.intellij.platform.split.connection.core.storage.wire.Wire
import com.intellij.platform.split.connection.core.storage.wire.WireStorage
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnectionConfigInternalWidgetTabTest {
  /**
   * Lists controls depth-first, each parent before its children; the destructuring and the first
   * and last lookups below rely on this order.
   */
  private fun BeControl.all(): List<BeControl> = listOf(this) + children.flatMap { it.all() }

  private val lifetime = LifetimeDefinition()
  private val project = Project("widget")
  private val wire: Wire

  // A client whose wire runs to a peer answering every ping on a loopback socket.
  init {
    application.loadPlugin("META-INF/frontend.xml")
    project.open()
    // Port 0 lets the system pick a free port; the wire's socket factory reads it back through
    // localPort.
    val peer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    thread(isDaemon = true) {
      // Echoes each connection on its own daemon thread. runCatching swallows the error raised
      // when either side closes the socket.
      while (true) peer.accept().let { socket -> thread(isDaemon = true) { runCatching { socket.getInputStream().transferTo(socket.getOutputStream()) } } }
    }
    wire = Wire("test") { Socket(peer.inetAddress, peer.localPort) }
    service<WireStorage>().register(ClientId.localId, wire)
    // Waits at most 50 × 100 ms = 5 s for the wire to connect, then goes on either way.
    repeat(50) { if (!wire.state().connected.value) Thread.sleep(100) }
  }

  @AfterEach
  fun tearDown() {
    // Ends the lifetime the tab's control was built with before the wire is dropped.
    lifetime.terminate()
    wire.dropWire()
    project.close()
  }

  @Test
  fun `the tab shows its panels when enabled, applies a direct delay to the wire and the state, resets, folds its panels without asking for a reset, keeps working once the wire is dropped`() {
    val state = service<ConnectionConfigurationWidgetService>().state
    application.invokeAndWait {
      val root = FrontendConnectionConfigInternalWidgetTab().getControl(lifetime, project)
      // The root's single child holds three controls: an ignored first one, the text shown while
      // disabled, and the panels.
      val (_, disabledText, panels) = root.children.single().children
      val (direct, _, idle) = root.all().filterIsInstance<BeTextBox>()
      val link = root.all().filterIsInstance<BeLink>().single()
      assertFalse(panels.visible.value)
      // While the tab is disabled, an entered delay must not reach the wire. It is set back to 0
      // so that enabling starts from the defaults.
      direct.textProperty.set("300")
      assertEquals(Duration.ZERO, wire.state().session()!!.delayHandler().delay)
      direct.textProperty.set("0")

      root.all().filterIsInstance<BeCheckbox>().single().checked.set(true)
      assertTrue(panels.visible.value)
      assertFalse(disabledText.visible.value)
      assertFalse(link.visible.value)

      direct.textProperty.set("200")
      // Worked case: entering 200 gives the wire a 100 ms delay, while the state keeps 200.
      assertEquals(100.milliseconds, wire.state().session()!!.delayHandler().delay)
      assertEquals(200L, state.delayPingDirect.value)
      assertTrue(link.visible.value)

      for (wrong in listOf("abc", "-1")) {
        idle.textProperty.set(wrong)
        assertNotNull(idle.validationMessage.value, wrong)
      }
      idle.textProperty.set("7")
      assertNull(idle.validationMessage.value)
      assertEquals(7.seconds, ConnectionSettings.connectionIdleTimeout().value)

      // Reset is expected to bring the wire's delay, the idle timeout (10 s) and every stored
      // property back to their defaults.
      link.click()
      assertEquals(Duration.ZERO, wire.state().session()!!.delayHandler().delay)
      assertEquals(10.seconds, ConnectionSettings.connectionIdleTimeout().value)
      assertTrue(state.__getProperties().all { it.isEqualToDefault() })
      assertFalse(link.visible.value)

      // Folding a panel must not count as a change from default: after 5 and then back to 0, the
      // link stays hidden.
      root.all().filterIsInstance<BeCollapsiblePanel>().first().isExpanded().set(false)
      direct.textProperty.set("5")
      direct.textProperty.set("0")
      assertFalse(link.visible.value)

      // filterIsInstance of BeButton also returns links, so they are skipped here. After the last
      // plain button is clicked, an edit must still show the reset link.
      root.all().filterIsInstance<BeButton>().last { it !is BeLink }.click()
      direct.textProperty.set("5")
      assertTrue(link.visible.value)
    }
  }
}
