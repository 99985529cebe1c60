/*
 * Finds the public address that a STUN or TURN server sees for a local datagram socket. For each
 * server, maintainStunServerConnection starts a daemon thread that resends a binding request every
 * pingDelay. A packet handler, registered for that server's address, turns each response into the
 * mapped address and completes a future. getStunnedAddress runs these for several servers under
 * one nested lifetime and returns the first address, or null on failure or timeout. The log and
 * thread-name texts come from decodeString, which unmasks entries of a packed table built when the
 * object is first used.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.future.await
import kotlinx.coroutines.time.withTimeout
import org.ice4j.StunException
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.MappedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack

object StunConnector {
  private val logger = Logger.getInstance(StunConnector::class.java)

  /**
   * One shared stack, used here only to encode the binding request.
   */
  private val stunStack = StunStack()

  fun maintainStunServerConnection(
    lifetime: Lifetime,
    socket: IDatagramSocketWrapper,
    stunTurnUrl: StunTurnUrl,
    pingDelay: Duration = Duration.ofSeconds(1),
  ): CompletableFuture<InetSocketAddress> {
    // Completed by the packet handler with a mapped address; CompletableFuture ignores later
    // completions, so the responses to every further ping leave the first result in place.
    val result = CompletableFuture<InetSocketAddress>()

    val linkThreadName = decodeString(-115333186, 115312770, 65588330235343L) + socket.localAddress

    // Daemon, so a thread that is still pinging does not keep the JVM from exiting.
    val thread = thread(
      isDaemon = true,
      name = linkThreadName
    ) {
      val stringKey = 37904896142700L
      try {
        logger.info(decodeString(1809747730, 1809755066, stringKey) + "$stunTurnUrl")
        val serverAddr = InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)

        // The lifetime can end during the DNS lookup above; in that case the thread returns before
        // registering a handler or sending anything.
        if (lifetime.isNotAlive) {
          logger.debug(linkThreadName + decodeString(1809747733, -1809760963, stringKey))
          return@thread
        }

        // Registered before the first send, so a fast reply to the first ping is not lost.
        addStunPacketsHandler(lifetime, socket, stunTurnUrl) { result.complete(it) }

        // The request carries a CHANGE-REQUEST attribute and is built and encoded only once; the
        // loop resends the same bytes.
        val reqBody = TurnRequestCreator.create(decodeString(1809747732, 1809772146, stringKey)) {
          val request = MessageFactory.createBindingRequest()
          request.putAttribute(AttributeFactory.createChangeRequestAttribute())
          request
        }.encode(stunStack)

        // Thread.interrupted() also clears the flag, so an interrupt arriving here ends the loop
        // without throwing.
        while (lifetime.isAlive && !Thread.interrupted()) {
          if (logger.isTraceEnabled) {
            logger.trace(decodeString(1809747735, 1809767412, stringKey) + stunTurnUrl.protocol.name +
                         decodeString(1809747734, 1809746449, stringKey) + socket.localAddress +
                         decodeString(1809747721, -1809762603, stringKey) + serverAddr)
          }

          // A failed send is only logged, and the next attempt follows after pingDelay, so
          // transient network errors do not stop the pinging.
          try {
            socket.send(reqBody, serverAddr)
          }
          catch (t: Throwable) {
            logger.debug(decodeString(1809747720, 1809754098, stringKey) + stunTurnUrl.protocol.name +
                         decodeString(1809747723, 1809748795, stringKey) + socket.localAddress +
                         decodeString(1809747722, 1809751404, stringKey) + serverAddr +
                         decodeString(1809747725, -1809772803, stringKey) + t.message, t)
          }

          // An interrupt during this sleep throws InterruptedException, which is handled below.
          Thread.sleep(pingDelay.toMillis())
        }
      }
      catch (e: InterruptedException) {
        // An interrupt is treated as a normal stop, so it is only traced and the future is left as
        // it is.
        logger.trace { linkThreadName + decodeString(1809747724, -1809775991, stringKey) }
      }
      catch (t: Throwable) {
        // Any other failure, such as an unresolvable host, fails the future; getStunnedAddress
        // logs it, and it also counts toward its allOf check.
        logger.error(linkThreadName + decodeString(1809747727, 1809765432, stringKey) + t.message, t)
        result.completeExceptionally(t)
      }
    }

    // Ending the lifetime makes the loop condition false; the join then waits for the thread to
    // leave the loop.
    lifetime.onTermination {
      ThreadUtil.gracefullyJoinThread(thread)
    }

    return result
  }

  suspend fun getStunnedAddress(
    lifetime: Lifetime,
    servers: List<StunTurnUrl>,
    socket: IDatagramSocketWrapper,
    timeout: Duration = Duration.ofSeconds(4),
  ): InetSocketAddress? {
    val stringKey = 43409998985481L
    val result = CompletableFuture<InetSocketAddress?>()
    val startTime = System.currentTimeMillis()
    // This nested lifetime owns every ping thread and packet handler started below; the finally
    // block ends it.
    val nestedDefinition = lifetime.createNested()
    try {
      val nestedLifetime = nestedDefinition.lifetime
      val futures = servers
        .map {
          // Inside run, `it` still refers to the server from map, not to the logger.
          logger.takeIf { it.isDebugEnabled }?.run { logger.debug(decodeString(764517242, -764518513, stringKey) + "$it", null) }

          val addressFuture = maintainStunServerConnection(nestedLifetime, socket, it)
          // A failed server is only logged, so one bad server does not end the wait while others
          // may still answer.
          addressFuture.whenComplete { address, failure ->
            val callbackKey = 62066320393865L
            logger.takeIf { it.isTraceEnabled }?.run { logger.trace(decodeString(-251992859, -251988738, callbackKey) + "$address") }
            if (failure != null) {
              logger.error(decodeString(-251992858, -252005751, callbackKey) + "$it", failure)
              return@whenComplete
            }

            val finishTime = System.currentTimeMillis()
            logger.info(decodeString(-251992857, 252009755, callbackKey) + "$address" +
                        decodeString(-251992864, 252013178, callbackKey) + it +
                        decodeString(-251992863, 252004157, callbackKey) + "${finishTime - startTime}" +
                        decodeString(-251992862, 252003832, callbackKey))
            // The first server to answer decides the result; completions from slower servers are
            // ignored.
            result.complete(address)
          }
        }
      // allOf completes only after every per-server future has completed, and fails if any of them
      // failed; null then ends the wait unless an address was already set. If some server neither
      // answers nor fails, this never fires and the timeout decides. With an empty server list,
      // allOf completes at once without failure, so the call waits out the full timeout and
      // returns null.
      CompletableFuture.allOf(*futures.toTypedArray()).whenComplete { _, failure ->
        if (failure != null) {
          result.complete(null)
        }
      }
      val stunnedAddress = try {
        // With the default of 4 seconds, await is cancelled after 4 s, which raises
        // TimeoutCancellationException.
        withTimeout(timeout) {
          result.await()
        }
      }
      catch (e: TimeoutCancellationException) {
        logger.info(decodeString(764517243, -764522273, stringKey) + Formats.formatDuration(timeout))
        null
      }
      if (stunnedAddress == null) {
        logger.info(decodeString(764517236, 764539610, stringKey) + servers)
      }
      return stunnedAddress
    }
    finally {
      // Runs on success, null, timeout and cancellation alike, so no ping thread outlives this
      // call.
      nestedDefinition.terminate()
    }
  }

  private fun addStunPacketsHandler(lifetime: Lifetime, socketWrapper: IDatagramSocketWrapper, stunTurnUrl: StunTurnUrl, handler: (InetSocketAddress) -> Unit) {
    // Created once per call, so each server's handler logs its first mapped address at info and
    // later ones at trace.
    var loggedMappedAddress = false

    // Only packets from the server's resolved address reach this lambda.
    socketWrapper.adviseOnSpecificAddressPackets(
      lifetime,
      InetSocketAddress(InetAddress.getByName(stunTurnUrl.host), stunTurnUrl.portNotNull)
    ) { packet ->
      val stringKey = 62573105314296L
      val message: Message = try {
        Message.decode(packet, 0, packet.size)
      }
      catch (e: StunException) {
        // An undecodable packet is dropped; pinging continues and the next reply may still
        // succeed.
        logger.warn(decodeString(-273228883, -273236594, stringKey), e)
          return@adviseOnSpecificAddressPackets
      }

      val mappedAddAttr = message.getAttribute(Attribute.MAPPED_ADDRESS)
      // Uses the MAPPED_ADDRESS attribute when it is a MappedAddressAttribute with a non-null
      // address; otherwise it falls back to TurnAttributeCollector.
      val mappedAdd = when (mappedAddAttr) {
        is MappedAddressAttribute -> mappedAddAttr.address ?: TurnAttributeCollector.getMappedAddress(message)
        else -> TurnAttributeCollector.getMappedAddress(message)
      }

      val mappedAddress = InetSocketAddress(mappedAdd.address, mappedAdd.port)

      val prot = stunTurnUrl.protocol.name

      if (loggedMappedAddress) {
        logger.takeIf { it.isTraceEnabled }
          ?.run { logger.trace(decodeString(-273228884, 273245699, stringKey) + "$prot" + decodeString(-273228881, 273244541, stringKey) + mappedAddress) }
      } else {
        logger.info(decodeString(-273228882, -273248675, stringKey) + "$prot" + decodeString(-273228887, -273250658, stringKey) + "$mappedAddress")
      }
      loggedMappedAddress = true

      // Called for every decoded response, not only the first one.
      handler(mappedAddress)
    }
  }

  // Splits a blob into chunks (the first chunk's length is given, each later chunk is prefixed by its length)
  // and unmasks every chunk into the next free slot of the target table.
  private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    // Seven masks, cycled by the character's position inside its chunk.
    val masks = intArrayOf(101, 53, 80, 29, 102, 105, 39)
    var count = start
    var length = firstLength
    // Starts at -1 because each pass first advances pos by one to skip a length character; on the
    // first pass this lands on index 0.
    var pos = -1
    while (true) {
      pos++
      val chars = blob.substring(pos, pos + length).toCharArray()
      for (i in chars.indices) {
        // i restarts at 0 for each chunk, so every chunk begins with masks[0].
        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
      }
      target[count++] = String(chars).intern()
      pos += length
      // pos now points at the next chunk's length character, or past the end of the blob.
      if (pos >= blob.length) {
        return count
      }
      // The length prefix is a single character whose code is the next chunk's length.
      length = blob[pos].code
    }
  }

  private val encodedStrings: Array<String?> = arrayOfNulls<String>(38).also {
    // The first blob is 8 characters long and firstLength is 8, so it yields one entry and count
    // is 1; the second call continues filling from index 1.
    val count = unpackStrings("9i\u000CA:5{9", 8, 36, it, 0)
    unpackStrings("1a\u0004I2=s1a\u00011\u00011\u00120\u0005\u00F8\u009DY\u00A2\u0022o\u00ED\u00C8\u00C3L\u00C4*/\u00F8\u00E1\u00AF\u00011\u001FS\u00D1=\u005C\u000A\u00CB\u0080u##\u00D4\u00E9\u00B5\u00E0\u0012\u00C0R\u00BA\u00B2/\u000E\u00ED0\u00A8=JIDr\u00D7&\u0016[\u0019\u0099\u00E0\u0086\u0013\u0002\u005C\u00DE\u0094\u00F7\u0083\u00E5\u00D9\u00B4\u0008\u008E\u00FE8/N`\u0017\u000F\u00F6\u0013#\u00E2\u00B7#\u000C\u0006=[\u0022!\u009CH\u00A4\u00E6\u00BBbB\u00CB\u00F8\u00A3\u00011\u00011\u000Ez\u00D6_\u0024\u00E8'\u00E2c\u00B0\u001A\u0087y\u00D8\u00B7\u001D\u001D\u0094\u00E7\u00CD\u00BE\u00FBK>\u0086\u00B3\u0022\u001Fm\u000C\u008Au\u00E1t>\u00A6R\u0097\u00BB\u00E6\u0016\u00B4kR\u00AF\u000C}\u00C1\u0096\u00BA\u00C8\u00D1\u0016\u009B\u009A\u00EC\u00C7{\u00087w\u00E4Q\u0093\u00CF\u0013\u009B\u000E\u00DD%\u00A3\u00F6\u0091w\u00F6,%=\u00E0\u00A7.\u0014\u0004Db\u0096\u0084\u000FN\u00D5{\u0089\u008B\u00D7\u00DA\u0087h\u007F\u00EEk\u00CD\u0082\u00DB\u000E\u001D \u00BBV\u0092c\u0096\u00AE)ma\u00AD\u001EU\u0004\u00E8\u00DC\u0003S\u0002j\u0012\u000D\u0080\u0084Q\u00C8\u00DF\u00BC1\u00CD\u0017\u00A0_\u00CA\u0016\u0009yJ?\u0098\u0003Q\u00A78D\u00011\u00011\u0008\u00B4\u0000\u00D9\u00C6\u0086Pa\u00F7\u001E\u00C5My\u0086\u00F1\u00A9\u0095]\u008A\u00D7\u00D9\u00B2\u0017\u00AE>\u00DC\u00D9\u0007\u0017t\u00D6\u0094\u00BA\u0082\u0086\u00B4\u0092Q@\u009A\u0013\u00CD\u00BA7\u00E7\u00B4\u00DAd\u0087\u00EF\u00BF\u0006\u00BB\u00E3\u001C\u0007v\u00FAf\u00A7\u0006\u0003&\u00EA\u009BAt\u0007l\u00D2\u00F0\u0003N\u00EA)\u00030\u001F\u0004\u00011\u00221\u008B#\u0015\u0095\u00D6\u00E0\u0018\u00E7\u00BC\u00EAo{\u00B2\u00A8D2s\u000DAx\u00D8\u001A\u00DD\u0006\u001A\u00D0J,\u0093y\u0010\u0086\u00F1\u0009L\u0087\u00B4NL\u0017\u00E3\u009D\u00ED\u0009pT\u0011\u00A63\u00CF\u00CF\u00EB\u009D\u0009\u0003\u0096NljQ.\u0017T\u0011IM9\u000B\u00DF\u0019\u00A3+\u0085p\u008BQ\u009F'\u00A8\u00BB}\u00011", 9, 44, it, count)
  }
  /**
   * Cache of decoded entries, parallel to encodedStrings; each slot is filled on first use.
   */
  private val decodedStrings: Array<String?> = arrayOfNulls(38)

  /**
   * 256 entries, so any value masked with 255 is a valid index.
   */
  private val decodeTable = intArrayOf(
    0x46,0x9b,0x4a,0x51,0x08,0xa4,0xc1,0x5d,0x1a,0xed,0x7c,
    0x54,0xdc,0x8c,0x1e,0x63,0x03,0x50,0x7a,0x00,0x16,0x05,
    0x9a,0x01,0x6a,0x76,0x2b,0xb5,0x2e,0x23,0x52,0x60,0x7b,
    0x29,0x8f,0x78,0x9c,0x96,0x43,0xef,0xe4,0x5c,0xfe,0xab,
    0xe2,0x35,0x38,0x14,0x44,0x69,0xe5,0x66,0xb7,0x19,0xb2,
    0xaf,0x56,0x6c,0xec,0xa6,0x65,0xff,0x0a,0x0c,0x22,0xde,
    0xbd,0x28,0x2d,0x9d,0xcb,0x26,0x1d,0xa8,0x8d,0xa7,0xe7,
    0xe9,0xf9,0xd8,0x47,0x61,0xdd,0x4f,0xe3,0x12,0xa5,0x13,
    0x93,0xb3,0x90,0xc7,0x88,0x40,0x2f,0x71,0xe8,0x0e,0xf4,
    0x77,0x8a,0x7e,0x30,0x34,0xd4,0xa2,0xc5,0xb6,0xf0,0xa9,
    0x49,0xc3,0x4d,0xbf,0xf7,0xfc,0xa0,0x92,0x3b,0x2a,0x4b,
    0x18,0xa1,0x87,0xcc,0x45,0x6b,0x91,0x9f,0xf8,0xc2,0x1c,
    0xcf,0x25,0x8e,0xda,0x81,0x83,0xd0,0xca,0x3f,0x80,0xfd,
    0xd2,0x3d,0x10,0xf1,0x86,0xc9,0x79,0x5f,0xc8,0xcd,0xc0,
    0x72,0x59,0x3e,0x85,0x32,0x0b,0x53,0x7f,0x27,0x36,0x8b,
    0xb4,0xce,0x5b,0xac,0xe1,0xd6,0xf6,0x97,0x62,0xb8,0x24,
    0xb9,0x20,0x09,0x6e,0xbc,0x68,0x0f,0x5e,0xdb,0x48,0x37,
    0x98,0x58,0x3c,0x82,0xe6,0x70,0x95,0x39,0x74,0x42,0x04,
    0x5a,0x75,0x94,0xf2,0x1f,0xdf,0xeb,0x31,0xd9,0x17,0x64,
    0xd7,0x41,0xe0,0x4c,0xd3,0xae,0x1b,0x99,0x84,0x67,0x7d,
    0xf3,0x3a,0xfa,0x15,0xd1,0x55,0xa3,0xee,0x33,0xbe,0xad,
    0xea,0x6d,0xb0,0xb1,0xba,0x89,0x11,0x6f,0x57,0x0d,0x06,
    0x02,0xf5,0x2c,0xfb,0x9e,0x21,0xd5,0xc6,0x07,0xaa,0x73,
    0xbb,0xc4,0x4e
  )

  // Decodes (and caches) an entry of the string table; even and odd characters use separate rolling keys.
  private fun decodeString(pos: Int, xor: Int, key: Long): String {
    val seed = key.toInt()
    // The infix xor and `and` apply left to right, so the result is ((pos xor seed xor 0x2275) and
    // 0xFFFF); it must be below 38, or the array access throws.
    val index = pos xor seed xor 0x2275 and 0xFFFF
    if (decodedStrings[index] == null) {
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first encoded character selects a shift that is subtracted from both
      // starting keys.
      val offset = decodeTable[chars[0].code and 255]
      val k1 = xor xor seed
      val evenStart = (k1 and 255) - offset
      // Wraps the difference into 0..255; for example, a low byte of 10 with an offset of 20 gives
      // -10, which becomes 246.
      var evenKey = if (evenStart < 0) evenStart + 256 else evenStart
      val oddStart = ((k1 and 65535).ushr(8)) - offset
      var oddKey = if (oddStart < 0) oddStart + 256 else oddStart
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The next key is a shifted mix of the old key and the character just decoded, cut to 8
          // bits, so each character depends on every earlier one with the same parity.
          evenKey = (evenKey.ushr(3) or (evenKey shl 5)) xor chars[i].code and 255
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (oddKey.ushr(3) or (oddKey shl 5)) xor chars[i].code and 255
        }
      }
      // Stored interned, so later calls with the same index return the same instance without
      // decoding again.
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }
}
