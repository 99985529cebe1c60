/*
 * Wraps a TURN CreatePermission request for one peer address, built with a new transaction id on
 * each call to create.
 */
package com.intellij.platform.split.connection.network.turn.message.request

import org.ice4j.TransportAddress
import org.ice4j.message.MessageFactory

class CreatePermissionRequest(val transportPeerAddress: TransportAddress) {
  fun create() = TurnRequestCreator.createWithId("create permission") {
    MessageFactory.createCreatePermissionRequest(transportPeerAddress, it)
  }
}
