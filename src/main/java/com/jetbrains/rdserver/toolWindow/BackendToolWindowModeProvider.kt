package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class BackendToolWindowMode(val isUnsupported: Boolean)

// How the backend can show a project's tool windows to the guests following the host.
object BackendToolWindowModeProvider {
  /**
   * Keyed by project and tool window id together.
   */
  private val unsupported = ConcurrentHashMap.newKeySet<Pair<Project, String>>()

  // Declares a tool window whose content the backend can't show to followers.
  fun markUnsupported(project: Project, toolWindowId: String) = unsupported.add(project to toolWindowId)

  fun getBackendToolWindowMode(toolWindowId: String, session: ClientProjectSession) =
    BackendToolWindowMode(session.project to toolWindowId in unsupported)
}
