package com.intellij.platform.split.connection.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

/**
 * A datagram socket whose receivers subscribe per sender address.
 */
interface IDatagramSocketWrapper {
  val localAddress: InetSocketAddress

  fun send(data: ByteArray, address: InetSocketAddress)

  /** Calls [handler] with each packet received from [address] while [lifetime] is alive. */
  fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)
}
