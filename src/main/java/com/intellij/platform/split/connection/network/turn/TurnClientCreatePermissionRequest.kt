/*
 * Records a permission for the given peer address on the TURN client after a create-permission
 * response, then returns the response unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.TransportAddress
import org.ice4j.message.Message

context(turnClient: TurnClient)
internal suspend fun handleCreatePermissionResponse(message: Message, transportPeerAddress: TransportAddress): Message {
    turnClient.updatePeerPermissions(transportPeerAddress)
    return message
}
