/*
 * Removes one client's id from the active-clients list of each project of every remote application
 * session, run as a queued update keyed by that same id.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.application
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel

/**
 * The client id doubles as the update identity, so a merging queue treats updates for one client
 * as equal.
 */
class SessionClosedUpdate(private val currentClientId: ClientId) : Update(currentClientId) {

  override fun run() {
    // Only remote sessions are visited.
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) { appSession ->
      // drop the closed client from the active clients of every project session
      for (projectSession in appSession.getProjectSessions()) {
        projectSession.protocolModel.cwmActiveClientsModel.activeClients.remove(currentClientId.value)
      }
    }
  }
}
