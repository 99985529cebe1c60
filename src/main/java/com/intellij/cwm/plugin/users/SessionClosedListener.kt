package com.intellij.cwm.plugin.users

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionListener
import com.intellij.util.ui.update.MergingUpdateQueue

// Queues the removal of a remote client whose session closed from the active clients of the other sessions.
class SessionClosedListener : ClientSessionListener {
  override fun sessionClosed(session: ClientAppSession) {
    // Local sessions are ignored; the removal runs later from the queue, not inside this call.
    if (session.kind == ClientKind.REMOTE) queue.queue(SessionClosedUpdate(session.clientId))
  }

  private companion object {
    /**
     * One queue is shared by all instances, so updates from every listener merge.
     */
    val queue = MergingUpdateQueue("SessionClosed")
  }
}
