/*
 * Checks TurnClient over a TurnDatagramSocketWrapper that sends through a loopback UDP socket to a
 * TURN server on port 3478. An allocation with a bound channel is expected to be kept alive by
 * refreshes. A wrong password is expected to fail allocation and leave no allocation active. Each
 * test gets a new instance, and so its own lifetime and socket.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.UdpDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.data.ChannelState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

// Needs coturn on 127.0.0.1:3478 with user cwm:cwm-secret and --max-allocate-lifetime=4 (see .ci/run).
class TurnClientTest {
  private val lifetime = LifetimeDefinition()
  private val socket = TurnDatagramSocketWrapper(UdpDatagramSocketWrapper(lifetime, InetSocketAddress("127.0.0.1", 0)),
                                                 InetSocketAddress("127.0.0.1", 3478))

  @AfterEach
  fun tearDown() = lifetime.terminate()

  @Test
  fun `allocation and channel are kept alive`() {
    val client = TurnClient(lifetime, socket, "cwm", "cwm-secret", 4.seconds, 4.seconds)
    val peer = TransportAddress("127.0.0.1", 5000, Transport.UDP)
    // Binds channel 0x4000, the first channel number TURN allows, to a peer once the allocation
    // exists; the block returns the allocation.
    val allocation = runBlocking { client.allocate().also { client.channelBind('\u4000', peer) } }
    assertTrue(allocation.lifetime.isAlive)
    val channel = socket.peersByChannel.getValue('\u4000')
    assertEquals(ChannelState.ACTIVE, channel.state.value)
    for (expiry in listOf(allocation.expiresAt, channel.expiresAt)) {
      val firstExpiry = expiry.value
      val refreshed = CompletableFuture<Long>()
      expiry.change.advise(lifetime) { refreshed.complete(it) }
      // Allocations are capped at 4 s, so a wait of up to 8 s leaves room for a refresh, which
      // should move the expiry later. Only the first change counts.
      assertTrue(refreshed.get(8, TimeUnit.SECONDS) > firstExpiry)
    }
  }

  @Test
  fun `wrong password is refused`() {
    val client = TurnClient(lifetime, socket, "cwm", "wrong")
    assertThrows<TurnError> { runBlocking { client.allocate() } }
    assertNull(client.activeAllocationOrNull)
  }
}
