// Stand-in for the host's rd framework: viewable maps and sets whose views get a lifetime per item.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive

interface IViewableMap<K : Any, V : Any> : Map<K, V> {
  /**
   * Here a change is an entry whose null value means removal, while rd's viewable map fires
   * separate Add, Update and Remove events.
   */
  val change: ISource<Map.Entry<K, V?>>

  // Calls the handler for each entry, now and as it comes; its lifetime ends when the entry goes or changes.
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val items = HashMap<K, LifetimeDefinition>()
    fun add(key: K, value: V) {
      val itemLifetime = lifetime.createNested()
      items.put(key, itemLifetime)?.terminate()
      handler(itemLifetime, java.util.AbstractMap.SimpleImmutableEntry(key, value))
    }
    change.advise(lifetime) { (key, value) -> if (value == null) items.remove(key)?.terminate() else add(key, value) }
    if (lifetime.isAlive) toMap().forEach { (key, value) -> add(key, value) }
  }

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) = view(lifetime) { lt, entry: Map.Entry<K, V> ->
    handler(lt, entry.key, entry.value)
  }
}

class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) : IViewableMap<K, V>, MutableMap<K, V> by map {
  override val change = Signal<Map.Entry<K, V?>>()

  override fun put(key: K, value: V): V? {
    val old = map.put(key, value)
    if (old != value) change.fire(java.util.AbstractMap.SimpleImmutableEntry(key, value))
    return old
  }

  override fun remove(key: K): V? = map.remove(key)?.also { change.fire(java.util.AbstractMap.SimpleImmutableEntry(key, null)) }

  override fun putAll(from: Map<out K, V>) = from.forEach { (key, value) -> put(key, value) }

  override fun clear() = map.keys.toList().forEach { remove(it) }

  override fun toString() = map.toString()
}

fun <K : Any, V : Any, V2 : Any> IViewableMap<K, V>.flowInto(lifetime: Lifetime, target: MutableMap<K, V2>, transform: (V) -> V2) =
  view(lifetime) { itemLifetime, key, value ->
    target[key] = transform(value)
    itemLifetime.onTermination { target.remove(key) }
  }

interface IViewableSet<T : Any> : Set<T>, ISource<IViewableSet.Event<T>> {
  /**
   * Here an event marks added or removed with a Boolean, while rd's set event carries an Add or
   * Remove kind instead.
   */
  data class Event<T>(val added: Boolean, val value: T)
}

class ViewableSet<T : Any>(private val set: MutableSet<T> = LinkedHashSet()) : IViewableSet<T>, MutableSet<T> by set {
  private val changes = Signal<IViewableSet.Event<T>>()

  override fun add(element: T) = set.add(element).also { if (it) changes.fire(IViewableSet.Event(true, element)) }

  override fun remove(element: T) = set.remove(element).also { if (it) changes.fire(IViewableSet.Event(false, element)) }

  override fun addAll(elements: Collection<T>) = elements.map { add(it) }.any { it }

  override fun clear() = set.toList().forEach { remove(it) }

  // Tells the current items as added, then every change.
  override fun advise(lifetime: Lifetime, handler: (IViewableSet.Event<T>) -> Unit) {
    changes.advise(lifetime, handler)
    if (lifetime.isAlive) set.toList().forEach { handler(IViewableSet.Event(true, it)) }
  }

  override fun toString() = set.toString()
}
