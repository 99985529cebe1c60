// Stand-in for the host IDE's updates: work queued under an identity, merged with a pending one of the same identity.
package com.intellij.util.ui.update

import com.intellij.util.application

abstract class Update(val identity: Any) : Runnable

// Runs the queued updates later on the UI thread, each identity once.
class MergingUpdateQueue(val name: String) {
  private val pending = LinkedHashMap<Any, Update>()

  fun queue(update: Update) {
    synchronized(pending) { pending[update.identity] = update }
    // Runs on the next UI event with no wait, unlike the host's queue, which first waits out its
    // merging time span.
    application.invokeLater { flush() }
  }

  private fun flush() {
    val updates = synchronized(pending) { pending.values.toList().also { pending.clear() } }
    updates.forEach { it.run() }
  }
}
