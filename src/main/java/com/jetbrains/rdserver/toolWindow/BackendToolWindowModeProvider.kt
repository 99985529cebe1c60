package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

enum class BackendToolWindowMode {
  SUPPORTED, UNSUPPORTED;

  val isUnsupported: Boolean get() = this == UNSUPPORTED
}

// How the backend can show a project's tool windows to the guests following the host.
object BackendToolWindowModeProvider {
  private val unsupported = ConcurrentHashMap<Project, MutableSet<String>>()

  // Declares a tool window whose content the backend can't show to followers.
  fun markUnsupported(project: Project, toolWindowId: String) {
    unsupported.computeIfAbsent(project) { ConcurrentHashMap.newKeySet() }.add(toolWindowId)
  }

  fun getBackendToolWindowMode(toolWindowId: String, session: ClientProjectSession): BackendToolWindowMode =
    if (unsupported[session.project]?.contains(toolWindowId) == true) BackendToolWindowMode.UNSUPPORTED else BackendToolWindowMode.SUPPORTED
}
