// Stand-in for the host's rd framework: lifetimes that end their nested lifetimes and run their termination actions.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor(private val eternal: Boolean = false) {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  internal var alive = true
    private set

  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  fun onTermination(action: () -> Unit) {
    val added = synchronized(actions) { if (alive) actions.add(action) else false }
    if (!added) action()
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    onTermination { nested.terminate() }
  }

  fun <T> bracketIfAlive(opening: () -> T, closing: () -> Unit): T? {
    if (!alive) return null
    val result = opening()
    onTermination(closing)
    return result
  }

  protected fun terminateLifetime() {
    if (eternal) return
    val toRun = synchronized(actions) {
      if (!alive) return
      alive = false
      actions.toList().also { actions.clear() }
    }
    // Actions run newest first, and here one that throws stops the rest, while rd's lifetime logs
    // the error and goes on terminating.
    toRun.asReversed().forEach { it() }
  }

  companion object {
    val Eternal: Lifetime = Lifetime(eternal = true)
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this

  fun terminate() = terminateLifetime()
}

val Lifetime.isAlive: Boolean get() = alive
val Lifetime.isNotAlive: Boolean get() = !alive
