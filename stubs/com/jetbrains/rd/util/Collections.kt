// Stand-in for the host's rd framework: collection helpers bound to a lifetime.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

// Adds the value for the lifetime and removes it when the lifetime ends.
fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  require(!contains(value)) { "Already added: $value" }
  add(value)
  lifetime.onTermination { remove(value) }
}
