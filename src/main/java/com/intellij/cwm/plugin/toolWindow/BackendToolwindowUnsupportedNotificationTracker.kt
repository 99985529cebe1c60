/*
 * Shows a warning header panel on tool windows whose backend mode reports unsupported, but only
 * while the project has followers. A message-bus listener covers windows shown later, and a
 * follower subscription adds the panel to every matching window when followers appear and strips
 * it from all windows when they leave. Closing the panel marks the decorator with KEY so it is not
 * added again. That mark is cleared on created windows when sessionEnabled turns false, and the
 * key and bundle keys come from a packed table decoded on demand in the companion.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  companion object {
    // Encoded string table, unpacked once; entries are decoded lazily by decodeString.
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache with the same eight slots that unpackStrings fills, so each entry is decoded at most
     * once per index.
     */
    private val decodedStrings = arrayOfNulls<String>(8)
    /**
     * Holds 256 entries; decodeString indexes it with the low byte of a string's first encoded
     * char, so every possible index 0..255 is in range.
     */
    private val keyOffsets = intArrayOf(
      160, 12, 138, 238, 18, 80, 245, 249, 132, 112,
      243, 49, 62, 212, 41, 57, 54, 161, 199, 244,
      207, 135, 201, 128, 61, 144, 103, 231, 105, 82,
      94, 31, 146, 216, 114, 74, 217, 139, 130, 223,
      59, 39, 109, 116, 48, 45, 106, 26, 142, 147,
      7, 64, 235, 85, 194, 214, 210, 84, 23, 91,
      240, 137, 229, 67, 188, 127, 182, 133, 171, 73,
      215, 78, 242, 213, 206, 236, 117, 122, 193, 1,
      110, 97, 15, 9, 134, 233, 189, 104, 230, 172,
      50, 75, 83, 69, 123, 129, 37, 239, 156, 46,
      0, 33, 219, 19, 111, 53, 35, 63, 101, 218,
      202, 71, 99, 58, 47, 251, 149, 92, 118, 196,
      197, 36, 141, 221, 170, 13, 11, 237, 125, 175,
      42, 121, 152, 200, 174, 166, 227, 131, 254, 65,
      145, 187, 10, 40, 81, 143, 208, 169, 16, 119,
      173, 178, 246, 176, 29, 154, 250, 3, 21, 248,
      77, 163, 20, 52, 88, 222, 140, 6, 96, 191,
      253, 115, 226, 95, 255, 32, 126, 86, 113, 27,
      179, 180, 186, 89, 198, 136, 102, 98, 181, 151,
      107, 167, 168, 76, 232, 164, 87, 224, 234, 183,
      8, 185, 158, 56, 159, 68, 177, 43, 22, 124,
      190, 28, 5, 192, 93, 148, 203, 38, 2, 247,
      100, 195, 55, 70, 150, 241, 72, 60, 211, 209,
      24, 225, 155, 14, 153, 184, 4, 17, 204, 165,
      252, 34, 44, 79, 157, 205, 120, 228, 25, 51,
      90, 66, 30, 162, 220, 108
    )

    /**
     * Marks a decorator whose panel the user closed; while true, addNotification leaves that
     * window alone.
     */
    val KEY = Key.create<Boolean>(decodeString(-827503552, -827509847, 827503892))

    /**
     * Walks two packed segments, the first starting with a chunk length of 7 and the second with
     * 30. The char right after each chunk gives the next chunk's length, and every char is XORed
     * with xorKey xor charKeys[index % 7]. It returns once the second segment is exhausted.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(8)
      val charKeys = intArrayOf(108, 35, 8, 79, 2, 11, 19)
      var count = 0
      var data = "6yR\u0015XQI"
      var chunkLength = 7
      var xorKey = 34
      var secondPart = false
      var position = -1
      while (true) {
        // position starts at -1 so the first chunk begins at 0; after that it points at a length
        // char, which this increment skips.
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (xorKey xor charKeys[index % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < data.length) {
          chunkLength = data[position].code
          continue
        }
        if (secondPart) return strings
        data = "z5\u001EY\u0014\u001D\u0005z5\u001EY\u0014\u001D\u0005z5\u001EY\u0014\u001D\u0005z5\u001EY\u0014\u001D\u0005z5)\u00F4\u00B4-\u00F0\u00F0\u00D7\u0019t\u000D7\u0085\u00AAt\u000D\u00F6.S\u005C\u00C6<q\u00B7+^i\u00B3\u00C0\u00DC2\u00BF\u008E\u00F1\u00E7\u0098\u00E7\u0007\u000C\u00AF\u0087\u00D7\u000C,\u00EC\u000C.\u00E7\u00905\u0015(\u008C\u00BC\u00B5\u00DBr#6\u00EBK\u00E4\u00C5+\u0011U'\u0002\u00E88\u00F0\u00AD4\u0091N4\u00FF \u00E4\u0010lM\u0081\u009C\u009F\u0095\u00D5\u00DA\u0001z\u0001z.V:\u008Ex\u00C5\u00CA\u00DD\u0019\u00AC\u008D\u00EA1\u00D0I\u0018'\u00A0\u00C4b\u00B4\u0017)\u000C\u00F5P\u0080\u00ACf\u00BF\u00F9:+\u00CA\u00ED\u008ChW\u00BEH\u00DB\u0088\u000C\u00DF\u00F1:\u00CF\u0001z"
        chunkLength = 30
        xorKey = 110
        secondPart = true
        position = -1
      }
    }

    private fun decodeString(first: Int, second: Int, seed: Int): String {
      // Only the low 16 bits are kept, and the result must land in 0..7 or the array accesses
      // below throw.
      val index = (first xor seed xor 0xfffff952.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The offset is chosen from the still-encoded first char, before any decoding.
      val offset = keyOffsets[chars[0].code and 0xff]
      val mixed = second xor seed
      // Two 8-bit keys come from the low and second bytes of second xor seed, each minus the
      // offset and wrapped into 0..255; a byte of 10 with offset 12 gives -2, then 254.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      // Even positions use evenKey and odd positions oddKey. After each char the key is rotated
      // right by 3 within 8 bits (1 becomes 32) and XORed with the decoded char, so each key
      // depends on all earlier output in its half.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Interned and cached so repeated calls return the same instance.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }

  init {
    // Throws if the project has no local session; that session is reused for every mode lookup
    // below.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    project.messageBus.connect().subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Followers are checked first so the mode lookup is skipped when nobody follows.
        if (!hasFollowers()) return

        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (!mode.isUnsupported) return

        addNotification(toolWindow)
      }
    })

    // Captured by the follower callback so each add or remove sweep runs once per transition, not
    // on every change.
    var shownNotification = false

    // Any other combination does nothing, for example a second follower joining while panels are
    // already shown.
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      val arrived = hasFollowers()
      when{
        arrived && !shownNotification -> {
          shownNotification = true

          ToolWindowManager.getInstance(project).let { twManager ->
            twManager.toolWindowIds.forEach { id ->
              val tw = twManager.getToolWindow(id) ?: return@forEach
              // Windows whose getToolWindow returns null are skipped.
              val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
              if (!mode.isUnsupported) return@forEach

              addNotification(tw)
            }
          }
        }
        // Removal sweeps every window regardless of mode; removeNotification clears only
        // MyNotification headers, so other header components stay.
        !arrived && shownNotification -> {
          shownNotification = false

          ToolWindowManager.getInstance(project).let { twManager ->
            twManager.toolWindowIds.forEach { id ->
              val tw = twManager.getToolWindow(id) ?: return@forEach
              removeNotification(tw)
            }
          }
        }
      }
    }

    // Only KEY is cleared here, not the panels, so windows dismissed earlier can show the panel
    // again in a later session.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      ToolWindowManager.getInstance(project).let { twManager ->
        twManager.toolWindowIds.forEach { id ->
          val tw = twManager.getToolWindow(id) ?: return@forEach
          // Windows whose content was never created are skipped, matching addNotification.
          if(tw.contentManagerIfCreated == null) return@forEach
          val decorator = (tw as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return@forEach
          ClientProperty.remove(decorator, KEY)
        }
      }
    }
  }

  private fun hasFollowers(): Boolean = UserManager.getInstance(project).followers.isNotEmpty()

  private fun addNotification(toolWindow:ToolWindow){
    // A window whose content manager was never created is left alone; toolWindowShown covers it
    // once it is shown.
    if(toolWindow.contentManagerIfCreated == null) return

    val decorator = (toolWindow as? ToolWindowEx)?.decorator

    if (decorator !is InternalDecoratorImpl) return
    if (ClientProperty.get(decorator, KEY) == true) return

    // An existing header component is never replaced, so the panel appears only on windows without
    // one.
    if(decorator.headerComponent == null) {
      decorator.headerComponent = MyNotification().apply {
        text = CodeWithMeBackendBundle.message(decodeString(-975199803, 975197807, 975198357))
        toolTipText = CodeWithMeBackendBundle.message(decodeString(-975199804, -975199501, 975198357))
        closeAction = Runnable {
          // Rechecked because the header may have been replaced after the panel was created; KEY
          // is set before clearing so later sweeps skip this window.
          if (decorator.headerComponent is MyNotification) {
            ClientProperty.put(decorator, KEY, true)
            decorator.headerComponent = null
          }
        }
      }
    }
  }

  /**
   * KEY is left untouched, so a window the user dismissed stays suppressed until sessionEnabled
   * turns false.
   */
  private fun removeNotification(toolWindow:ToolWindow){
    if(toolWindow.contentManagerIfCreated == null) return

    val decorator = (toolWindow as? ToolWindowEx)?.decorator

    if (decorator !is InternalDecoratorImpl) return
    if (decorator.headerComponent !is MyNotification) return
    decorator.headerComponent = null
  }

  /**
   * Its own type lets removeNotification and closeAction tell this panel apart from other header
   * components.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
