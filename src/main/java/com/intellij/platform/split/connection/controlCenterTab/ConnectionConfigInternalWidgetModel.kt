/*
 * Backs a control-center widget for tuning the connection: artificial ping delays for the direct
 * channel and the UI thread, plus idle timeout, ping interval and transport termination delay.
 * Construction copies saved values from componentState into the duration properties, then
 * subscribes so later edits are written back into that state. A direct-delay edit flows through
 * onDirectPingDelayChanged into delayPingDirectOneSideProperty, which pushes it to the current
 * client's wire session while the widget is enabled. The enabled flag is kept in step between
 * enabledProperty, the widget service and a message-bus listener. Text constants come from a
 * companion table that is decoded on first use and then cached.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.mapIntoUiProperty
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.config.settings.ConnectionSettings
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.core.ConnectingState
import com.intellij.platform.split.connection.core.storage.wire.WireStorage
import com.intellij.platform.split.connection.widget.WireStatsPresentationUtil
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

/**
 * Property initializers and the init block call componentState, getUiPings, getDirectPings and
 * getWireStorage while the base class is still being constructed, so subclass implementations must
 * not depend on subclass fields that are not yet initialized.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project,
) {
  /**
   * Read once by applyValuesFromState and then updated on every edit through
   * updateStatePropertyOnChange.
   */
  abstract val componentState: ConnectionConfigurationWidgetState

  /**
   * The returned integers are treated as milliseconds by delayPresentation.
   */
  abstract fun getUiPings(project: Project): IPropertyView<Int>
  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  /**
   * Starts from the service flag; the advise in init writes every later value back to the service.
   */
  val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled)
  abstract fun getWireStorage(): WireStorage
  /**
   * Changes only reach enabledProperty once this has been called; the listener is removed when the
   * given lifetime ends.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {
      private val tracePrefix = decodeChunk("".toCharArray(), 116, intArrayOf(26, 95, 86, 72, 93, 81, 85))

      override fun onStateChanged(state: Boolean) {
        // Checking the level first skips the string concatenation when tracing is off.
        if (logger.isTraceEnabled) {
          logger.trace(tracePrefix + state)
        }
        // Setting this property triggers the advise in init, which stores the flag in the widget
        // service.
        enabledProperty.set(state)
      }
    })
  }

  /**
   * Each new ping count is reformatted by delayPresentation into a UI property bound to the
   * model's lifetime.
   */
  val pingsDirectProperty: IPropertyView<String> =
    getDirectPings(project).mapIntoUiProperty(lifetime) {
      delayPresentation(it)
    }

  val pingUiProperty: IPropertyView<String> =
    getUiPings(project).mapIntoUiProperty(lifetime) {
      delayPresentation(it)
    }

  /**
   * Holds the value produced by toTransportDelay and starts at zero; it is read when the wire
   * connects and advised in init to update the live session.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)
  /**
   * When an entry yields no Kotlin duration, the callback forwards nothing and the previous delay
   * stays in effect.
   */
  val delayPingDirectProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(1279134544, 1279158696, 14565513256827L.toInt()),
    unit = DurationUnit.MILLISECONDS
  ) { entry ->
    entry.toKotlinDurationOrNull()?.let { onDirectPingDelayChanged(it) }
  }

  /**
   * The same pattern applies here, but the delay goes to uiThreadDelayProcessor instead of the
   * wire session.
   */
  val delayPingUiProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(1279134547, -1279144735, 14565513256827L.toInt()),
    unit = DurationUnit.MILLISECONDS
  ) { entry ->
    entry.toKotlinDurationOrNull()?.let { onUiPingDelayChanged(it) }
  }

  /**
   * Kept separate from the connection settings so that resetConfiguration still covers both ping
   * delays when a subclass overrides getConnectionConfigProperties.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    delayPingDirectProperty,
    delayPingUiProperty
  )

  /**
   * Stays empty until the first tick of startWireStatsUpdater.
   */
  val transportSpeedStateProperty: IProperty<String> = Property("")

  /**
   * The entry is looked up once, for the client session current at construction. If no entry
   * exists, the error is logged and a fixed Disconnected text is returned that never changes.
   */
  val wireConnectionStateProperty: IPropertyView<String> = run {
    val entry = getWireStorage().findEntry(ClientSessionsUtil.getCurrentSession(application).clientId)
    if (entry == null) {
      logger.error(decryptString(1279134546, -1279146352, 14565513256827L.toInt()))
      Property(ConnectingState.Disconnected.toString())
    }
    else {
      // Re-apply the direct ping delay whenever the current client's wire gets connected
      entry.wire().state().connected.advise(lifetime) { connected ->
        if (connected && service<ConnectionConfigurationWidgetService>().isEnabled) {
          // If the connected wire has no session yet, the safe calls skip setting the delay.
          entry.wire().state().session()?.delayHandler()?.setDelay(delayPingDirectOneSideProperty.value)
        }
      }
      entry.wire().state().connectionState().mapIntoUiProperty(lifetime) { it.toString() }
    }
  }

  /**
   * Uses the lifetime's coroutine scope, so its work stops when the model's lifetime ends.
   */
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  /**
   * Although declared lazy, this and the next two delegates are forced when
   * _connectionConfigProperties is built. Each one starts from the current ConnectionSettings
   * value and writes parsed edits back to ConnectionSettings.
   */
  private val connectionIdleTimeoutProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionSettings.connectionIdleTimeout(),
    ) { entry -> entry.toKotlinDurationOrNull()?.let { ConnectionSettings.setConnectionIdleTimeout(it) } }
  }
  private val pingsIntervalProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionSettings.pingsInterval(),
    ) { entry -> entry.toKotlinDurationOrNull()?.let { ConnectionSettings.setPingsInterval(it) } }
  }
  private val transportLifetimeTerminationDelayProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionSettings.transportLifetimeTerminationDelay(),
    ) { entry -> entry.toKotlinDurationOrNull()?.let { ConnectionSettings.setTransportLifetimeTerminationDelay(it) } }
  }


  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    connectionIdleTimeoutProperty,
    pingsIntervalProperty,
    transportLifetimeTerminationDelayProperty
  )

  /**
   * Subclasses may return a different or longer array; resetConfiguration picks it up through
   * _allConfigProperties.
   */
  open fun getConnectionConfigProperties(): Array<ConnectionConfigProperty<*>> {
    return _connectionConfigProperties
  }

  /**
   * Recomputed on every access, so an overridden getConnectionConfigProperties is always honoured.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _pingDelayProperties + getConnectionConfigProperties()

  /**
   * Every 500 ms the loop schedules a UI-thread update of transportSpeedStateProperty from the
   * currently registered wires. The loop ends when the lifetime's coroutine is cancelled, which is
   * checked through isActive and at delay.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi {
          transportSpeedStateProperty.set(
            WireStatsPresentationUtil.getWireStatsPresentableText(
              WireStatsRegistryService.getInstance().registeredWires)
          )
        }
        delay(500)
      }
    }
  }

  /**
   * Runs after every property initializer above, so the properties and the processor exist. Values
   * are applied from state before the write-back subscriptions are added, so the load itself does
   * not go through them.
   */
  init {
    applyValuesFromState()
    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()

    // Mirrors every enabled value into the service, which the wire-connect handler and the delay
    // advise below read.
    enabledProperty.adviseNotNull(lifetime) { enabled -> service<ConnectionConfigurationWidgetService>().isEnabled = enabled }

    // The session is looked up again on each change, so the current client's latest session is
    // used. When none is found the change is logged and dropped, and it is applied only while the
    // widget is enabled.
    delayPingDirectOneSideProperty.advise(lifetime) { delay ->
      val session = getWireStorage().findSession(ClientSessionsUtil.getCurrentSession(application).clientId)
      if (session == null) {
        logger.info(decryptString(614853070, -614838876, 39578738474488L.toInt()))
        return@advise
      }
      if (service<ConnectionConfigurationWidgetService>().isEnabled) {
        session.delayHandler().setDelay(delay)
      }
    }
  }

  /**
   * Both ping delays and every property from getConnectionConfigProperties are included, and those
   * already at their default are skipped.
   */
  open fun resetConfiguration() {
    for (property in _allConfigProperties) {
      if (!property.isDefault()) property.reset()
    }
  }

  /**
   * Covers only the five base properties, each bound to its matching state field.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, componentState.transportLifetimeTerminationDelay)
  }

  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  private fun onDirectPingDelayChanged(delay: Duration) {
    delayPingDirectOneSideProperty.set(delay.toTransportDelay())
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  /**
   * From 1000 upward the value is divided by 1000.0, so 1500 becomes 1.5, which is formatted and
   * left-padded to five characters before a suffix is appended. Below 1000, for example 42, the
   * integer is padded to four characters, giving "  42", before a different suffix is appended.
   * The padding keeps the label width steady.
   */
  private fun delayPresentation(valueMs: Int): String {
    val key = 107315920185896L.toInt()
    if (valueMs >= 1000) {
      val bigValue = String.format(decryptString(1867349517, -1867319207, key), valueMs / 1000.0)
      return bigValue.padStart(5) + decryptString(1867349515, -1867334414, key)
    }
    else {
      val smallValue = valueMs.toString().padStart(4)
      return smallValue + decryptString(1867349516, -1867325538, key)
    }
  }

  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    // State keeps a number, while the property holds text, hence toString.
    this.value.set(property.value.toString())
    this.unit.set(property.unit)
  }

  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(lifetime: Lifetime, stateProperty: ConnectionConfigDurationStateProperty) {
    this.subscribeOnChange(lifetime) { durationEntry ->
      stateProperty.value = durationEntry.value.toLongOrNull() ?: 0L
      stateProperty.unit = durationEntry.unit
    }
  }

  companion object {
    /**
     * Cycled by index modulo its seven entries while decodeChunk processes each chunk.
     */
    private val CHUNK_KEY = intArrayOf(93, 75, 78, 83, 95, 105, 26)

    /**
     * Has 256 entries, so the low byte of any first character indexes a valid slot.
     */
    private val CHAR_SHIFTS = intArrayOf(
      127, 210, 139, 255, 198, 135, 115, 220, 67, 94,
      93, 248, 227, 15, 26, 124, 27, 176, 36, 164,
      143, 81, 223, 236, 169, 187, 234, 197, 50, 222,
      249, 47, 173, 79, 30, 11, 51, 229, 80, 224,
      8, 48, 217, 138, 125, 190, 122, 205, 247, 57,
      29, 7, 196, 37, 5, 240, 219, 168, 191, 84,
      242, 156, 111, 114, 195, 162, 104, 96, 213, 117,
      174, 70, 199, 171, 193, 233, 166, 20, 207, 13,
      18, 2, 200, 90, 32, 1, 214, 241, 25, 46,
      153, 118, 60, 185, 244, 183, 232, 35, 170, 24,
      87, 184, 112, 141, 172, 31, 12, 10, 73, 188,
      245, 206, 88, 106, 14, 243, 152, 49, 65, 189,
      45, 238, 216, 221, 230, 131, 23, 62, 22, 237,
      192, 148, 133, 132, 160, 129, 17, 231, 77, 42,
      123, 178, 215, 92, 44, 41, 76, 97, 99, 147,
      110, 71, 9, 204, 211, 149, 251, 146, 181, 151,
      102, 159, 105, 91, 218, 85, 83, 158, 136, 61,
      116, 128, 100, 78, 3, 56, 69, 64, 40, 109,
      161, 103, 157, 202, 38, 182, 55, 225, 86, 120,
      72, 66, 33, 201, 28, 137, 21, 63, 4, 252,
      228, 212, 74, 19, 95, 58, 186, 39, 16, 101,
      163, 165, 0, 43, 144, 107, 150, 246, 180, 126,
      209, 98, 113, 54, 140, 250, 52, 194, 254, 134,
      203, 155, 167, 6, 89, 235, 142, 108, 177, 68,
      175, 130, 239, 145, 119, 75, 154, 53, 121, 82,
      208, 179, 59, 226, 253, 34
    )

    /**
     * Combines two blobs that use different first-chunk lengths and seeds; decryptString addresses
     * the combined list by index.
     */
    private val packedStrings: List<String> = unpackStrings("LZ_BNx\u000BL", 8, 105) + unpackStrings("V@EXTb\u0011V@EXTb\u0001V\u0001V\u0001V\u0015\u0015\u00BF\u00FAxL|\u005C\u00A0<\u0022\u00EDU\u0082\u0019\u0080\u0019bI\u00D7\u0014\u00C6\u0011\u00C5\u00F5\u00E01\u000FU4\u00851\u00B7l\u00A2\u0083\u00F5\u000D\u0088\u0089S=\u00A5\u00E4\u0084\u00BB\u0092;h\u0016\u0086\u00AE\u00D8>\u00BAAc\u00CC\u00E4YZen\u00F5\u00AA\u00DCt\u00D4\u001F^\u00AFao\u0024j F\u0095\u001A(K\u0092\u00C4Q7\u00A6\u00B3u\u00C6\u00C1u}aR\u00C9\u0004\u00A9c\u0008N\u0086\u0015\u00AA tcd\u00A7\u00BE(l\u0005\u00E1\u0015\u0080\u000E|L\u000EZ\u00F9\u00D1\u00DE\u00BA\u0001V\u0001V\u0003H\u00D0\u00A6\u0004{\u00C7'R\u0001V\u0002kj\u0001V\u0001V\u0001V\u0001V\u0001V\u0001V\u0001V\u0001V\u0001V\u0001VbG\u0081\u00AB\u0000R\u0002\u0006z\u00B1\u00C4Z\u0090\u00A0\u00B3\u0092B\u00B6\u00D5\u001C\u00CA\u00D5@\u00DD\u00DA>\u0015\u0092\u0096\u009D\u008F\u0007I.\u009Dx\u00A3\u00B3\u00D5\u0003\u008C\u00FD\u00E4\u009A\u00EF/\u00F0\u00D3\u008FLA\u00D0Ox\u00CF\u005C\u008F\u00C7\u00BB\u00BD\u007F\u00B6\u00BC*\u00D9\u00D3,\u001C\u008A5%\u00A6\u008E{\u0092\u0098\u0018\u00C2|Z\u00F3L\u001C\u0008#\u0090z\u0003\u00A2\u00BB.\u0002\u00E34hgFOX\u0001V\u0001V", 13, 115)

    /**
     * Each slot stays null until decryptString decodes that index.
     */
    private val decodedStrings = arrayOfNulls<String>(27)

    private val logger: Logger = logger<Companion>()

    /**
     * Leaves the units from milliseconds upward.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filterNot { it == DurationUnit.NANOSECONDS || it == DurationUnit.MICROSECONDS }

    // XORs every char with the seed combined with a rotating key
    private fun decodeChunk(chars: CharArray, seed: Int, key: IntArray): String {
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (seed xor key[i % key.size])).toChar()
      }
      // Interning makes equal decoded texts share one instance; the input array is overwritten in
      // place.
      return String(chars).intern()
    }

    // Splits a blob of length-prefixed chunks; the first chunk length is given, later ones are read from the blob
    private fun unpackStrings(blob: String, firstLength: Int, seed: Int): List<String> {
      // For example, with firstLength 8 the first eight characters form chunk one, and the next
      // character's code gives the following chunk's length, so a code of 5 takes the next five
      // characters. The blob must be well formed, or substring throws.
      val result = ArrayList<String>()
      var length = firstLength
      var pos = 0
      while (true) {
        result.add(decodeChunk(blob.substring(pos, pos + length).toCharArray(), seed, CHUNK_KEY))
        pos += length
        if (pos >= blob.length) break
        length = blob[pos].code
        pos++
      }
      return result
    }

    // Decodes a packed string constant once and caches the result
    private fun decryptString(id: Int, salt: Int, key: Int): String {
      // Only the low 16 bits are kept, and the result must fall within both packedStrings and
      // decodedStrings.
      val index = (id xor key xor 0x542e) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = packedStrings[index].toCharArray()
      // The low byte of the first encoded character selects the shift.
      val shift = CHAR_SHIFTS[chars[0].code and 0xff]
      val mixed = salt xor key
      // Even positions use the low byte of salt xor key and odd positions the second byte, each
      // reduced by the shift and wrapped into 0..255. For example, 10 with a shift of 30 gives
      // -20, which becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by three within eight bits and mixed with the decoded
          // character, so each character depends on earlier ones of the same parity and decoding
          // must run in order from index 0.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Stored so that later calls for this index return at the cache check.
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
