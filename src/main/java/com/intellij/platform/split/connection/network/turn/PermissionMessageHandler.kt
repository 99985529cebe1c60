/*
 * When invoked with any message, this handler records the request's transport peer address through
 * updatePeerPermissions on the TurnClient, then returns that same message unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.message.request.CreatePermissionRequest
import org.ice4j.message.Message

private class PermissionMessageHandler(
  private val turnClient: TurnClient,
  private val request: CreatePermissionRequest,
) {
  suspend operator fun invoke(message: Message): Message {
    turnClient.updatePeerPermissions(request.transportPeerAddress)
    return message
  }
}
