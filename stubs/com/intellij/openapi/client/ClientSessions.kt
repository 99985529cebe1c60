// Stand-in for the host IDE's client sessions: one application session per client, one project session per open project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

/**
 * This stub knows only LOCAL, REMOTE and ALL. The platform's ClientKind also has controller and
 * guest kinds, which REMOTE matches there.
 */
enum class ClientKind {
  LOCAL, REMOTE, ALL;

  fun matches(kind: ClientKind) = this == ALL || this == kind
}

class ClientAppSession(val clientId: ClientId, val kind: ClientKind) : ComponentManager() {
  private val projectSessions = CopyOnWriteArrayList<ClientProjectSession>()

  fun getProjectSessions(): List<ClientProjectSession> = projectSessions

  fun openProjectSession(project: Project) = ClientProjectSession(clientId, project, this).also { projectSessions.add(it) }

  override fun toString() = "ClientAppSession($clientId)"
}

class ClientProjectSession(val clientId: ClientId, val project: Project, val appSession: ClientAppSession) : ComponentManager() {
  override fun toString() = "ClientProjectSession($clientId, ${project.name})"
}

object ClientSessionsManager {
  private val sessions = CopyOnWriteArrayList(listOf(ClientAppSession(ClientId.localId, ClientKind.LOCAL)))

  fun getAppSessions(kind: ClientKind): List<ClientAppSession> = sessions.filter { kind.matches(it.kind) }

  fun getAppSession(clientId: ClientId): ClientAppSession? = sessions.firstOrNull { it.clientId == clientId }

  fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? =
    getAppSession(clientId)?.getProjectSessions()?.firstOrNull { it.project == project }

  fun openAppSession(clientId: ClientId, kind: ClientKind = ClientKind.REMOTE) = ClientAppSession(clientId, kind).also { sessions.add(it) }

  fun closeAppSession(session: ClientAppSession) = sessions.remove(session).also {
    if (it) application.messageBus.syncPublisher(ClientSessionListener.TOPIC).sessionClosed(session)
  }
}

// Told on the application's bus when a client's session has closed.
interface ClientSessionListener {
  fun sessionClosed(session: ClientAppSession) {}

  companion object {
    @JvmField
    val TOPIC = Topic("client sessions", ClientSessionListener::class.java)
  }
}

object ClientSessionsUtil {
  fun forEachSession(application: Application, kind: ClientKind, action: (ClientAppSession) -> Unit) =
    ClientSessionsManager.getAppSessions(kind).forEach(action)

  // The session of the client the current work is done for, the local one by default.
  fun getCurrentSession(application: Application): ClientAppSession =
    ClientSessionsManager.getAppSession(ClientId.currentOrNull ?: ClientId.localId) ?: ClientSessionsManager.getAppSession(ClientId.localId)!!
}
