/*
 * Counts the bytes each wire sends and receives, and keeps a registry of live wires' stats. Each
 * entry is removed when the lifetime it was registered with ends. The presentation helper joins
 * the entries as "name: N B sent, M B received" separated by semicolons, or returns "no wire" when
 * there are none.
 */
package com.intellij.platform.split.connection.widget

import com.intellij.openapi.components.service
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

class WireStats(val name: String) {
  val sent = AtomicLong()
  val received = AtomicLong()
}

// The stats of the wires that are alive.
class WireStatsRegistryService {
  private val wires = CopyOnWriteArraySet<WireStats>()
  val registeredWires: Set<WireStats> get() = wires

  fun register(lifetime: Lifetime, stats: WireStats) {
    wires.add(stats)
    lifetime.onTermination { wires.remove(stats) }
  }

  companion object {
    fun getInstance() = service<WireStatsRegistryService>()
  }
}

object WireStatsPresentationUtil {
  fun getWireStatsPresentableText(wires: Collection<WireStats>): String =
    wires.joinToString("; ") { "${it.name}: ${it.sent} B sent, ${it.received} B received" }.ifEmpty { "no wire" }
}
