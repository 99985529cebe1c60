/*
 * Models the widget's editable settings. Each property holds raw text in a reactive string and
 * turns it into a typed entry for its subscribers whenever the text changes. The duration kind
 * adds a unit and also notifies when only the unit changes. The int kind passes null for text that
 * is not a number. The factory subscribes the handler at once, so the handler hears later edits
 * but not the starting value.
 */
package com.intellij.platform.split.connection.controlCenterTab.property

import com.intellij.platform.split.connection.config.settings.ConnectionSetting
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

// A setting typed in as text; subscribers get an entry of type T on every change.
abstract class ConnectionConfigProperty<T>(val name: String, private val defaultText: String) {
  val value: IProperty<String> = Property(defaultText)

  open fun isDefault(): Boolean = value.value == defaultText

  open fun reset() = value.set(defaultText)

  protected abstract fun entry(): T

  open fun subscribeOnChange(lifetime: Lifetime, handler: (T) -> Unit) = value.change.advise(lifetime) { handler(entry()) }
}

class ConnectionConfigDurationProperty(name: String, default: Duration, private val defaultUnit: DurationUnit)
  : ConnectionConfigProperty<ConnectionConfigDurationProperty.Entry>(name, default.toLong(defaultUnit).toString()) {
  val unit: IProperty<DurationUnit> = Property(defaultUnit)

  class Entry(val value: String, val unit: DurationUnit) {
    // Null for text that is not a Long or is negative. For example, "250" with MILLISECONDS gives
    // 250 ms, while "-1" and "1.5" give null.
    fun toKotlinDurationOrNull(): Duration? = value.toLongOrNull()?.takeIf { it >= 0 }?.toDuration(unit)
  }

  override fun entry() = Entry(value.value, unit.value)

  override fun isDefault() = super.isDefault() && unit.value == defaultUnit

  override fun reset() {
    super.reset()
    unit.set(defaultUnit)
  }

  override fun subscribeOnChange(lifetime: Lifetime, handler: (Entry) -> Unit) {
    super.subscribeOnChange(lifetime, handler)
    // Because reset restores the text first and the unit second, a reset that changes both calls
    // the handler twice: first with the default text and the old unit, then with both defaults.
    unit.change.advise(lifetime) { handler(entry()) }
  }
}

class ConnectionConfigIntProperty(name: String, default: Int, val suffix: String) : ConnectionConfigProperty<Int?>(name, default.toString()) {
  override fun entry() = value.value.toIntOrNull()
}

object ConnectionPropertyFactory {
  fun createDurationProperty(lifetime: Lifetime, name: String, unit: DurationUnit = DurationUnit.SECONDS, onChange: (ConnectionConfigDurationProperty.Entry) -> Unit) =
    ConnectionConfigDurationProperty(name, Duration.ZERO, unit).apply { subscribeOnChange(lifetime, onChange) }

  // Starts at the setting's current value; reset brings back its default.
  fun createDurationProperty(lifetime: Lifetime, setting: ConnectionSetting, unit: DurationUnit = DurationUnit.SECONDS, onChange: (ConnectionConfigDurationProperty.Entry) -> Unit) =
    ConnectionConfigDurationProperty(setting.name, setting.defaultValue, unit).apply {
      value.set(setting.value.toLong(unit).toString())
      subscribeOnChange(lifetime, onChange)
    }
}
