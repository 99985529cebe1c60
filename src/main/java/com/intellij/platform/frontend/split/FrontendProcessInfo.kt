package com.intellij.platform.frontend.split

/**
 * Process-wide, and false until something sets it.
 */
object FrontendProcessInfo {
  // Whether this frontend only controls a host (an unattended one) instead of working in its session as a guest.
  var isController: Boolean = false
}
