/*
 * Keeps a TURN allocation and its channel bindings alive: run loops while the lifetime lives,
 * waiting refreshDelay before each step, and each step refreshes the active allocation and then
 * any channel that needs it. Errors from one step are logged and the loop goes on, while
 * cancellation ends it. Log texts come from the companion object: the init block unpacks them once
 * into encryptedStrings, and decrypt decodes one on first use and caches it in decryptedStrings.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.network.turn.TurnClient.Companion.logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import kotlin.time.Duration

/**
 * Loop that periodically refreshes active allocation and its channels.
 */
internal class KeepAliveLoop(private val turnClient: TurnClient,
                             private val lifetime: Lifetime,
                             private val refreshDelay: Duration) {

  /**
   * Suspends until the lifetime ends or the coroutine is cancelled. Cancellation and interruption
   * are caught and logged, not rethrown, so callers see a normal return.
   */
  suspend fun run() {
    // Sets the client's shared flag before the first wait, so the client can see that a loop has
    // started.
    turnClient.isKeepAliveThreadRunning.set(true)
    logger.info(decrypt(64417780, -64393533, DECRYPT_SALT.toInt()))
    try {
      // The lifetime is checked only between steps, so a step already under way finishes even if
      // the lifetime ends during it.
      while (lifetime.isAlive) {
        // The wait comes before the step, so the first refresh happens one refreshDelay after
        // start, not at once.
        delay(refreshDelay)
        doKeepAliveStep()
      }
      logger.info(decrypt(64417789, -64404495, DECRYPT_SALT.toInt()))
    }
    catch (e: CancellationException) {
      logger.info(decrypt(64417791, 64408854, DECRYPT_SALT.toInt()))
    }
    catch (e: InterruptedException) {
      logger.info(decrypt(64417790, -64419194, DECRYPT_SALT.toInt()))
    }
    catch (e: Throwable) {
      logger.error(decrypt(64417784, -64400536, DECRYPT_SALT.toInt()) + e.message, e)
    }
  }

  /**
   * Allocation refresh runs before channel refresh, so a failed allocation refresh skips the
   * channels for this round. They are tried again on the next pass.
   */
  private suspend fun doKeepAliveStep() {
      logger.debug { decrypt(64417781, -64416325, DECRYPT_SALT.toInt()) }
      val activeAllocation = turnClient.activeAllocationOrNull
      logger.debug { decrypt(64417782, 64404325, DECRYPT_SALT.toInt()) + activeAllocation?.relayedAddress }
      // With no allocation the step is skipped, but the loop keeps running and checks again after
      // the next delay.
      if (activeAllocation == null) {
        logger.info(decrypt(64417783, 64399703, DECRYPT_SALT.toInt()))
        return
      }
      // An allocation whose own lifetime has ended is not refreshed. The loop still goes on, since
      // only the loop's lifetime stops it.
      if (activeAllocation.lifetime.isNotAlive) {
        logger.info(decrypt(64417776, -64409899, DECRYPT_SALT.toInt()))
        return
      }
      try {
        // The allocation decides when it needs a refresh, so most passes may do nothing here.
        if (activeAllocation.isRefreshRequired) {
          turnClient.refreshAllocation()
        }
        logger.debug { decrypt(64417777, 64411170, DECRYPT_SALT.toInt()) }

        // Refresh channels too.
        for (channelToRefresh in turnClient.socket.peersByChannel.values) {
          // Each channel is checked on its own, so in one pass only some of them may be bound
          // again.
          if (channelToRefresh.isRefreshRequired) {
            // Binds the same channel number to the same peer again over UDP, which extends the
            // binding rather than creating a new one.
            turnClient.channelBind(
              channelToRefresh.channelNumber,
              TransportAddress(channelToRefresh.peerAddress, Transport.UDP)
            )
          }
        }
      } catch (e: TurnError) {
        // A TurnError is logged and not thrown on, so one failed refresh does not stop the loop.
        logger.error(decrypt(64417779, 64415340, DECRYPT_SALT.toInt()) + e.message, e)
      } catch (e: CancellationException) {
        // Rethrown so cancellation reaches run's handler and ends the loop, instead of being
        // swallowed by the Throwable catch below.
        throw e
      } catch (e: Throwable) {
        logger.error(decrypt(64417788, -64409883, DECRYPT_SALT.toInt()) + e.message, e)
      }
  }

  companion object {
    /**
     * Only its low 32 bits are used, through toInt(), as the salt for every decrypt call.
     */
    private const val DECRYPT_SALT: Long = 81917846823701L

    /**
     * Holds the strings after the first unpacking step. Each entry is decoded again by decrypt
     * when it is needed.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Cache filled by decrypt. A null entry means that string has not been decoded yet.
     */
    private val decryptedStrings: Array<String?>

    // Splits the packed string data into chunks and removes the first XOR layer from each.
    init {
      // Both packed parts together must yield at most 14 chunks, because each chunk fills the next
      // slot.
      val strings = arrayOfNulls<String>(14)
      var count = 0
      var data = "f\u00F4\u001C3\u00AD\u0088\u00EC\u00E9\u00C3\u0085{BI\u00C7\u0093\u0087\u008B\u00A7\u00E9\u0004\u0087\u0016G\u00E2|s\u00D4\u00E8\u00E8t\u000AJ\u00F5\u0016\u00EEx\u00B4\u00D1iW\u000Bg\u00D0\u00A9\u0084c\u00AF\u00EDfjE\u001A\u0097\u0093?\u00D0\u0017\u00D7~\u00E8\u00D5\u00A9\u00DEEc\u00CC\u00CF\u00C9p~\u00BE\u001C\u0011Q\u00BC\u00DF\u00EE\u00C7\u00D35\u0013\u00B1\u00B1wLt\u00AA\u000Efn\u00B1_\u00A2\u000A7\u00FE\u0094\u00A96\u00A0\u001F\u0008\u008B\u00FA\u008E\u000E\u00EA\u00BFJ1\u008D\u0092\u00EFqk7i\u00C1\u0015\u00BB\u008A\u00CD\u001D\u0015%N\u00F3\u0091\u00DDf\u00131\u0018\u00A2S\u00B33\u00C8, \u0090a\u00ADK\u0087\u00FE\u00C2\u00E6t\u00C5\u0084\u00C3\u00EA*kd\u00BD\u0015z\u0089]+\u001F\u0001\u0093\u0098\u0016\u00B0\u0092\u009F\u0015Au\u00A1\u00F9\u000B\u00EF\u00AC_"
      var dataLength = data.length
      // The first chunk's length is the code of this character. Every later length is read from
      // the character just after the chunk before it.
      var chunkLength = '8'.code
      var offset = -1
      var key = 14
      var secondPart = false
      while (true) {
        // Steps past the length character. Starting from -1, the first chunk begins at index 0.
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var j = 0
        do {
          // The mask repeats every 7 characters and is combined with key, so the same character
          // value decodes differently at different positions.
          val mask = when (j % 7) {
            0 -> 53
            1 -> 47
            2 -> 53
            3 -> 54
            4 -> 127
            5 -> 11
            else -> 56
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        } while (j < chars.size)
        // Interning lets equal decoded chunks share a single instance.
        strings[count++] = String(chars).intern()
        offset += chunkLength
        // When more data is left, the character at offset gives the length of the next chunk. The
        // next pass's offset++ then moves past that character.
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        if (secondPart) {
          break
        }
        // After the first part is used up, the loop starts over once on the second part with its
        // own first length and key, then stops.
        secondPart = true
        data = "&<&%l\u0018+&<&%l\u0018+&<&%l\u0018+&<&%l\u0018+&<&%l\u0018+&<&%l\u0018+&<&%l\u0018+&<&%l\u0018+&<&%l\u001F\u0091\u00F6+\u00BA\u0082h\u00C00\u0089\u00CA.o@}\u0000=L\u00CC/\u00BB\u00BD!\u00A6\u00F0[zo\u00D1\u001E3\u0013\u0013=g\u00D5\u0018DM\u00B0gs\u00A3K\u00EA\u00F87\u0082\u0087d\u0002\u0016)\u0000\u00B0\u00D2za\u009B\u0019\u0005\u009A\u0014\u001E\u00F8C@\u00C8\u0084\u0081\u0015\u009D\u00E3\u00905&\u00C0\u00D9\u00DB\u00B8\u008B\u00CB\u00DD\u000F\u0015\u001A\u00FC\u00B8o\u00FF2\u0087_\u00B7\u001BZ\u00C4\u0099\u00F4\u0008J4??S\u00AA\u0010\u00D5]\u001A'\u00C1{\u00D7b\u00A3\u00A5\u0013m\u0018iV!ib\u0003\u00DC\u001D\u0011\u0011\u00C9\u00E8\u00B3,\u008D\u00D9A\u00F1\u00A3\u00E0/1\u008C\u00FE\u0086\u001B(\u00C8\u009F\u00B3\u000C\u00E2\u00CCl\u00C8\u00D7\u001C\u00DE\u00EB\u00F5\u00ED\u00C37\u00CA\u000D\u0093+C\u009E4#L\u00EFW\u00A6\u00C7\u00BD1\u00A0\u00CB\u00A0\u008DN\u0089\u00D0\u0001&"
        dataLength = data.length
        chunkLength = '='.code
        offset = -1
        key = 107
      }
      encryptedStrings = strings
      // Empty until decrypt fills entries on demand.
      decryptedStrings = arrayOfNulls(14)
    }

    // Lazily decodes and caches the string selected by id and salt.
    private fun decrypt(id: Int, seed: Int, salt: Int): String {
      // The low 16 bits of id, salt and the constant combined pick the slot. The result must fall
      // within 0..13.
      val index = (id xor salt xor 0xffffcce1.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first encoded character chooses an offset from a 256-entry table, which sets the
        // starting keys.
        val offset = when (chars[0].code and 0xff) {
          0 -> 251; 1 -> 6; 2 -> 107; 3 -> 129; 4 -> 68; 5 -> 24; 6 -> 74; 7 -> 32
          8 -> 209; 9 -> 109; 10 -> 126; 11 -> 93; 12 -> 20; 13 -> 137; 14 -> 103; 15 -> 63
          16 -> 181; 17 -> 7; 18 -> 10; 19 -> 135; 20 -> 64; 21 -> 138; 22 -> 201; 23 -> 215
          24 -> 164; 25 -> 106; 26 -> 208; 27 -> 189; 28 -> 72; 29 -> 254; 30 -> 176; 31 -> 104
          32 -> 158; 33 -> 36; 34 -> 161; 35 -> 141; 36 -> 21; 37 -> 173; 38 -> 233; 39 -> 34
          40 -> 194; 41 -> 110; 42 -> 51; 43 -> 16; 44 -> 108; 45 -> 30; 46 -> 245; 47 -> 145
          48 -> 183; 49 -> 187; 50 -> 150; 51 -> 197; 52 -> 186; 53 -> 156; 54 -> 120; 55 -> 160
          56 -> 139; 57 -> 153; 58 -> 65; 59 -> 231; 60 -> 211; 61 -> 47; 62 -> 77; 63 -> 96
          64 -> 177; 65 -> 53; 66 -> 48; 67 -> 66; 68 -> 232; 69 -> 248; 70 -> 75; 71 -> 128
          72 -> 17; 73 -> 234; 74 -> 41; 75 -> 239; 76 -> 105; 77 -> 35; 78 -> 180; 79 -> 87
          80 -> 69; 81 -> 155; 82 -> 253; 83 -> 2; 84 -> 70; 85 -> 50; 86 -> 220; 87 -> 124
          88 -> 214; 89 -> 247; 90 -> 59; 91 -> 55; 92 -> 86; 93 -> 205; 94 -> 207; 95 -> 60
          96 -> 92; 97 -> 27; 98 -> 216; 99 -> 203; 100 -> 40; 101 -> 219; 102 -> 82; 103 -> 38
          104 -> 115; 105 -> 31; 106 -> 143; 107 -> 112; 108 -> 252; 109 -> 168; 110 -> 123; 111 -> 226
          112 -> 179; 113 -> 97; 114 -> 102; 115 -> 14; 116 -> 246; 117 -> 42; 118 -> 241; 119 -> 125
          120 -> 99; 121 -> 249; 122 -> 163; 123 -> 9; 124 -> 1; 125 -> 118; 126 -> 188; 127 -> 12
          128 -> 169; 129 -> 152; 130 -> 54; 131 -> 28; 132 -> 111; 133 -> 18; 134 -> 159; 135 -> 67
          136 -> 224; 137 -> 130; 138 -> 165; 139 -> 210; 140 -> 46; 141 -> 84; 142 -> 172; 143 -> 133
          144 -> 191; 145 -> 91; 146 -> 49; 147 -> 33; 148 -> 162; 149 -> 225; 150 -> 228; 151 -> 148
          152 -> 45; 153 -> 243; 154 -> 132; 155 -> 88; 156 -> 25; 157 -> 121; 158 -> 98; 159 -> 113
          160 -> 190; 161 -> 238; 162 -> 29; 163 -> 101; 164 -> 244; 165 -> 57; 166 -> 174; 167 -> 62
          168 -> 71; 169 -> 13; 170 -> 119; 171 -> 4; 172 -> 79; 173 -> 85; 174 -> 242; 175 -> 136
          176 -> 206; 177 -> 182; 178 -> 81; 179 -> 167; 180 -> 37; 181 -> 100; 182 -> 227; 183 -> 39
          184 -> 175; 185 -> 58; 186 -> 144; 187 -> 114; 188 -> 142; 189 -> 122; 190 -> 8; 191 -> 61
          192 -> 250; 193 -> 178; 194 -> 73; 195 -> 217; 196 -> 229; 197 -> 140; 198 -> 237; 199 -> 3
          200 -> 198; 201 -> 131; 202 -> 193; 203 -> 171; 204 -> 149; 205 -> 76; 206 -> 116; 207 -> 222
          208 -> 15; 209 -> 89; 210 -> 117; 211 -> 204; 212 -> 213; 213 -> 230; 214 -> 134; 215 -> 43
          216 -> 78; 217 -> 19; 218 -> 212; 219 -> 166; 220 -> 94; 221 -> 202; 222 -> 80; 223 -> 196
          224 -> 235; 225 -> 0; 226 -> 170; 227 -> 199; 228 -> 240; 229 -> 5; 230 -> 221; 231 -> 127
          232 -> 185; 233 -> 56; 234 -> 44; 235 -> 11; 236 -> 255; 237 -> 151; 238 -> 146; 239 -> 90
          240 -> 22; 241 -> 200; 242 -> 218; 243 -> 192; 244 -> 236; 245 -> 154; 246 -> 184; 247 -> 147
          248 -> 195; 249 -> 95; 250 -> 223; 251 -> 52; 252 -> 26; 253 -> 157; 254 -> 83
          else -> 23
        }
        val mixed = seed xor salt
        // The result is wrapped into 0..255. For example, a low byte of 10 with an offset of 20
        // gives -10, and adding 256 gives 246.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // Takes the second byte of the same mixed value, wrapped the same way as evenKey.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate keys, and each key changes as it goes, so every
        // decoded character depends on the ones before it on its side.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Rotates the key right by 3 bits within a byte and folds in the character just
            // decoded. For example, a key of 1 with a decoded 0 becomes 32.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Caching means each string is decoded only once, and later calls return the stored value.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
