// Stand-in for the host IDE's persisted state: properties declared by delegates, each knowing its name and default.
package com.intellij.openapi.components

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  private val properties = ArrayList<StoredProperty<*>>()

  fun __getProperties(): List<StoredProperty<*>> = properties

  protected fun <T> property(default: T) = property { default }

  // The default is made anew on every comparison, so a mutable value (a nested state) is compared with a fresh one.
  protected fun <T> property(default: () -> T) = PropertyDelegateProvider<BaseState, StoredProperty<T>> { _, property ->
    StoredProperty(property.name, default).also { properties.add(it) }
  }

  override fun equals(other: Any?) = other is BaseState && other.javaClass == javaClass && other.properties.map { it.value } == properties.map { it.value }

  override fun hashCode() = properties.map { it.value }.hashCode()
}

class StoredProperty<T>(val name: String?, private val default: () -> T) : ReadWriteProperty<BaseState, T> {
  var value: T = default()

  fun isEqualToDefault() = value == default()

  override fun getValue(thisRef: BaseState, property: KProperty<*>) = value

  override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
    this.value = value
  }
}
