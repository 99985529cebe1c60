// Stand-in for the host IDE's service containers: services registered by plugin descriptors, created on first request.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

abstract class ComponentManager {
  private val implementations = HashMap<String, String>()
  private val instances = HashMap<String, Any>()

  fun registerService(serviceInterface: String, serviceImplementation: String) = synchronized(instances) {
    implementations[serviceInterface] = serviceImplementation
  }

  fun <T : Any> getService(serviceClass: Class<T>): T? = synchronized(instances) {
    instances[serviceClass.name]?.let { return serviceClass.cast(it) }
    val implementation = implementations[serviceClass.name] ?: return null
    val created = instantiate(Class.forName(implementation, true, serviceClass.classLoader))
    instances[serviceClass.name] = created
    serviceClass.cast(created)
  }

  // Creates a class with the constructor this container can fill: one taking the container, or none.
  fun instantiate(implementation: Class<*>): Any {
    val constructor = implementation.declaredConstructors.first { c -> c.parameterTypes.all { it.isInstance(this) } }
    constructor.isAccessible = true
    return constructor.newInstance(*Array(constructor.parameterCount) { this })
  }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().service()

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: error("No service ${T::class.java.name} registered in $this")
