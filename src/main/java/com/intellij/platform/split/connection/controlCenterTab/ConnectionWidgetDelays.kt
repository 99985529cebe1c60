package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.rd.util.UiDispatcher
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// A wire session holds back both what it sends and what it receives, so each way gets half of the round-trip delay.
fun Duration.toTransportDelay(): Duration = this / 2

// Keeps the UI thread busy for the set delay again and again, with short breaks, so UI pings show what a slow UI thread does.
class ConnectionWidgetDelayableUiProcessor(private val scope: CoroutineScope) {
  /**
   * Volatile because it is set from the UI and read by the coroutine.
   */
  @Volatile
  private var uiDelay = Duration.ZERO

  fun setDelay(delay: Duration) {
    uiDelay = delay
  }

  /**
   * Runs until its scope is cancelled.
   */
  fun launchUiDelaysProcessor() = scope.launch {
    while (isActive) {
      // Read once per round, so a new delay takes effect at the next round.
      val current = uiDelay
      // Sleeps, rather than suspends, to block the UI thread: with 200 ms set, the UI is stuck 200
      // ms per round. Zero skips it.
      if (current.isPositive()) withContext(UiDispatcher) { Thread.sleep(current.inWholeMilliseconds) }
      // The 10 ms break off the UI thread lets queued UI events run between rounds.
      delay(10.milliseconds)
    }
  }
}
