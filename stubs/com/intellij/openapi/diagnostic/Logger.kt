// Stand-in for the host IDE's logger: writes to stderr; the level comes from the system property log.level (trace, debug, info).
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  val isTraceEnabled: Boolean get() = level == "trace"
  val isDebugEnabled: Boolean get() = isTraceEnabled || level == "debug"

  fun trace(message: String) { if (isTraceEnabled) write("TRACE", message, null) }
  fun debug(message: String) { if (isDebugEnabled) write("DEBUG", message, null) }
  fun debug(message: String, t: Throwable?) { if (isDebugEnabled) write("DEBUG", message, t) }
  fun info(message: String) = write("INFO", message, null)
  fun warn(message: String, t: Throwable? = null) = write("WARN", message, t)
  /**
   * Only prints in this stub; the platform's Logger.error fails tests under its test framework and
   * is reported as an IDE error.
   */
  fun error(message: String, t: Throwable? = null) = write("ERROR", message, t)

  private fun write(kind: String, message: String, t: Throwable?) {
    System.err.println("$kind [${category.substringAfterLast('.')}] $message")
    t?.printStackTrace()
  }

  companion object {
    private val level: String get() = System.getProperty("log.level", "info")

    @JvmStatic
    fun getInstance(category: Class<*>): Logger = Logger(category.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.debug(message: () -> String) { if (isDebugEnabled) debug(message()) }

inline fun Logger.trace(message: () -> String) { if (isTraceEnabled) trace(message()) }
