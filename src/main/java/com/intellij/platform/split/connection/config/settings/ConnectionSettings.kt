package com.intellij.platform.split.connection.config.settings

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class ConnectionSetting(val name: String, val defaultValue: Duration) {
  /**
   * Volatile, so a value set from the widget reaches the threads that read it.
   */
  @Volatile
  var value: Duration = defaultValue
    /**
     * Outside this module the value changes only through the setters below.
     */
    internal set
}

// Timings of the client's connection to the host.
object ConnectionSettings {
  /**
   * With the default 1 s interval, a 10 s timeout means ten unanswered pings.
   */
  private val connectionIdleTimeout = ConnectionSetting("Connection idle timeout", 10.seconds)
  private val pingsInterval = ConnectionSetting("Pings interval", 1.seconds)
  private val transportLifetimeTerminationDelay = ConnectionSetting("Transport lifetime termination delay", 2.seconds)

  // How long the wire waits for an answer before it takes its transport for lost.
  fun connectionIdleTimeout() = connectionIdleTimeout
  fun pingsInterval() = pingsInterval
  // How long a dropped transport stays open for what is still under way on it.
  fun transportLifetimeTerminationDelay() = transportLifetimeTerminationDelay

  /**
   * Each setter takes the value as given, with no bounds.
   */
  fun setConnectionIdleTimeout(value: Duration) { connectionIdleTimeout.value = value }
  fun setPingsInterval(value: Duration) { pingsInterval.value = value }
  fun setTransportLifetimeTerminationDelay(value: Duration) { transportLifetimeTerminationDelay.value = value }
}
