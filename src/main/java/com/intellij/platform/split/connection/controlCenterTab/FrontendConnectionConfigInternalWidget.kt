/*
 * Gives the client-side connection widget its actions and model, both of which act on the wire
 * that WireStorage keeps under the current client session's id. Each drop action and ping view
 * looks the wire up again through currentWire. With no wire the drops do nothing and the ping
 * views show a constant 0. The project argument is not used.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.core.storage.wire.Wire
import com.intellij.platform.split.connection.core.storage.wire.WireStorage
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

// The client's side of the widget: it acts on the wire of the current client session.
class FrontendConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetTab() {
  override fun getModel(lifetime: Lifetime, project: Project) = FrontendConnectionConfigInternalWidgetModel(lifetime, project)

  override fun dropTransport(project: Project) {
    currentWire()?.dropTransport()
  }

  override fun dropWire(project: Project) {
    currentWire()?.dropWire()
  }
}

// Called from the base constructor, so every member reads services only.
class FrontendConnectionConfigInternalWidgetModel(lifetime: Lifetime, project: Project) : ConnectionConfigInternalWidgetModel(lifetime, project) {
  override val componentState get() = service<ConnectionConfigurationWidgetService>().state

  override fun getUiPings(project: Project): IPropertyView<Int> = currentWire()?.uiPings ?: Property(0)

  override fun getDirectPings(project: Project): IPropertyView<Int> = currentWire()?.directPings ?: Property(0)

  override fun getWireStorage() = service<WireStorage>()
}

/**
 * Null when no entry is registered for the current session's client id. The lookup is not cached.
 */
private fun currentWire(): Wire? = service<WireStorage>().findEntry(ClientSessionsUtil.getCurrentSession(application).clientId)?.wire()
