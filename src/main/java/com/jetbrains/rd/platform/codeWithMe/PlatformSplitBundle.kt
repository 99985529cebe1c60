/*
 * Looks up UI strings by key in the PlatformSplitBundle resource bundle, which is loaded on first
 * use.
 */
package com.jetbrains.rd.platform.codeWithMe

import java.util.ResourceBundle

object PlatformSplitBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.PlatformSplitBundle") }

  fun message(key: String): String = bundle.getString(key)
}
