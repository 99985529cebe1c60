/*
 * Checks StunConnector.getStunnedAddress against a STUN server on loopback, where the mapped
 * address it reports is the socket's own local address. When no server answers, it is expected to
 * return null once its timeout has passed.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.UdpDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

// Needs coturn listening on 127.0.0.1:3478 (see .ci/run).
class StunConnectorTest {
  private val lifetime = LifetimeDefinition()
  private val socket = UdpDatagramSocketWrapper(lifetime, InetSocketAddress("127.0.0.1", 0))

  @AfterEach
  fun tearDown() = lifetime.terminate()

  @Test
  fun `coturn tells the socket its own address while another server stays silent`() {
    // Port 3479 has no server, so the answer has to come from the second entry, whose port is left
    // null.
    val servers = listOf(StunTurnUrl.parse("stun:127.0.0.1:3479"), StunTurnUrl("127.0.0.1", null, StunTurnUrl.Protocol.STUN))
    assertEquals(socket.localAddress, runBlocking { StunConnector.getStunnedAddress(lifetime, servers, socket) })
  }

  @Test
  fun `no address when no server answers`() {
    val servers = listOf(StunTurnUrl.parse("stun:127.0.0.1:3479"))
    assertNull(runBlocking { StunConnector.getStunnedAddress(lifetime, servers, socket, Duration.ofSeconds(1)) })
  }
}
