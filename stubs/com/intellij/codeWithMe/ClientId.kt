// Stand-in for the host IDE's client id: who a piece of work is done for (the local user or a remote client).
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  override fun toString() = value

  companion object {
    private val current = ThreadLocal<ClientId?>()

    val localId = ClientId("Host")

    val currentOrNull: ClientId? get() = current.get()

    fun <T> withClientId(clientId: ClientId, action: () -> T): T {
      val previous = current.get()
      current.set(clientId)
      try {
        return action()
      }
      finally {
        current.set(previous)
      }
    }
  }
}
