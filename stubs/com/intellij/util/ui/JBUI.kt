// Stand-in for the host IDE's UI theme: the look and feel's colour, or the default one.
package com.intellij.util.ui

import java.awt.Color
import javax.swing.UIManager

object JBUI {
  object CurrentTheme {
    object Validator {
      fun warningBackgroundColor(): Color = UIManager.getColor("ValidationTooltip.warningBackground") ?: Color(0xF5E6C5)
    }
  }
}
