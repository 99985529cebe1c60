/*
 * Keeps one widget state and an on/off flag, and publishes each real change of the flag on the
 * application bus to ConnectionConfigurationWidgetInternalListener subscribers.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.util.application
import com.intellij.util.messages.Topic
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

// Keeps whether the connection widget is on and the widget's state; tells every open widget when it is switched.
class ConnectionConfigurationWidgetService {
  val state = ConnectionConfigurationWidgetState()

  var isEnabled: Boolean = false
    set(value) {
      // Setting the same value again publishes nothing.
      if (field == value) return
      field = value
      // The listeners are called through the sync publisher, with the new value.
      application.messageBus.syncPublisher(ConnectionConfigurationWidgetInternalListener.TOPIC).onStateChanged(value)
    }

  fun isAvailable(): Boolean = true
}

interface ConnectionConfigurationWidgetInternalListener {
  fun onStateChanged(state: Boolean)

  companion object {
    val TOPIC = Topic("connection widget state", ConnectionConfigurationWidgetInternalListener::class.java)
  }
}

/**
 * A side's provider of the widget: whether it is available in a project, and the control it builds
 * for a lifetime.
 */
interface ConnectionConfigInternalWidgetCustomizationSingleSide {
  fun isAvailable(project: Project): Boolean
  fun getControl(lifetime: Lifetime, project: Project): BeControl
}

/**
 * The two ping kinds, each with the label it is shown under.
 */
enum class PingKind(val description: String) {
  DIRECT("Direct ping"),
  UI("UI ping"),
}
