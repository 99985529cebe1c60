/*
 * Reads addresses, lifetimes, error codes, realm and nonce from decoded STUN/TURN messages.
 * Required values (the mapped address, relayed address and lifetime) throw TurnError when absent.
 * Optional ones (the error code, realm and nonce) return null so callers can test for them.
 */
package com.intellij.platform.split.connection.network.turn.attribute

import com.intellij.platform.split.connection.network.turn.TurnError
import kotlin.time.Duration.Companion.seconds
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.attribute.NonceAttribute
import org.ice4j.attribute.RealmAttribute
import org.ice4j.attribute.XorMappedAddressAttribute
import org.ice4j.message.Message

/** Reads the attributes of STUN/TURN answers. */
object TurnAttributeCollector {
  /**
   * XOR-encoded addresses are decoded with the message's transaction id. Returns null if the
   * attribute is missing or of another class.
   */
  private fun Message.xorAddress(type: Char) = (getAttribute(type) as? XorMappedAddressAttribute)?.getAddress(transactionID)

  /**
   * Prefers the XOR form and falls back to the plain mapped address.
   */
  fun getMappedAddress(message: Message): TransportAddress = message.xorAddress(Attribute.XOR_MAPPED_ADDRESS)
    ?: (message.getAttribute(Attribute.MAPPED_ADDRESS) as? MappedAddressAttribute)?.address
    ?: throw TurnError("No mapped address in ${message.name}")

  fun getRelayedAddress(message: Message): TransportAddress =
    message.xorAddress(Attribute.XOR_RELAYED_ADDRESS) ?: throw TurnError("No relayed address in ${message.name}")

  /**
   * The attribute holds seconds, so a value of 600 gives a 10-minute Duration.
   */
  fun getLifetime(message: Message) = (message.getAttribute(Attribute.LIFETIME) as? LifetimeAttribute)?.lifetime?.seconds
    ?: throw TurnError("No lifetime in ${message.name}")

  fun getErrorCode(message: Message) = (message.getAttribute(Attribute.ERROR_CODE) as? ErrorCodeAttribute)

  fun getRealm(message: Message) = (message.getAttribute(Attribute.REALM) as? RealmAttribute)?.realm

  fun getNonce(message: Message) = (message.getAttribute(Attribute.NONCE) as? NonceAttribute)?.nonce
}
