// Stand-in for the host IDE's project: its services (from the loaded plugin descriptors), message bus and lifetime.
package com.intellij.openapi.project

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.util.application
import com.intellij.util.messages.MessageBus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class Project(val name: String) : ComponentManager() {
  val messageBus = MessageBus()
  internal val lifetimeDefinition = LifetimeDefinition()

  // Opens the project the way the host does: its local client session, then the services to preload.
  fun open(): Project {
    ClientSessionsManager.getAppSession(com.intellij.codeWithMe.ClientId.localId)!!.openProjectSession(this)
    application.projectServices.forEach { (serviceInterface, implementation) -> registerService(serviceInterface, implementation.first) }
    application.projectServices.filterValues { it.second }.keys.forEach { getService(Class.forName(it)) }
    return this
  }

  fun close() = lifetimeDefinition.terminate()

  override fun toString() = "Project($name)"
}
