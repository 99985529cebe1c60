package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSession
import java.util.concurrent.ConcurrentHashMap

/**
 * Root of the protocol model a project session shares with its client; the models of the features hang on it as extensions.
 */
class ProtocolModel {
  private val extensions = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getOrCreateExtension(extensionClass: Class<T>, create: () -> T): T =
    extensionClass.cast(extensions.computeIfAbsent(extensionClass) { create() })
}

private val protocolModels = ConcurrentHashMap<ClientProjectSession, ProtocolModel>()

val ClientProjectSession.protocolModel: ProtocolModel
  get() = protocolModels.computeIfAbsent(this) { ProtocolModel() }
