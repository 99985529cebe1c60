import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenterTab.FrontendConnectionConfigInternalWidgetTab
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

// The client's part: the control center shows the connection tab of a client whose wire runs to an in-process peer
// playing the host (it answers every ping on a loopback socket). Steps act on the shown controls as a user would.
fun widgetCommand(args: List<String>) {
  application.loadPlugin("META-INF/frontend.xml")
  val project = Project("widget").open()
  val peer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  thread(isDaemon = true) {
    while (true) peer.accept().let { socket -> thread(isDaemon = true) { runCatching { socket.getInputStream().transferTo(socket.getOutputStream()) } } }
  }
  val lifetime = LifetimeDefinition()
  val wire = Wire("client wire") { Socket(peer.inetAddress, peer.localPort) }
  service<WireStorage>().register(ClientId.localId, wire)
  wire.state().connectionState().advise(lifetime) { println("(the wire is $it)") }
  lateinit var control: BeControl
  application.invokeAndWait { control = FrontendConnectionConfigInternalWidgetTab().getControl(lifetime, project) }
  for (step in listOf("") + args) {
    if (step.isNotEmpty()) {
      println("> $step")
      application.invokeAndWait { runCatching { applyStep(control, step) }.onFailure { println("failed: ${it.message}") } }
    }
    Thread.sleep(1500) // a ping or two
    application.invokeAndWait { printControl(control, "") }
  }
  lifetime.terminate()
  project.close()
}

private fun applyStep(root: BeControl, step: String) {
  val value = step.substringAfter('=')
  val shown = shownControls(root)
  fun textBox(index: Int) = shown.filterIsInstance<BeTextBox>().getOrNull(index)?.textProperty ?: error("the text box is not shown")
  fun button(index: Int) = shown.filterIsInstance<BeButton>().filter { it !is BeLink }.getOrNull(index) ?: error("the button is not shown")
  when (step.substringBefore('=')) {
    "enable" -> shown.filterIsInstance<BeCheckbox>().single().checked.set(true)
    "direct" -> textBox(0).set(value)
    "ui" -> textBox(1).set(value)
    "idle" -> textBox(2).set(value)
    "reset" -> (shown.filterIsInstance<BeLink>().singleOrNull() ?: error("the reset link is not shown")).click()
    "drop-transport" -> button(0).click()
    "drop-wire" -> button(1).click()
    else -> error("unknown step (enable, direct=MS, ui=MS, idle=N, reset, drop-wire, drop-transport)")
  }
}

private fun shownControls(control: BeControl): List<BeControl> = when {
  !control.visible.value -> emptyList()
  control is BeCollapsiblePanel && !control.isExpanded().value -> listOf(control)
  else -> listOf(control) + control.children.flatMap { shownControls(it) }
}

private fun printControl(control: BeControl, indent: String) {
  val state = when (control) {
    is BeCheckbox -> if (control.checked.value) " [x]" else " [ ]"
    is BeTextBox -> control.validationMessage.value?.let { " ! $it" } ?: ""
    is BeCollapsiblePanel -> if (control.isExpanded().value) "" else " (collapsed)"
    else -> ""
  }
  println("$indent${control.kind}${control.text?.let { " \"$it\"" } ?: ""}$state${if (control.visible.value) "" else " (hidden)"}")
  if (control in shownControls(control)) control.children.forEach { printControl(it, "$indent  ") }
}
