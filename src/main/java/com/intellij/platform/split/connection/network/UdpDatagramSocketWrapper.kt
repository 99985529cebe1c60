/*
 * Wraps one bound UDP socket and routes each received packet to the handlers registered for its
 * sender's address. A single daemon thread reads into one 64 KiB buffer and copies each packet out
 * before dispatch, so handlers may keep the array. Packets from addresses with no handlers are
 * dropped. Each handler is removed when its own lifetime ends, and the socket closes with the
 * wrapper's lifetime, which also ends the loop.
 */
package com.intellij.platform.split.connection.network

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

private val logger = logger<UdpDatagramSocketWrapper>()

/** UDP socket open for [lifetime]; one receive loop hands each packet to the handlers of its sender. */
class UdpDatagramSocketWrapper(lifetime: Lifetime, bindAddress: InetSocketAddress) : IDatagramSocketWrapper {
  private val socket = DatagramSocket(bindAddress)
  private val handlers = ConcurrentHashMap<InetSocketAddress, CopyOnWriteArrayList<(ByteArray) -> Unit>>()

  override val localAddress = socket.localSocketAddress as InetSocketAddress

  init {
    lifetime.onTermination { socket.close() }
    thread(isDaemon = true, name = "UDP receive loop $localAddress") {
      val packet = DatagramPacket(ByteArray(65536), 65536)
      while (!socket.isClosed) {
        try {
          // The length is reset before every receive because receive shrinks it to the size of the
          // last packet.
          socket.receive(packet.apply { length = 65536 })
          val data = packet.data.copyOf(packet.length)
          handlers[packet.socketAddress as InetSocketAddress]?.forEach { it(data) }
        }
        catch (t: Throwable) {
          if (!socket.isClosed) logger.warn("Failed to handle a packet from ${packet.socketAddress}", t)
        }
      }
    }
  }

  override fun send(data: ByteArray, address: InetSocketAddress) = socket.send(DatagramPacket(data, data.size, address))

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    val list = handlers.getOrPut(address) { CopyOnWriteArrayList() }
    lifetime.bracketIfAlive({ list.add(handler) }, { list.remove(handler) })
  }
}
