package com.intellij.platform.split.connection.network.turn.message.request

import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import org.ice4j.message.Request
import org.ice4j.stack.TransactionID

object TurnRequestCreator {
  private val logger = logger<TurnRequestCreator>()

  /** A request made by [create], with a new transaction id unless it has one. */
  fun create(name: String, create: () -> Request): Request = create().also {
    // An id set by the factory is kept; otherwise a new one is added so the answer can be matched.
    if (it.transactionID == null) it.transactionID = TransactionID.createNewTransactionID().bytes
    logger.debug { "Created $name request ${TransactionID.toString(it.transactionID)}" }
  }

  /** A request whose attributes are encoded with its transaction id. */
  fun createWithId(name: String, create: (ByteArray) -> Request): Request = create(name) {
    // The factory receives the same id that is then set on the header, so the attributes and the
    // header agree.
    val id = TransactionID.createNewTransactionID().bytes
    create(id).also { it.transactionID = id }
  }
}
