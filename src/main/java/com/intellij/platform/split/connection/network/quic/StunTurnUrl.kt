/*
 * Parses STUN and TURN server URLs into host, optional port and protocol, dropping any query.
 */
package com.intellij.platform.split.connection.network.quic

/** A server URL such as `stun:host[:port]` or `turn:host[:port][?transport=udp]`. */
data class StunTurnUrl(val host: String, val port: Int?, val protocol: Protocol) {
  enum class Protocol { STUN, TURN }

  val portNotNull: Int get() = port ?: 3478

  override fun toString() = "${protocol.name.lowercase()}:$host:$portNotNull"

  companion object {
    fun parse(url: String): StunTurnUrl {
      // For "turn:host:3479?transport=udp" this gives "host:3479". A missing port leaves port
      // null, which portNotNull reads as 3478, and an unknown scheme makes valueOf throw.
      val hostPort = url.substringAfter(':', "").substringBefore('?')
      val protocol = Protocol.valueOf(url.substringBefore(':').uppercase())
      return StunTurnUrl(hostPort.substringBefore(':'), hostPort.substringAfter(':', "").toIntOrNull(), protocol)
    }
  }
}
