/*
 * Handles a channel-bind response by marking the channel for this number and peer active and
 * restarting its lifetime.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelState
import org.ice4j.TransportAddress
import org.ice4j.message.Message

/**
 * activates corresponding channel
 */
context(turnClient: TurnClient)
internal suspend fun handleChannelBindResponse(message: Message, channelNumber: Char, peerAddress: TransportAddress): Message {
    // The channel record is fetched or added, so a channel without an entry is still activated.
    val channelInfo = turnClient.getOrPutChannelInfo(channelNumber, peerAddress)
    channelInfo.state.set(ChannelState.ACTIVE)
    // The lifetime is counted from when the response is handled, not from when the request was
    // sent.
    channelInfo.updateChannelLifetimeFromNow()
    return message
}
