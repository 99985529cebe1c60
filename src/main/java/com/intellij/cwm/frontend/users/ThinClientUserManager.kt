/*
 * Connects the shared user model to the generic user-manager logic on the client side.
 * bindWithModel must run first, since every override reads the model it stores. It mirrors the
 * model's users, connection flags, followers and current lead into the base class's collections,
 * all tied to serviceLifetime, and answers remote follow and stop-follow requests with
 * notifications. Local follow, jump and request calls write to or fire on the same model. The
 * companion unpacks a string table when the class loads and unmasks entries on demand for error
 * and debug messages.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager(project: Project) : UserManager(project) {
  companion object {
    /**
     * Filled once at class initialisation; decodedStrings is a cache of the same size, indexed
     * like it, with null meaning "not unmasked yet".
     */
    private val encodedStrings: Array<String?> = loadEncodedStrings()
    private val decodedStrings = arrayOfNulls<String>(31)

    private val logger = Logger.getInstance(ThinClientUserManager::class.java)

    // Two packed blocks of XOR-masked entries; every entry after the first is prefixed by its length
    private fun loadEncodedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(31)
      // The first call fills slots from 0 and returns the next free slot, and the second block
      // starts there, so both blocks land back to back. The first packed string is exactly 7 chars
      // and firstLength is 7, so it yields one entry and returns 1.
      val count = unpackStrings("\u001BMJB-\u000Di", 7, 55, strings, 0)
      unpackStrings("\u0010FAI&\u0006b\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u000D\u000B\u008A;\u000C\u00FE\u00D3E\u0007\u0022\u0083\u000Cf0\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u0001\u0010\u0018e\u00EC?\u009C\u00C9u\u0087\u00E0\u00D7c\u00D4\u00B7\u0098lr\u001E\u00F4\u00A3\u0000\u00C78\u000A:\u0011+\u008D\u00B2:\u00EC\u0085\u0080\u00CE\u00FCbE4G9\u00D2:;\u0000\u00D4\u00B7\u00EA\u00C7R\u0081F\u0091\u000F\u0005\u00D9O\u000AB\u00F2\u0095M\u00C7\u00E9\u0001\u00E0[ \u00B1\u00F3\u00ED\u0010\u00E79\u00C5PGq\u00BAda~48H1E\u00B2\u0002n\u0016\u0011a<\u00FA\u009F\u00A8=/\u00F7\u00BBIy\u0000\u0005[\u00F5\u000D\u0090\u000F\u00C5On\u00F1:\u00F0}N\u00F1~6\u00E1 \u0082J\u0001\u0010\u0022\u001Bt\u00C3\u00B5h:0Y\u00ADH\u00FD\u001F\u000Eo1\u00B6|\u0006\u009F\u00D3\u00F8=#\u009D=\u00819\u000F\u000E\u000A\u0012J\u00C8\u00D9\u0015k\u0010\u009E\u00BF}\u000D\u00E5O\u00E3so\u0094J\u000Fq\u00D9\u00A6\u009A\u0013d\u0009\u0010I\u00FE\u001FQ\u00F8\u009BR\u009F\u00ED#\u0000\u00DB\u00B6\u0024\u00E7[\u0002M1\u0001\u0010,\u00B5\u00D6\u00D4\u00A6A\u009D\u00BB\u00B6\u00C6\u00A9\u00E8\u00A2\u00CB\u00135\u00E8\u00B1h\u00B6\u0014J\u0099\u000E\u00AF\u008A\u00F4\u0097\u00A6\u00DB\u00E2\u0097\u0008\u00D6\u0013)\u0012\u00B2\u00E9\u00B7\u00AD\u00E73\u00E5t\u001Dr\u00D2,&\u000E\u008B\u0000\u00F5\u00FEgbS\u00FA5n0\u000E\u00D3;\u00C6\u00FC\u00DD3\u00CE\u00DD\u001C\u00D9\u00FA!\u0001\u0010\u0001\u0010", 8, 60, strings, count)
      return strings
    }

    /**
     * Reads length chars at pos, XORs each with mask xor a position-dependent salt, and stores the
     * interned result. The char right after an entry gives the next entry's length. Returns the
     * index after the last slot written. A length running past the end makes substring throw, and
     * more entries than slots overflow into.
     */
    private fun unpackStrings(packed: String, firstLength: Int, mask: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        val chars = packed.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          // The salt repeats every 7 chars, so one mask yields seven different per-char keys.
          val salt = when (j % 7) {
            0 -> 84; 1 -> 2; 2 -> 5; 3 -> 13; 4 -> 98; 5 -> 66; else -> 38
          }
          chars[j] = (chars[j].code xor (mask xor salt)).toChar()
        }
        into[count++] = String(chars).intern()
        pos += length
        // Stops once pos reaches the end; otherwise the char at pos is taken as the next length
        // and skipped.
        if (pos >= packed.length) return count
        length = packed[pos].code
        pos++
      }
    }

    // Unmasks a stored string on first use and caches the result
    private fun decodeString(id: Int, keyBits: Int, seed: Int): String {
      // The 16-bit index must land in 0..30 or the array lookup throws. Callers pass the seed as a
      // Long truncated to its low 32 bits by toInt().
      val index = (id xor seed xor 0x321c) and 0xffff
      // A cache hit returns the earlier result, so each slot is unmasked at most once.
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The low 8 bits of the first stored char select an offset from this 0..254 mapping; any
      // other value takes the else branch.
      val offset = when (chars[0].code and 0xff) {
        0 -> 35; 1 -> 204; 2 -> 212; 3 -> 31; 4 -> 94; 5 -> 19; 6 -> 29; 7 -> 140
        8 -> 113; 9 -> 93; 10 -> 87; 11 -> 135; 12 -> 166; 13 -> 164; 14 -> 122; 15 -> 151
        16 -> 138; 17 -> 248; 18 -> 21; 19 -> 209; 20 -> 191; 21 -> 36; 22 -> 102; 23 -> 175
        24 -> 57; 25 -> 215; 26 -> 126; 27 -> 97; 28 -> 96; 29 -> 3; 30 -> 24; 31 -> 251
        32 -> 197; 33 -> 12; 34 -> 129; 35 -> 85; 36 -> 66; 37 -> 26; 38 -> 115; 39 -> 158
        40 -> 167; 41 -> 170; 42 -> 178; 43 -> 218; 44 -> 227; 45 -> 223; 46 -> 182; 47 -> 41
        48 -> 90; 49 -> 130; 50 -> 155; 51 -> 76; 52 -> 222; 53 -> 0; 54 -> 255; 55 -> 78
        56 -> 137; 57 -> 47; 58 -> 69; 59 -> 33; 60 -> 9; 61 -> 249; 62 -> 42; 63 -> 228
        64 -> 252; 65 -> 107; 66 -> 172; 67 -> 88; 68 -> 109; 69 -> 67; 70 -> 89; 71 -> 250
        72 -> 132; 73 -> 179; 74 -> 176; 75 -> 101; 76 -> 205; 77 -> 112; 78 -> 243; 79 -> 141
        80 -> 233; 81 -> 142; 82 -> 100; 83 -> 55; 84 -> 111; 85 -> 71; 86 -> 224; 87 -> 221
        88 -> 206; 89 -> 73; 90 -> 190; 91 -> 124; 92 -> 53; 93 -> 52; 94 -> 193; 95 -> 160
        96 -> 86; 97 -> 54; 98 -> 127; 99 -> 125; 100 -> 82; 101 -> 23; 102 -> 241; 103 -> 186
        104 -> 50; 105 -> 244; 106 -> 104; 107 -> 152; 108 -> 226; 109 -> 106; 110 -> 1; 111 -> 202
        112 -> 118; 113 -> 246; 114 -> 242; 115 -> 231; 116 -> 211; 117 -> 171; 118 -> 27; 119 -> 84
        120 -> 174; 121 -> 247; 122 -> 18; 123 -> 220; 124 -> 181; 125 -> 72; 126 -> 153; 127 -> 43
        128 -> 14; 129 -> 15; 130 -> 77; 131 -> 74; 132 -> 149; 133 -> 62; 134 -> 99; 135 -> 48
        136 -> 34; 137 -> 105; 138 -> 219; 139 -> 51; 140 -> 156; 141 -> 165; 142 -> 207; 143 -> 103
        144 -> 148; 145 -> 145; 146 -> 200; 147 -> 128; 148 -> 95; 149 -> 59; 150 -> 64; 151 -> 110
        152 -> 173; 153 -> 65; 154 -> 216; 155 -> 16; 156 -> 46; 157 -> 45; 158 -> 184; 159 -> 236
        160 -> 194; 161 -> 234; 162 -> 133; 163 -> 203; 164 -> 208; 165 -> 168; 166 -> 177; 167 -> 17
        168 -> 188; 169 -> 79; 170 -> 131; 171 -> 225; 172 -> 187; 173 -> 139; 174 -> 240; 175 -> 183
        176 -> 30; 177 -> 238; 178 -> 192; 179 -> 185; 180 -> 114; 181 -> 28; 182 -> 6; 183 -> 39
        184 -> 91; 185 -> 120; 186 -> 237; 187 -> 40; 188 -> 235; 189 -> 117; 190 -> 20; 191 -> 214
        192 -> 92; 193 -> 213; 194 -> 147; 195 -> 169; 196 -> 63; 197 -> 80; 198 -> 60; 199 -> 49
        200 -> 196; 201 -> 199; 202 -> 7; 203 -> 229; 204 -> 217; 205 -> 4; 206 -> 163; 207 -> 180
        208 -> 11; 209 -> 162; 210 -> 144; 211 -> 56; 212 -> 121; 213 -> 61; 214 -> 161; 215 -> 83
        216 -> 134; 217 -> 44; 218 -> 143; 219 -> 108; 220 -> 119; 221 -> 22; 222 -> 116; 223 -> 150
        224 -> 32; 225 -> 201; 226 -> 157; 227 -> 154; 228 -> 5; 229 -> 195; 230 -> 13; 231 -> 210
        232 -> 2; 233 -> 239; 234 -> 25; 235 -> 98; 236 -> 245; 237 -> 146; 238 -> 253; 239 -> 58
        240 -> 123; 241 -> 37; 242 -> 232; 243 -> 8; 244 -> 136; 245 -> 189; 246 -> 198; 247 -> 159
        248 -> 254; 249 -> 81; 250 -> 230; 251 -> 38; 252 -> 70; 253 -> 75; 254 -> 10
        else -> 68
      }
      // Two 8-bit rolling keys are used: even positions start from the low byte of key, odd
      // positions from the second byte, each minus offset and wrapped into 0..255. For example,
      // low byte 10 with offset 35 gives -25, then 231.
      val key = keyBits xor seed
      var evenKey = (key and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((key and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each char the key is rotated right by 3 within 8 bits and XORed with the char
          // just produced. Each output therefore depends on all earlier chars of the same parity,
          // and chars must be processed in order.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }

  /**
   * Assigned only in bindWithModel; any override that reads it before binding throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  /**
   * False only in the controller process.
   */
  override val cwmActionsAllowed: Boolean
    get() = !FrontendProcessInfo.isController



  /**
   * Every subscription below lives for serviceLifetime. The per-entry lifetime lt ends when that
   * entry leaves its collection, which undoes the flowInto, registerUser and addUnique bound to
   * it.
   */
  internal fun bindWithModel(userModel: UserModel) {
    model = userModel


    // While the entry lives, its connected flag tracks the model's per-user property. If the model
    // has no properties for that id, nothing flows and the flag keeps its own value.
    connectableUsers.view(serviceLifetime) { lt, _, connectableUser ->
      model.userProperties[connectableUser.user.userId]?.connected?.flowInto(lt, connectableUser.connected)
    }

    // Users are registered as sanitized copies, not as the model's own instances.
    model.users.view(serviceLifetime) { lt, id, user ->
      registerUser(lt, sanitizeUser(user))
    }

    model.followers.view(serviceLifetime) { lt, _, userId ->
      val follower: RdUserModel? = model.users[userId]
      // A follower id with no matching user throws IllegalStateException from inside the view
      // callback.
      follower ?: error(decodeString(-2142317116, -2142337488, 10215584884695L.toInt()) + userId +
                        decodeString(-2142317093, -2142336935, 10215584884695L.toInt()))
      if (logger.isDebugEnabled) logger.debug(decodeString(-2142317094, 2142318050, 10215584884695L.toInt()) +
                                              follower.userId.clientIdValue +
                                              decodeString(-2142317095, -2142322032, 10215584884695L.toInt()) +
                                              follower.name)
      // Adds the follower for the entry's lifetime, so it is removed when the id leaves
      // model.followers.
      followersList.addUnique(lt, follower)
    }

    // A null value means nobody is being followed. An id missing from model.users also leaves
    // leadProperty null.
    model.follow.advise(serviceLifetime) { userId ->
      if (userId == null) {
        if (logger.isDebugEnabled) logger.debug(decodeString(1994151720, -1994150005, 14480328910119L.toInt()))
      }
      else {
        if (logger.isDebugEnabled) logger.debug(decodeString(1994151727, -1994142639, 14480328910119L.toInt()) + userId)
      }
      leadProperty.value = userId?.let { model.users[it] }
    }

    // Requests fired by requestFollowing run inside the cookie scope and are skipped here, so only
    // remote requests reach the prompt.
    model.followingRequest.advise(serviceLifetime) { request ->
      if (UserRequestFollowingCookie.isLocalChange()) return@advise
      val lead = model.users[request.userId]
      lead ?: error(decodeString(-2015934639, -2015920554, 68872079635803L.toInt()) + request.userId +
                    decodeString(-2015934640, -2015930347, 68872079635803L.toInt()))
      if (logger.isDebugEnabled) logger.debug(decodeString(-2015934625, 2015939127, 68872079635803L.toInt()) +
                                              lead.userId.clientIdValue +
                                              decodeString(-2015934626, -2015937416, 68872079635803L.toInt()) +
                                              lead.name)
      // startFollowing runs only from the callback, i.e. after the prompt is accepted.
      UserNotifications.askForFollowOtherUser(project, lead, request.force) {
        startFollowing(lead)
      }
    }

    model.stopFollowingRequest.advise(serviceLifetime) { userId ->
      if (UserRequestFollowingCookie.isLocalChange()) return@advise
      // A stop request addressed to anyone but the local user throws. If no lead is set, the
      // request is ignored without a notification.
      val myId = me.value?.userId
      if (myId != userId) error(decodeString(1246909162, -1246899639, 9261196402925L.toInt()))
      if (lead.value != null) {
        if (logger.isDebugEnabled) logger.debug(decodeString(1246909165, 1246918186, 9261196402925L.toInt()))
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }

    // Only shows a notification; follow state is left unchanged.
    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }

    // Enabling is posted to run later on the application's event queue, so it happens after this
    // method returns with all subscriptions in place.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  /**
   * Copies the user with every character matching the disallowed-name regex removed; id and colour
   * bucket are kept.
   */
  private fun sanitizeUser(user: RdUserModel): RdUserModel {
    return RdUserModel(
      user.userId,
      RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""),
      user.colorBucket
    )
  }

  override fun jumpTo(user: RdUserModel) {
    if (logger.isDebugEnabled) logger.debug(decodeString(-985594948, -985592061, 80151694094757L.toInt()) + user.userId)
    // The model is only sent the id, not the user object.
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // The id is found by value equality. If no entry matches, or more than one, userId is null,
    // and setting it clears following just like stopFollowing.
    val userId = model.users.entries.singleOrNull { it.value == user }?.key
    model.follow.value = userId
    // recentLead wraps whatever lead holds after the write, in a new Property instance.
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    // Captured before clearing, so recentLead ends up holding the lead that was just left.
    val oldLead = Property(lead.value)
    model.follow.value = null
    recentLead = oldLead
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie marks the fire as local so the followingRequest handler in bindWithModel skips
    // it.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    // Same cookie guard, so the stopFollowingRequest handler ignores this local fire.
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  override fun getUserById(id: RdUserId): RdUserModel? {
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }


  override fun createUserActions(user: RdUserModel): List<AnAction> {
    // If any link in the session chain is null, only the base actions are returned. Hosts also get
    // only the base actions; other users get a separator followed by a kick action bound to this
    // session.
    val browserController = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value ?: return super.createUserActions(user)
    if (user.isHost()) {
      return super.createUserActions(user)
    }
    else {
      return super.createUserActions(user) + listOf(Separator(), createKickAction(browserController, user))
    }
  }
}
