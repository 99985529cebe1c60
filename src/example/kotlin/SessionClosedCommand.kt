import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel

// The host's part: remote clients a and b with their project sessions, each listing both as active; then the given ones close.
fun sessionClosedCommand(args: List<String>) {
  application.loadPlugin("META-INF/plugin.xml")
  val project = Project("demo").also { application.invokeAndWait { it.open() } }
  for (id in listOf("a", "b")) ClientSessionsManager.openAppSession(ClientId(id)).openProjectSession(project)
  fun sessions() = ClientSessionsManager.getAppSessions(ClientKind.REMOTE).flatMap { it.getProjectSessions() }
  sessions().forEach { it.protocolModel.cwmActiveClientsModel.activeClients.putAll(mapOf("a" to "user a", "b" to "user b")) }
  fun print(step: String) = sessions().forEach { println("$step: session ${it.clientId}: active clients ${it.protocolModel.cwmActiveClientsModel.activeClients.keys}") }
  print("before")
  for (id in args) {
    val session = ClientSessionsManager.getAppSession(ClientId(id))?.takeIf { it.kind == ClientKind.REMOTE }
    if (session == null) println("no remote session of $id") else ClientSessionsManager.closeAppSession(session)
  }
  application.invokeAndWait {} // lets the queued updates run
  print("after")
  application.invokeAndWait { project.close() }
}
