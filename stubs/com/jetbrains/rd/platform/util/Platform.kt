// Stand-in for the host's rd platform helpers: the project's lifetime and lifetime-bound subscriptions.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.lifetime.Lifetime

val Project.lifetime: Lifetime get() = lifetimeDefinition

fun <L : Any> MessageBus.subscribe(lifetime: Lifetime, topic: Topic<L>, handler: L) {
  val connection = connect()
  connection.subscribe(topic, handler)
  lifetime.onTermination { connection.disconnect() }
}
