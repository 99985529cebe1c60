package com.intellij.platform.split.connection.core.storage.wire

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.config.settings.ConnectionSettings
import com.intellij.platform.split.connection.core.ConnectingState
import com.intellij.platform.split.connection.widget.WireStats
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// The wires of the client sessions, one for each client.
class WireStorage {
  private val entries = ConcurrentHashMap<ClientId, WireEntry>()

  /**
   * Replaces any earlier entry for the same client without stopping the earlier wire.
   */
  fun register(clientId: ClientId, wire: Wire): WireEntry = WireEntry(wire).also { entries[clientId] = it }

  fun findEntry(clientId: ClientId): WireEntry? = entries[clientId]

  /**
   * Null when the client has no entry or its wire has no current transport.
   */
  fun findSession(clientId: ClientId): WireSession? = findEntry(clientId)?.wire()?.state()?.session()
}

class WireEntry(private val wire: Wire) {
  fun wire() = wire
}

/**
 * The session, the connecting state and the connected flag always change together through update.
 */
class WireState {
  val connected = Property(false)
  private val connectionState = Property(ConnectingState.Connecting)

  @Volatile
  private var session: WireSession? = null

  fun session() = session

  fun connectionState(): IPropertyView<ConnectingState> = connectionState

  /**
   * The session is stored before the state is published, so a listener reacting to Connected reads
   * the new session.
   */
  internal fun update(session: WireSession?, state: ConnectingState) {
    this.session = session
    connectionState.set(state)
    connected.set(state == ConnectingState.Connected)
  }
}

// Holds back every message of a session, both ways, for the set delay.
class DelayHandler {
  /**
   * Volatile because the ping coroutine reads it on an IO thread while setDelay may run on
   * another.
   */
  @Volatile
  internal var delay: Duration = Duration.ZERO
    private set

  fun setDelay(delay: Duration) {
    this.delay = delay
  }
}

// One transport of a wire: a socket to the other side that answers each ping with the same 8 bytes.
class WireSession internal constructor(private val socket: Socket, private val stats: WireStats) {
  /**
   * One per session, so a new transport starts with no delay.
   */
  private val delayHandler = DelayHandler()
  private val output = DataOutputStream(socket.getOutputStream())
  private val input = DataInputStream(socket.getInputStream())

  fun delayHandler() = delayHandler

  // The round trip of one ping in ms.
  internal suspend fun ping(start: Long): Int {
    // The delay is applied before sending and again after the answer, so a 100 ms delay adds at
    // least 200 ms to the round trip.
    delay(delayHandler.delay)
    output.writeLong(start)
    output.flush()
    stats.sent.addAndGet(Long.SIZE_BYTES.toLong())
    // A mismatched answer fails the session like a lost socket. A read longer than the socket
    // timeout also throws, as a SocketTimeoutException.
    if (input.readLong() != start) throw IOException("Wrong answer to a ping")
    stats.received.addAndGet(Long.SIZE_BYTES.toLong())
    delay(delayHandler.delay)
    // start comes from System.nanoTime, so this is the elapsed time in ms; 3_500_000 ns gives 3.
    return ((System.nanoTime() - start) / 1_000_000).toInt()
  }

  internal fun close() = socket.close()
}

// A connection to the other side that outlives its transports: a dropped transport is replaced by a new one, pings measure the round trip.
class Wire(name: String, private val connect: () -> Socket) {
  /**
   * Terminated only by dropWire. Termination stops the ping loop and unregisters the stats.
   */
  private val lifetime = LifetimeDefinition()
  private val state = WireState()
  private val stats = WireStats(name)
  val directPings: IProperty<Int> = Property(0)
  // Round trips until the answer is handled on the UI thread.
  val uiPings: IProperty<Int> = Property(0)

  fun state() = state

  init {
    WireStatsRegistryService.getInstance().register(lifetime, stats)
    // One coroutine per wire pings, and reconnects when there is no transport.
    lifetime.coroutineScope.launch(Dispatchers.IO) {
      while (isActive) {
        // With no current transport, for example after a loss or dropTransport, a new one is
        // opened here.
        val session = state.session() ?: openSession()
        if (session != null) {
          try {
            val start = System.nanoTime()
            directPings.set(session.ping(start))
            // Measured from the same start, so the value also includes the wait in the UI queue.
            application.invokeLater { uiPings.set(((System.nanoTime() - start) / 1_000_000).toInt()) }
          }
          catch (e: IOException) {
            // Clears the state only if it still holds this session; a session already replaced by
            // dropTransport or a newer one is left alone.
            if (state.session() === session) {
              logger.info("Transport lost: ${e.message}")
              state.update(null, ConnectingState.Connecting)
            }
            // Closed in every case, even when the state had already moved on.
            session.close()
          }
        }
        // Read on each round, so a changed interval applies from the next ping. It is also the
        // pause before retrying a failed connect.
        delay(ConnectionSettings.pingsInterval().value)
      }
    }
  }

  private fun openSession(): WireSession? = try {
    // Bounds how long ping waits for an answer; a 30 s idle timeout gives 30000 ms. A value of 0
    // means no timeout, as with any Java socket.
    val socket = connect().apply { soTimeout = ConnectionSettings.connectionIdleTimeout().value.inWholeMilliseconds.toInt() }
    WireSession(socket, stats).also { state.update(it, ConnectingState.Connected) }
  }
  catch (e: IOException) {
    logger.info("No transport: ${e.message}")
    null
  }

  // The wire waits for a new transport; the old one is closed after the termination delay.
  fun dropTransport() {
    // Does nothing without a current transport.
    val session = state.session() ?: return
    // Cleared first, so the loop opens a new transport on its next round while the old one stays
    // open until the delay ends.
    state.update(null, ConnectingState.Connecting)
    // Runs in the wire's lifetime.
    lifetime.coroutineScope.launch {
      delay(ConnectionSettings.transportLifetimeTerminationDelay().value)
      session.close()
    }
  }

  /**
   * Ends the wire for good: the state stays Disconnected and no new transport is opened.
   */
  fun dropWire() {
    val session = state.session()
    state.update(null, ConnectingState.Disconnected)
    session?.close()
    lifetime.terminate()
  }

  companion object {
    private val logger = logger<Wire>()
  }
}
