/*
 * Gives user-visible backend texts by key, with the placeholders filled in through MessageFormat.
 */
package com.intellij.cwm.plugin

import java.text.MessageFormat
import java.util.ResourceBundle

// The backend's user-visible texts, from messages/CodeWithMeBackendBundle.properties.
object CodeWithMeBackendBundle {
  /**
   * Loaded on first use only.
   */
  private val bundle by lazy { ResourceBundle.getBundle("messages.CodeWithMeBackendBundle") }

  /**
   * An unknown key throws, from ResourceBundle.getString.
   */
  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
