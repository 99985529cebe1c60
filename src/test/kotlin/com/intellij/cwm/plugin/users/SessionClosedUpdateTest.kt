/*
 * Checks that closing one client's application session removes that client from the active-clients
 * map of every project session of the client that remains. Clients a and b each have sessions in
 * both projects, and b's maps start out holding both ids.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SessionClosedUpdateTest {
  @Test
  fun closedClientLeavesEveryActiveClientsList() {
    application.loadPlugin("META-INF/plugin.xml")
    val projects = listOf(Project("p1"), Project("p2")).onEach { application.invokeAndWait { it.open() } }
    val a = ClientSessionsManager.openAppSession(ClientId("a"))
    val b = ClientSessionsManager.openAppSession(ClientId("b"))
    projects.forEach { a.openProjectSession(it) }
    val bSessions = projects.map { b.openProjectSession(it) }
    bSessions.forEach { it.protocolModel.cwmActiveClientsModel.activeClients.putAll(mapOf("a" to "A", "b" to "B")) }

    ClientSessionsManager.closeAppSession(a)
    // Waits until the UI thread has run everything queued before it, so any update posted there on
    // close is done before the check.
    application.invokeAndWait {}

    assertEquals(listOf(setOf("b"), setOf("b")), bSessions.map { it.protocolModel.cwmActiveClientsModel.activeClients.keys })
    ClientSessionsManager.closeAppSession(b)
    application.invokeAndWait { projects.forEach { it.close() } }
  }
}
