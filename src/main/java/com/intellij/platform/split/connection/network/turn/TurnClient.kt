/*
 * Runs a TURN client over one socket to a relay server. Each request goes out through exchange,
 * which parks a future under the request's transaction id, and the server-packet handler completes
 * that future when an answer with the same id arrives. allocate authenticates after a 401 answer
 * and then starts the keep-alive loop. Later requests carry the stored credential session and
 * retry once on a stale nonce. Ending the client's lifetime shuts down the STUN stack.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.intellij.platform.split.connection.network.turn.data.TurnAllocation
import com.intellij.platform.split.connection.network.turn.message.request.CreatePermissionRequest
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.ice4j.TransportAddress
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.RequestedTransportAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.security.LongTermCredential
import org.ice4j.security.LongTermCredentialSession
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID

/** TURN client with long-term credentials; [requestedLifetime] null asks for the server's default. */
class TurnClient(
  private val lifetime: Lifetime,
  val socket: TurnDatagramSocketWrapper,
  userName: String,
  password: String,
  private val requestedLifetime: Duration? = null,
  private val channelLifetime: Duration = 10.minutes,
) {
  val isKeepAliveThreadRunning = AtomicBoolean(false)

  @Volatile
  var activeAllocationOrNull: TurnAllocation? = null
    private set

  private val credential = LongTermCredential(userName, password)
  /**
   * Null until the first 401 answer to allocate. Once set, exchange adds its credentials to every
   * request, and exchangeWithNonceRetry relies on it being set.
   */
  private var session: LongTermCredentialSession? = null
  private val stunStack = StunStack()
  /**
   * Pending requests keyed by transaction id as text. An entry lives only while exchange waits, so
   * late or unknown answers find nothing and are ignored.
   */
  private val answers = ConcurrentHashMap<String, CompletableFuture<Message>>()

  init {
    lifetime.onTermination { stunStack.shutDown() }
    socket.adviseOnServerPackets(lifetime) { packet ->
      val message = Message.decode(packet, 0, packet.size)
      answers[TransactionID.toString(message.transactionID)]?.complete(message)
    }
  }

  /** Asks without credentials, then with the realm and nonce of the 401 answer; starts [KeepAliveLoop]. */
  suspend fun allocate(): TurnAllocation {
    // A factory, so the retry after a 401 sends a newly built request carrying the credentials and
    // nonce.
    val request = {
      TurnRequestCreator.create("allocate") {
        MessageFactory.createAllocateRequest(RequestedTransportAttribute.UDP, false).also { request ->
          requestedLifetime?.let { request.putAttribute(AttributeFactory.createLifetimeAttribute(it.inWholeSeconds.toInt())) }
        }
      }
    }
    val first = exchange(request())
    // A 401 answer carries the realm and nonce. These form the credential session registered with
    // the STUN stack, and then the request is sent again. Any other error on either attempt throws
    // a TurnError through checkSuccess.
    if (TurnAttributeCollector.getErrorCode(first)?.errorCode == ErrorCodeAttribute.UNAUTHORIZED) {
      session = LongTermCredentialSession(credential, TurnAttributeCollector.getRealm(first)).also {
        it.nonce = TurnAttributeCollector.getNonce(first)
        stunStack.credentialsManager.registerAuthority(it)
      }
      handleAllocateWithAuthResponse(checkSuccess("Allocate", exchange(request())))
    }
    else {
      handleAllocateResponse(checkSuccess("Allocate", first))
    }
    val allocation = activeAllocationOrNull!!
    // Refreshes run every quarter of the shorter lifetime. For example, a 600 s grant with the
    // default 10-minute channels gives 150 s, and a 300 s grant gives 75 s.
    val refreshDelay = minOf(allocation.grantedLifetime, channelLifetime) / 4
    // Runs in the allocation's lifetime scope, so ending that lifetime stops the loop.
    allocation.lifetime.coroutineScope.launch { KeepAliveLoop(this@TurnClient, allocation.lifetime, refreshDelay).run() }
    return allocation
  }

  suspend fun createPermission(peerAddress: TransportAddress) {
    val request = CreatePermissionRequest(peerAddress)
    handleCreatePermissionResponse(checkSuccess("CreatePermission", exchange(request.create())), request.transportPeerAddress)
  }

  suspend fun channelBind(channelNumber: Char, peerAddress: TransportAddress) {
    exchangeWithNonceRetry("ChannelBind",
                           { TurnRequestCreator.createWithId("channel bind") { MessageFactory.createChannelBindRequest(channelNumber, peerAddress, it) } },
                           { handleChannelBindResponse(it, channelNumber, peerAddress) },
                           { handleChannelBindWithNonceResponse(it, channelNumber, peerAddress) })
    logger.info("Channel 0x${channelNumber.code.toString(16)} to $peerAddress bound for $channelLifetime")
  }

  suspend fun refreshAllocation() {
    exchangeWithNonceRetry("Refresh",
                           {
                             TurnRequestCreator.create("refresh") {
                               // A null requestedLifetime sends a refresh without a lifetime
                               // attribute.
                               requestedLifetime?.let { MessageFactory.createRefreshRequest(it.inWholeSeconds.toInt()) } ?: MessageFactory.createRefreshRequest()
                             }
                           },
                           { RefreshAllocationRequestCallback(this)(it) },
                           { RefreshWithNonceRequestCallback(this)(it) })
  }

  fun activateAllocationFromSuccessResponse(message: Message) {
    // The allocation's lifetime is nested in the client's, so terminating the client also ends the
    // allocation and whatever runs in its scope.
    val allocation = TurnAllocation(TurnAttributeCollector.getRelayedAddress(message), lifetime.createNested().lifetime,
                                    TurnAttributeCollector.getLifetime(message))
    activeAllocationOrNull = allocation
    logger.info("Allocated relay ${allocation.relayedAddress} on ${socket.serverAddress} for ${allocation.grantedLifetime}")
  }

  fun updateAllocationLifetime(granted: Duration) {
    activeAllocationOrNull?.updateLifetime(granted)
    logger.info("Allocation refreshed for $granted")
  }

  fun updatePeerPermissions(peerAddress: TransportAddress) = logger.info("Permission created for ${peerAddress.address}")

  fun getOrPutChannelInfo(channelNumber: Char, peerAddress: InetSocketAddress): ChannelInfo =
    socket.peersByChannel.getOrPut(channelNumber) { ChannelInfo(channelNumber, peerAddress, channelLifetime) }

  /** Sends [request] (with the credentials once known) and awaits its answer. */
  private suspend fun exchange(request: Request): Message {
    // Before the first 401 answer there is no session, so requests go out without credentials.
    session?.addAttributes(request)
    val id = TransactionID.toString(request.transactionID)
    val answer = CompletableFuture<Message>()
    answers[id] = answer
    try {
      socket.send(request.encode(stunStack))
      // Waits at most 5 s. A timeout becomes a TurnError naming the request and the server.
      return withTimeout(5.seconds) { SendRequestResponseCallback(answer)(this) }
    }
    catch (e: TimeoutCancellationException) {
      throw TurnError("No answer to ${request.name} from ${socket.serverAddress}", e)
    }
    finally {
      // Removed on every outcome, so answers that arrive late or after a failure are dropped.
      answers.remove(id)
    }
  }

  /** On a stale nonce answer takes the new nonce and asks once more. */
  private suspend fun exchangeWithNonceRetry(what: String, request: () -> Request,
                                             onAnswer: suspend (Message) -> Message, onRetryAnswer: suspend (Message) -> Message) {
    val answer = exchange(request())
    // Any answer other than a stale nonce error is checked and handled once, and any other error
    // throws.
    if (TurnAttributeCollector.getErrorCode(answer)?.errorCode != ErrorCodeAttribute.STALE_NONCE) {
      onAnswer(checkSuccess(what, answer))
      return
    }
    logger.info("$what: stale nonce, asking again with the new one")
    // Requires the credential session, which exists only after allocate received a 401 answer.
    session!!.nonce = TurnAttributeCollector.getNonce(answer)
    onRetryAnswer(checkSuccess(what, exchange(request())))
  }

  private fun checkSuccess(what: String, answer: Message): Message {
    val error = TurnAttributeCollector.getErrorCode(answer) ?: return answer
    throw TurnError("$what refused by ${socket.serverAddress}: ${error.errorCode.code} ${error.reasonPhrase}")
  }

  companion object {
    val logger = logger<TurnClient>()
  }
}
