package com.jetbrains.thinclient.unattendedHost

import com.intellij.openapi.components.service
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

// The frontend's control connection to an unattended host, while there is one.
class ThinClientUnattendedHostControlHost {
  /**
   * Null while no control connection is open; readers must handle that.
   */
  val session = Property<UnattendedHostControlSession?>(null)

  companion object {
    // One instance for the whole application, made by the service container on first request.
    fun getInstance(): ThinClientUnattendedHostControlHost = service()
  }
}

class UnattendedHostControlSession(val model: UnattendedHostControlModel)

class UnattendedHostControlModel {
  val session = Property<UnattendedHostSessionModel?>(null)
}

// The unattended host's session as its controller sees it.
class UnattendedHostSessionModel {
  /**
   * Fired with the id of a user to remove.
   */
  val removeUser = Signal<RdUserId>()
}
