/*
 * Tracks TURN channels and allocations with expiry times in epoch milliseconds. Each reports a
 * refresh as due once less than half its lifetime is left, and a channel does so only while it is
 * active.
 */
package com.intellij.platform.split.connection.network.turn.data

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import java.net.InetSocketAddress
import kotlin.time.Duration

enum class ChannelState { BINDING, ACTIVE }

private fun expiryIn(duration: Duration) = System.currentTimeMillis() + duration.inWholeMilliseconds

/** Less than half of [lifetime] is left until [expiresAt] (epoch ms). */
private fun isHalfGone(expiresAt: Long, lifetime: Duration) = expiresAt - System.currentTimeMillis() < lifetime.inWholeMilliseconds / 2

class ChannelInfo(val channelNumber: Char, val peerAddress: InetSocketAddress, private val channelLifetime: Duration) {
  val state = Property(ChannelState.BINDING)
  val expiresAt = Property(0L)

  /**
   * A channel still in BINDING never asks for a refresh. With 10-minute channels, an active one
   * asks once fewer than 5 minutes are left.
   */
  val isRefreshRequired: Boolean get() = state.value == ChannelState.ACTIVE && isHalfGone(expiresAt.value, channelLifetime)

  fun updateChannelLifetimeFromNow() = expiresAt.set(expiryIn(channelLifetime))
}

class TurnAllocation(val relayedAddress: InetSocketAddress, val lifetime: Lifetime, @Volatile var grantedLifetime: Duration) {
  val expiresAt = Property(expiryIn(grantedLifetime))

  val isRefreshRequired: Boolean get() = isHalfGone(expiresAt.value, grantedLifetime)

  /**
   * Sets the new expiry from the moment of the call, using the new grant.
   */
  fun updateLifetime(granted: Duration) {
    grantedLifetime = granted
    expiresAt.set(expiryIn(granted))
  }
}
