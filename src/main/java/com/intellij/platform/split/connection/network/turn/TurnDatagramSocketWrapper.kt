/*
 * Ties a datagram socket to one TURN server address, so every send goes to that server and packet
 * handlers are registered only for that address. The channel map is concurrent state meant to be
 * read and filled by code outside this class.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

private val logger: Logger = logger<TurnDatagramSocketWrapper>()

/**
 * The socket a [TurnClient] talks to its server through, with the channels bound on it.
 */
class TurnDatagramSocketWrapper(private val socket: IDatagramSocketWrapper, val serverAddress: InetSocketAddress) {
  // Char serves as an unsigned 16-bit key holding the channel number.
  val peersByChannel: ConcurrentHashMap<Char, ChannelInfo> = ConcurrentHashMap()

  fun send(data: ByteArray) {
    logger.trace { "Sending ${data.size} bytes from ${socket.localAddress} to $serverAddress" }
    socket.send(data, serverAddress)
  }

  fun adviseOnServerPackets(lifetime: Lifetime, handler: (ByteArray) -> Unit) =
    socket.adviseOnSpecificAddressPackets(lifetime, serverAddress, handler)
}
