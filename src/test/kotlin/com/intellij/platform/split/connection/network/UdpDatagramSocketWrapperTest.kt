/*
 * Checks that a UdpDatagramSocketWrapper hands packets to a handler advised for one sender's
 * address, and only while that handler's lifetime lasts. All three wrappers bind loopback on ports
 * the system picks.
 */
package com.intellij.platform.split.connection.network

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class UdpDatagramSocketWrapperTest {
  @Test
  fun `packets reach only the handlers of their sender, and only while advised`() {
    val lifetime = LifetimeDefinition()
    val (wrapper, first, second) = List(3) { UdpDatagramSocketWrapper(lifetime, InetSocketAddress("127.0.0.1", 0)) }
    val received = LinkedBlockingQueue<String>()
    val handlerLifetime = lifetime.createNested()
    wrapper.adviseOnSpecificAddressPackets(handlerLifetime, first.localAddress) { received.add(String(it)) }

    second.send("from second".toByteArray(), wrapper.localAddress)
    first.send("from first".toByteArray(), wrapper.localAddress)
    // The second peer's packet was sent first. Getting "from first" as the first item therefore
    // shows that the second peer's packet was not handed over.
    assertEquals("from first", received.poll(2, TimeUnit.SECONDS))

    handlerLifetime.terminate()
    first.send("too late".toByteArray(), wrapper.localAddress)
    assertNull(received.poll(300, TimeUnit.MILLISECONDS))
    lifetime.terminate()
  }
}
