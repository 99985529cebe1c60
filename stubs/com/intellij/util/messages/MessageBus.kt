// Stand-in for the host IDE's message bus: topics whose publisher calls every subscribed listener.
package com.intellij.util.messages

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect() = MessageBusConnection(this)

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(this, *(args ?: emptyArray()))
      for ((subscribedTopic, listener) in subscribers) {
        // Here a listener that throws stops delivery to the ones after it, while the host's bus
        // still calls the others before rethrowing.
        if (subscribedTopic == topic) method.invoke(listener, *(args ?: emptyArray()))
      }
      null
    } as L

  internal fun add(topic: Topic<*>, listener: Any) = subscribers.add(topic to listener)
  internal fun remove(topic: Topic<*>, listener: Any) = subscribers.remove(topic to listener)
}

class MessageBusConnection(private val bus: MessageBus) {
  private val subscriptions = ArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions.add(topic to handler)
    bus.add(topic, handler)
  }

  fun disconnect() = subscriptions.forEach { (topic, handler) -> bus.remove(topic, handler) }
}
