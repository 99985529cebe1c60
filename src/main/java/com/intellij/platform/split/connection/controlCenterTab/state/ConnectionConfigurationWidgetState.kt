/*
 * Holds the widget's persisted state. Each delay or setting is a nested BaseState holding a number
 * and its unit, and four flags record which panels are expanded. The ping delays start at 0 ms,
 * while the three connection settings start from their defaults in whole seconds.
 */
package com.intellij.platform.split.connection.controlCenterTab.state

import com.intellij.openapi.components.BaseState
import com.intellij.platform.split.connection.config.settings.ConnectionSetting
import com.intellij.platform.split.connection.config.settings.ConnectionSettings
import kotlin.time.DurationUnit

class ConnectionConfigDurationStateProperty(value: Long, unit: DurationUnit) : BaseState() {
  var value by property(value)
  var unit by property(unit)
}

// What the widget keeps between openings: the delays and settings as typed in, and which panels are expanded.
class ConnectionConfigurationWidgetState : BaseState() {
  val delayPingDirect by property { ConnectionConfigDurationStateProperty(0, DurationUnit.MILLISECONDS) }
  val delayPingUi by property { ConnectionConfigDurationStateProperty(0, DurationUnit.MILLISECONDS) }
  val connectionIdleTimeout by property { ConnectionSettings.connectionIdleTimeout().defaultState() }
  val pingsInterval by property { ConnectionSettings.pingsInterval().defaultState() }
  val transportLifetimeTerminationDelay by property { ConnectionSettings.transportLifetimeTerminationDelay().defaultState() }
  var pingPanelExpanded by property(true)
  var connectionStatePanelExpanded by property(true)
  var connectionConfigPanelExpanded by property(true)
  var additionalPanelsExpanded by property(true)
}

/**
 * Truncates to whole seconds, so a default of 1500 ms is stored as 1 s.
 */
private fun ConnectionSetting.defaultState() = ConnectionConfigDurationStateProperty(defaultValue.toLong(DurationUnit.SECONDS), DurationUnit.SECONDS)
