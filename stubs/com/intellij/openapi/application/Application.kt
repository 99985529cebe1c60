// Stand-in for the host IDE's application: its services, message bus, UI thread and plugin descriptors.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.util.messages.MessageBus
import java.awt.EventQueue
import javax.xml.parsers.DocumentBuilderFactory

class Application : ComponentManager() {
  val messageBus = MessageBus()

  internal val projectServices = LinkedHashMap<String, Pair<String, Boolean>>()

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(runnable)

  val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()

  fun assertIsDispatchThread() = check(isDispatchThread) { "Access is allowed from the UI thread only" }

  // Registers the application and project services a plugin descriptor (a resource of the plugin) declares.
  fun loadPlugin(descriptor: String) {
    val stream = javaClass.classLoader.getResourceAsStream(descriptor) ?: error("No plugin descriptor $descriptor")
    val document = stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
    for (kind in listOf("applicationService", "projectService")) {
      val elements = document.getElementsByTagName(kind)
      for (i in 0 until elements.length) {
        val element = elements.item(i) as org.w3c.dom.Element
        val implementation = element.getAttribute("serviceImplementation")
        val serviceInterface = element.getAttribute("serviceInterface").ifEmpty { implementation }
        if (kind == "applicationService") registerService(serviceInterface, implementation)
        else projectServices[serviceInterface] = implementation to (element.getAttribute("preload") == "true")
      }
    }
  }
}

object ApplicationManager {
  private val instance: Application by lazy { Application() }

  @JvmStatic
  fun getApplication(): Application = instance
}
