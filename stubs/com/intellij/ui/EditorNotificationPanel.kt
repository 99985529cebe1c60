// Stand-in for the host IDE's notification bar: a coloured panel with a text and a close action.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * closeAction is only stored in this stub; the host's panel runs it from a close button it shows.
 */
open class EditorNotificationPanel(background: Color) : JPanel(BorderLayout()) {
  private val label = JLabel()

  var text: String
    get() = label.text
    set(value) { label.text = value }

  // Run when the user closes the panel.
  var closeAction: Runnable? = null

  init {
    this.background = background
    add(label, BorderLayout.CENTER)
  }
}
