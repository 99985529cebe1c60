// Stand-in for the host's text formatting: a duration in its largest units, e.g. "1 m 30 s" or "250 ms".
package com.intellij.openapi.util.text

import java.time.Duration

object Formats {
  fun formatDuration(duration: Duration): String =
    listOf("h" to duration.toHours(), "m" to duration.toMinutesPart(), "s" to duration.toSecondsPart(), "ms" to duration.toMillisPart())
      .filter { it.second.toLong() != 0L }.joinToString(" ") { "${it.second} ${it.first}" }.ifEmpty { "0 ms" }
}
