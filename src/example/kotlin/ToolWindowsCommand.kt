import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

// The IDE's part: tool windows (ids ending in '!' unsupported for followers) shown, the last one later; a guest follows the host and stops.
fun toolWindowsCommand(args: List<String>) = application.invokeAndWait {
  application.loadPlugin("META-INF/plugin.xml")
  val project = Project("demo").open()
  val manager = ToolWindowManager.getInstance(project)
  val ids = args.map { it.removeSuffix("!") }
  args.filter { it.endsWith("!") }.forEach { BackendToolWindowModeProvider.markUnsupported(project, it.removeSuffix("!")) }
  ids.dropLast(1).forEach { manager.registerToolWindow(it).show() }
  fun header(id: String) = (manager.getToolWindow(id) as ToolWindowEx).decorator.headerComponent as? EditorNotificationPanel
  fun print(step: String) = println("$step: " + manager.toolWindowIds.joinToString { id ->
    "$id " + (header(id)?.let { "[${it.text} | ${it.toolTipText}]" } ?: "[]") })
  val followMe = FollowMeManager.getInstance(project)
  val guest = ClientId("guest")
  fun follow() = LifetimeDefinition().also { followMe.registerUser(it, guest, "Guest"); followMe.registerFollower(guest, ClientId.localId) }
  val session = follow()
  print("guest follows")
  ids.lastOrNull()?.let { manager.registerToolWindow(it).show(); print("$it shown") }
  ids.firstOrNull { header(it) != null }?.let { header(it)!!.closeAction!!.run(); manager.getToolWindow(it)!!.show(); print("$it warning closed, shown again") }
  followMe.unregisterFollower(guest)
  print("guest stops following")
  session.terminate() // the session ends: closed warnings may come back
  follow().also { print("new session, guest follows") }.terminate()
  project.close()
}
