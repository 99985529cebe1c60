// Stand-in for the host IDE's actions: a named piece of work the user can run.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class AnActionEvent(val project: Project?)

abstract class AnAction(val text: String? = null) {
  abstract fun actionPerformed(e: AnActionEvent)
}

class Separator : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}
