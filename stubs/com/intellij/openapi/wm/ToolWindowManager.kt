// Stand-in for the host IDE's tool windows of a project: registered by id, their content made when first shown.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JPanel

interface ToolWindow {
  val id: String
  val contentManagerIfCreated: Any?
  fun show()
}

class ToolWindowManager(private val project: Project) {
  private val toolWindows = LinkedHashMap<String, ToolWindow>()

  val toolWindowIds: Array<String> get() = toolWindows.keys.toTypedArray()

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  fun registerToolWindow(id: String): ToolWindow = toolWindows.getOrPut(id) {
    object : ToolWindowEx {
      override val id = id
      override val decorator = InternalDecoratorImpl()
      override var contentManagerIfCreated: JPanel? = null

      override fun show() {
        if (contentManagerIfCreated == null) contentManagerIfCreated = JPanel().also { decorator.add(it) }
        project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(this)
      }
    }
  }

  companion object {
    /**
     * Managers stay in this map for good, keyed by project, whereas the host's manager is a
     * project service disposed with its project.
     */
    private val managers = ConcurrentHashMap<Project, ToolWindowManager>()

    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = managers.computeIfAbsent(project, ::ToolWindowManager)
  }
}
