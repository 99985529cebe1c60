package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdserver.core.ProtocolModel

// The clients active in the session as its client sees them: client id value to the user's name.
class CwmActiveClientsModel {
  val activeClients = ViewableMap<String, String>()
}

/**
 * Created on first access; later calls on the same ProtocolModel return the same instance.
 */
val ProtocolModel.cwmActiveClientsModel: CwmActiveClientsModel
  get() = getOrCreateExtension(CwmActiveClientsModel::class.java) { CwmActiveClientsModel() }
