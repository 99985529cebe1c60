/*
 * Tracks the users of a shared session and who follows whom, and publishes both as reactive maps
 * that other code can subscribe to. registerUser picks a color bucket and stores the user's model
 * and properties, and ties their cleanup to the given lifetime. When that lifetime ends, the user
 * and every follow edge pointing at them are removed. registerFollower records a follow edge, and
 * when the target already follows a third user it redirects the follower there and calls
 * onFollowingRetargeted. The init block mirrors every user entry into connectableUsers, and each
 * user's properties copy the connected flag from that mirror. Messages for asserts, errors and
 * logs come from a companion table of encoded strings that are decoded on first use.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

/**
 * Subclasses supply the thread check and the retarget callback, and lifetime bounds the mirroring
 * from users to connectable users that starts in init.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {
  private var nextId: Int = 0

  /**
   * Keyed by ClientId, and registerUser asserts that a ClientId is not registered twice while its
   * registration lifetime is alive.
   */
  private val myUsers: ViewableMap<ClientId, RdUserModel> = ViewableMap<ClientId, RdUserModel>()
  /**
   * Keyed by an RdUserId built from the ClientId's value, so it holds one entry per registered
   * user.
   */
  private val myUserProperties: ViewableMap<RdUserId, RdUserProperties> = ViewableMap<RdUserId, RdUserProperties>()

  /**
   * Maps each follower to the one user it follows; a second registerFollower for the same follower
   * overwrites its earlier target.
   */
  private val myFollowers: ViewableMap<ClientId, ClientId> = ViewableMap()
  /**
   * Filled only by the flowInto in init, so entries appear and disappear together with myUsers.
   */
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  /**
   * Returns a snapshot copy filtered on each connected flag's value at the time of the call, so
   * later changes do not show up in it.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filter { it.value.connected.value }

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers

  // Color buckets taken by the registered users
  private val occupiedColorBuckets = ArrayList<Int>()

  /**
   * Each user added to myUsers appears here wrapped with connected set to true, and disappears
   * again when the user is removed, for as long as the manager's lifetime lasts.
   */
  init {
    myUsers.flowInto(lifetime, myConnectableUsers) { user ->
      ConnectableUser(user, Property(true))
    }
  }

  /**
   * Called first in registerUser, its termination handler, getUser, both getUserProperties
   * overloads and both follower methods; the read-only follow queries do not call it.
   */
  protected abstract fun assertIsDispatchThread()

  companion object {
    // Encoded string table and its lazily decoded entries
    private val encryptedStrings: Array<String?>
    // One slot per table entry, null until decryptString first decodes that index.
    private val decryptedStrings: Array<String?>

    // Fills the 33-slot table in two passes; the second pass starts at the count returned by the
    // first, so its entries follow on without gaps.
    init {
      val table = arrayOfNulls<String>(33)
      val count = decodeStringTable("!69[VO[!", 8, 80, table, 0)
      decodeStringTable("BUZ85,8BUZ85,\u0001B\u0001B\u001C\u00B2\u00B4\u00A9\u001C\u00D5\u008A\u0004\u0085\u00D9\u009D\u00E1>=\u0083#\u009D%\u0017\u00F6\u001E\u00CFC\u00A4\u0085\u00DD\u00E1\u0014\u001D\u0010\u001C~\u0099\u008A\u00C2=\u00C9\u009F\u00B0\u00CE\u001AMH\u00FE\u00D6\u0013\u0010P&\u0022\u00CCa\u001F\u00C3\u001B;\u0082\u00A8\u00E4\u00CA\u00E6\u00A9\u009D\u0001B\u0022\u008E\u00FB\u0013j*J\u000C\u0001\u0094=\u00FF\u0002\u00FB@Rz\u0091\u00C5\u00D2\u00AF\u00FE\u00A8\u00D6\u00AA9\u0014\u001D\u00EF9e\u00C1\u00DAqc\u0001B4\u000Ft8\u00D0\u0015\u0019\u00E3\u00E8q\u00E6\u0022QSM3{uk\u00F9\u0022\u009Dwa\u00DCw\u00FD[\u001A\u008Dw\u0098\u00EC\u0016|~\u00A0\u00DD\u0098%Q a\u00EBA~I\u00EC\u00C8\u00F7:\u009BF\u0001B\u0001B\u0017\u0011\u00CD\u0002\u007F\u0085d\u00FB\u00A0\u0011\u00B7)q\u00EFe\u00BB\u00C3\u00F5M\u001B\u0084%\u00FB\u000B\u00056\u00049\u000A\u00C7\u0010X\u00B7#\u00FEAY\u00C7\u00D3\u00BB\u009B\u00B8\u00C7\u00C8\u0082\u00E9\u0011\u000E\u007F\u00A5\u00C1\u0097\u00DF \u0084E\u000C\u00A53\u0003U`\u0010\u00CC.\u00B1\u00CD\u0013?\u008D\u001F\u00F2\u0002\u0091\u00F4\u00ED\u00E4M\u00DD\u0001B\u0009v\u00FDI\u00B4\u00AE\u005C\u00DB\u00D0\u00B7\u000C7)\u009D\u0088\u00DC\u00C9X4\u00ADp\u0010c\u0011\u00DCw\u0024[\u00FF\u00BD\u00E7Y\u00A2\u0005wG<\u0097\u00DC \u00DD\u0001B\u0001B\u0001B\u0001B\u0001B\u0001B\u0001B-\u0014\u00A3jW\u001F\u0016\u00F2B\u0003\u00A5%\u00EF\u00DB\u0097!\u00D3y\u00C8\u0098*\u0013\u00BD\u000BI\u0095M}\u0017{\u00B4A\u00A4\u0083@\u00D8\u00E3\u009E\u00E1\u0006M\u0014\u00ECjK\u00E0\u0012n\u0004%\u00A3\u00F6\u0088\u00CF\u0091\u00A4\u00DF\u00DD\u00AA\u000E!&\u00BF\u00CE\u00FB\u0010d\u00E4\u00A4\u0094\u00B1\u0014\u00D9zx\u00AE\u00C0a\u00C7V\u0008\u008B\u0001B", 13, 51, table, count)
      encryptedStrings = table
      decryptedStrings = arrayOfNulls(33)
    }

    private val LOG = logger<FollowMeManager>()

    fun getInstance(project: Project): FollowMeManager = project.service()

    // Cuts the blob into consecutive entries. The first entry is firstLength chars long, and each
    // later entry's length is the code of the char just before it. Every char is XORed with mask
    // xor a position key, and the entry is interned into table. The return value is the next free
    // index. The blob's length prefixes must match its contents, or substring throws.
    private fun decodeStringTable(blob: String, firstLength: Int, mask: Int, table: Array<String?>, start: Int): Int {
      var index = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = blob.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // The key cycles with period 7 over the chars of each entry and restarts at 0 for every
          // new entry.
          val key = when (i % 7) {
            0 -> 9
            1 -> 30
            2 -> 17
            3 -> 115
            4 -> 126
            5 -> 103
            else -> 115
          }
          chars[i] = (chars[i].code xor (mask xor key)).toChar()
        }
        table[index++] = String(chars).intern()
        position += length
        // Stops once the cursor reaches or passes the blob's end, so no empty trailing entry is
        // stored.
        if (position >= blob.length) return index
        // each following entry is prefixed by its length
        length = blob[position].code
        position++
      }
    }

    // Derives the slot from the low 16 bits of indexCode xor mask xor a fixed constant. That slot
    // must lie within the 33 filled entries, or the array access or the !! throws. The decoded
    // result is cached, so each slot is decoded at most once.
    private fun decryptString(indexCode: Int, keyCode: Int, mask: Int): String {
      val index = (indexCode xor mask xor 0x744c) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The starting shift is looked up in a fixed 256-entry table by the low byte of the
        // entry's first char.
        val shift = when (chars[0].code and 0xff) {
          0 -> 126
          1 -> 43
          2 -> 247
          3 -> 158
          4 -> 28
          5 -> 149
          6 -> 210
          7 -> 64
          8 -> 203
          9 -> 131
          10 -> 107
          11 -> 29
          12 -> 146
          13 -> 79
          14 -> 237
          15 -> 97
          16 -> 0
          17 -> 229
          18 -> 168
          19 -> 157
          20 -> 56
          21 -> 31
          22 -> 241
          23 -> 82
          24 -> 20
          25 -> 251
          26 -> 218
          27 -> 48
          28 -> 169
          29 -> 70
          30 -> 138
          31 -> 59
          32 -> 51
          33 -> 238
          34 -> 219
          35 -> 110
          36 -> 95
          37 -> 105
          38 -> 159
          39 -> 224
          40 -> 92
          41 -> 120
          42 -> 9
          43 -> 152
          44 -> 171
          45 -> 177
          46 -> 99
          47 -> 7
          48 -> 165
          49 -> 75
          50 -> 113
          51 -> 62
          52 -> 83
          53 -> 148
          54 -> 66
          55 -> 8
          56 -> 232
          57 -> 15
          58 -> 173
          59 -> 40
          60 -> 121
          61 -> 244
          62 -> 77
          63 -> 248
          64 -> 212
          65 -> 108
          66 -> 198
          67 -> 246
          68 -> 225
          69 -> 162
          70 -> 172
          71 -> 109
          72 -> 197
          73 -> 12
          74 -> 101
          75 -> 44
          76 -> 13
          77 -> 151
          78 -> 208
          79 -> 47
          80 -> 11
          81 -> 155
          82 -> 133
          83 -> 180
          84 -> 184
          85 -> 178
          86 -> 195
          87 -> 231
          88 -> 96
          89 -> 215
          90 -> 199
          91 -> 194
          92 -> 23
          93 -> 163
          94 -> 4
          95 -> 78
          96 -> 140
          97 -> 34
          98 -> 100
          99 -> 2
          100 -> 181
          101 -> 114
          102 -> 240
          103 -> 17
          104 -> 87
          105 -> 115
          106 -> 106
          107 -> 167
          108 -> 16
          109 -> 119
          110 -> 27
          111 -> 213
          112 -> 204
          113 -> 176
          114 -> 214
          115 -> 226
          116 -> 135
          117 -> 179
          118 -> 143
          119 -> 85
          120 -> 67
          121 -> 72
          122 -> 211
          123 -> 154
          124 -> 221
          125 -> 187
          126 -> 88
          127 -> 254
          128 -> 206
          129 -> 130
          130 -> 186
          131 -> 249
          132 -> 10
          133 -> 147
          134 -> 141
          135 -> 46
          136 -> 227
          137 -> 250
          138 -> 81
          139 -> 30
          140 -> 18
          141 -> 235
          142 -> 209
          143 -> 49
          144 -> 25
          145 -> 161
          146 -> 116
          147 -> 69
          148 -> 102
          149 -> 132
          150 -> 32
          151 -> 80
          152 -> 33
          153 -> 63
          154 -> 3
          155 -> 104
          156 -> 193
          157 -> 65
          158 -> 217
          159 -> 68
          160 -> 150
          161 -> 207
          162 -> 188
          163 -> 243
          164 -> 205
          165 -> 223
          166 -> 233
          167 -> 86
          168 -> 201
          169 -> 170
          170 -> 35
          171 -> 24
          172 -> 84
          173 -> 36
          174 -> 190
          175 -> 98
          176 -> 127
          177 -> 5
          178 -> 26
          179 -> 52
          180 -> 239
          181 -> 228
          182 -> 196
          183 -> 76
          184 -> 41
          185 -> 166
          186 -> 142
          187 -> 191
          188 -> 22
          189 -> 192
          190 -> 50
          191 -> 125
          192 -> 21
          193 -> 136
          194 -> 220
          195 -> 182
          196 -> 42
          197 -> 230
          198 -> 174
          199 -> 117
          200 -> 164
          201 -> 94
          202 -> 53
          203 -> 160
          204 -> 89
          205 -> 123
          206 -> 39
          207 -> 153
          208 -> 216
          209 -> 74
          210 -> 54
          211 -> 71
          212 -> 242
          213 -> 137
          214 -> 61
          215 -> 37
          216 -> 6
          217 -> 60
          218 -> 156
          219 -> 55
          220 -> 202
          221 -> 103
          222 -> 145
          223 -> 236
          224 -> 183
          225 -> 189
          226 -> 222
          227 -> 253
          228 -> 118
          229 -> 1
          230 -> 73
          231 -> 14
          232 -> 128
          233 -> 122
          234 -> 57
          235 -> 90
          236 -> 234
          237 -> 175
          238 -> 185
          239 -> 129
          240 -> 134
          241 -> 139
          242 -> 255
          243 -> 124
          244 -> 19
          245 -> 58
          246 -> 144
          247 -> 38
          248 -> 93
          249 -> 245
          250 -> 112
          251 -> 200
          252 -> 252
          253 -> 111
          254 -> 91
          else -> 45
        }
        val combined = keyCode xor mask
        // Takes the low byte of keyCode xor mask minus the shift, wrapped into 0..255; for example
        // a low byte of 10 with a shift of 20 gives -10, then 246.
        var evenKey = (combined and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        // Builds the key for odd positions the same way from the second byte of the combined
        // value.
        var oddKey = ((combined and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the key right by 3 within a byte and mixes in the char just produced, so
            // each even-position char depends on every earlier even-position result; decoding must
            // run front to back.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            // Odd positions keep their own rolling key, updated the same way and independent of
            // the even chain.
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  /**
   * Called by registerFollower after who has been pointed at transitiveFollowId instead of the
   * requested target; whomUser is the user that was originally asked for.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId,
                                               whomUser: RdUserModel)

  /**
   * Registers the host under ClientId.localId; the host queries further down compare against that
   * same id.
   */
  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.getHostUserName())
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    val stringKey = 75457817764534L.toInt()
    assertIsDispatchThread()
    // A duplicate registration fails this assert only when JVM assertions are enabled; otherwise
    // it overwrites the earlier entries.
    assert(!myUsers.containsKey(clientId)) { decryptString(-462677100 - 1174, 462677100 - 13558, stringKey) + clientId }

    // The buckets already taken are passed to the helper, and the chosen bucket is recorded so the
    // termination handler can release it.
    val newBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(newBucket)

    val rdUserId = RdUserId(clientId.value)
    // Installs a view on connectableUsers for this registration's lifetime. When the entry for
    // this user's id appears, its connected flag is copied into the new properties for as long as
    // that entry exists.
    myUserProperties[rdUserId] = RdUserProperties().also { property ->
      connectableUsers.view(lifetime) { connectableUserLifetime, event ->
        if (event.key.value == rdUserId.clientIdValue) {
          // The event lifetime ends when the entry leaves connectableUsers, which stops the
          // copying of the flag.
          event.value.connected.flowInto(connectableUserLifetime, property.connected)
        }
      }
    }

    val userModel = RdUserModel(rdUserId, userName, newBucket)
    // Adding the user here also creates the connectable entry through init's flowInto, which the
    // view above then picks up.
    myUsers[clientId] = userModel

    LOG.debug {
      decryptString(-462677100 - 1173, 462677100 - 11463, stringKey) + userName +
      decryptString(-462677100 - 1176, 462677100 - 24682, stringKey) + clientId.value
    }

    // Undoes the registration once the caller's lifetime ends; the same dispatch-thread rule
    // applies here.
    lifetime.onTermination {
      val terminationKey = 109342245714438L.toInt()
      assertIsDispatchThread()
      assert(myUsers.containsKey(clientId)) {
        decryptString(968214090 + 51213, 968214090 + 62350, terminationKey) + clientId.value
      }

      LOG.debug {
        decryptString(968214090 + 51210, -968345160 + 52231, terminationKey) + userName +
        decryptString(968214090 + 51211, -968345160 + 65228, terminationKey) + clientId.value
      }

      // Removes one occurrence of the bucket value, not an index, so a bucket that was handed out
      // twice stays taken once.
      occupiedColorBuckets.remove(newBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(rdUserId)
      // Drops the departing user's own follow edge.
      myFollowers.remove(clientId)

      // Iterates over a copy, so removing entries does not disturb the loop, and drops every
      // follower whose target was the departing user.
      myFollowers.toList().forEach { (follower, whom) ->
        if (whom.equals(clientId))
          myFollowers.remove(follower)
      }
    }
  }

  /**
   * Throws IllegalStateException with the id in the message when the user is not registered.
   */
  fun getUser(clientId: ClientId): RdUserModel {
    val stringKey = 78077105659265L.toInt()
    assertIsDispatchThread()

    return myUsers[clientId] ?: error(decryptString(-1104789030 - 38933, 1104789030 + 46914, stringKey) + clientId)
  }

  /**
   * Returns null for an unknown id instead of throwing.
   */
  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()

    return myUserProperties[rdUserId]
  }

  /**
   * Converts the ClientId to an RdUserId the same way registerUser does, and throws for an unknown
   * user.
   */
  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    val stringKey = 66976195908412L.toInt()
    assertIsDispatchThread()

    return myUserProperties[RdUserId(clientId.value)]
           ?: error(decryptString(475915170 + 984, -475915170 + 9947, stringKey) + clientId)
  }

  fun registerFollower(who: ClientId, whom: ClientId) {
    val stringKey = 70276526214034L.toInt()
    assertIsDispatchThread()
    // Self-following is rejected only when assertions are on; both users must also be registered,
    // or getUser throws before anything changes.
    assert(who != whom) { decryptString(-2023589730 - 30923, -2023589730 - 58892, stringKey) + who }

    val whoName = getUser(who).name
    val whomUser = getUser(whom)
    val whomName = whomUser.name
    LOG.info(decryptString(-2023589730 - 30926, 2023589730 + 57367, stringKey) + whoName +
             decryptString(-2023589730 - 30925, -2023589730 - 40554, stringKey) + who +
             decryptString(-2023589730 - 30928, 2023589730 + 37939, stringKey) + whomName +
             decryptString(-2023589730 - 30927, -2023589730 - 59562, stringKey) + whom)

    // The target's own edge is read before writing. Example: B follows C and A asks to follow B,
    // so A ends up following C and the callback receives (C, A, B). If B already follows A, A
    // follows B as asked, which yields full sync. Only one hop is followed.
    val transitiveFollowId = myFollowers[whom]
    myFollowers[who] = whom
    if (transitiveFollowId == null || transitiveFollowId == who) return

    myFollowers[who] = transitiveFollowId
    onFollowingRetargeted(transitiveFollowId, who, whomUser)
  }

  /**
   * An unregistered id makes getUser throw before the removal; a registered user who follows
   * nobody is a no-op for the map.
   */
  fun unregisterFollower(who: ClientId) {
    val stringKey = 66571325295358L.toInt()
    assertIsDispatchThread()

    val whoName = getUser(who).name

    LOG.info(decryptString(-667801650 + 5843, 667801650 - 20809, stringKey) + whoName +
             decryptString(-667801650 + 5848, -667801650 + 4522, stringKey) + who +
             decryptString(-667801650 + 5849, 667801650 - 20037, stringKey))
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean {
    return isFollowing(ClientId.localId, whom)
  }

  fun isClientFollowingHost(who: ClientId): Boolean {
    return isFollowing(who, ClientId.localId)
  }

  /**
   * Checks only the direct edge; a chain through a third user does not count.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    return followers[who] == whom
  }

  /**
   * True only when each user directly follows the other, as can happen through the mutual case in
   * registerFollower.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) && isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    return isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)
  }

  /**
   * Scans all edges, so the cost grows with the number of followers; the order is the map's
   * iteration order.
   */
  fun getFollowers(whom: ClientId): List<ClientId> {
    return followers.entries.filter { it.value == whom }.map { it.key }.toList()
  }

  /**
   * Same as getFollowers, except that the host's local id is left out.
   */
  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    return getFollowers(whom).filter { it != ClientId.localId }.toList()
  }
}
