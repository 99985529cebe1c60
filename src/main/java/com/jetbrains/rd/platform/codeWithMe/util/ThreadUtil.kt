package com.jetbrains.rd.platform.codeWithMe.util

object ThreadUtil {
  /** Interrupts [thread] and waits a while for it to end (unless it is the calling thread). */
  fun gracefullyJoinThread(thread: Thread, timeoutMs: Long = 5000) {
    thread.interrupt()
    // Joining itself would wait out the whole timeout. The call returns after the timeout even if
    // the thread is still running.
    if (thread !== Thread.currentThread()) thread.join(timeoutMs)
  }
}
