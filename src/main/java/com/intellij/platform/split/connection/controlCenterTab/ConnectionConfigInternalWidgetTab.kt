/*
 * Builds a control-center tab that shows a connection's state and lets the user tune it: an enable
 * checkbox with a reset link, ping readouts with editable delays, transport and wire state rows
 * with drop buttons, and numeric configuration fields. Subclasses supply the model and the drop
 * actions. getControl stores the model for the given lifetime, and every panel builder reads it
 * through the model getter, so no panel can be built before that assignment. The expand state of
 * each of the three collapsible panels is read from the model's component state and written back
 * to it. UI strings come from decodeString, which decodes entries of a table filled once in the
 * companion initializer and caches each result.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.StoredProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigIntProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.ui.bedsl.button
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.checkbox
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.scrollablePanel
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.withCustomTextStyle
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.SpanGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.ui.bedsl.extensions.inCollapsiblePanel
import com.jetbrains.rd.ui.bedsl.extensions.setVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit
import org.jetbrains.annotations.ApiStatus

/**
 * Abstract single-side widget tab: subclasses implement getModel, dropTransport and dropWire, and
 * may override addAdditionalPanels to append rows under the configuration panel.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {
  /**
   * Assigned when the getControl lifetime starts and reset to null when that lifetime terminates;
   * other code reads it only through model.
   */
  private var _model: ConnectionConfigInternalWidgetModel? = null

  /**
   * Four property names, decoded when the instance is built, that requireReset leaves out when it
   * compares the component state with its defaults.
   */
  private val propertiesExpandState = arrayOf(
    decodeString(-1948545876, -1948522715, 54582392924673L.toInt()),
    decodeString(-1948545875, 1948526926, 54582392924673L.toInt()),
    decodeString(-1948545874, -1948541704, 54582392924673L.toInt()),
    decodeString(-1948545873, 1948529725, 54582392924673L.toInt())
  )

  /**
   * Delegates to the application-level service. If the service is not registered, this throws a
   * RuntimeException rather than returning false; the message carries the service class name, its
   * class loader and the current ClientId, which may be null.
   */
  override fun isAvailable(project: Project): Boolean {
    val serviceClass = ConnectionConfigurationWidgetService::class.java
    val service = ApplicationManager.getApplication().getService(serviceClass)
                  ?: throw RuntimeException("${decodeString(1672962555, -1672968292, 23977129461587L.toInt())}${serviceClass.name}${decodeString(1672962552, -1672953203, 23977129461587L.toInt())}${serviceClass.classLoader}${decodeString(1672962553, 1672955218, 23977129461587L.toInt())}${ClientId.currentOrNull})")
    return service.isAvailable()
  }

  /**
   * Called once per getControl; the returned model gets its proxy-state subscription and wire
   * stats updater bound to the same lifetime.
   */
  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

  /**
   * Invoked by the transport row's button; the wire row's button calls dropWire the same way.
   */
  abstract fun dropTransport(project: Project)
  abstract fun dropWire(project: Project)

  /**
   * Throws IllegalStateException when read before getControl has assigned the model or after that
   * lifetime has terminated.
   */
  protected val model: ConnectionConfigInternalWidgetModel
    get() = _model ?: error(decodeString(430650433, 430656794, 92096553063140L.toInt()))

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    // bracketIfAlive runs the first block only if the lifetime is still alive and runs the second
    // on termination. The subscriptions start before _model is set, but they act on the model
    // object itself. If the lifetime is already terminated, _model stays null and the first model
    // read below throws.
    lifetime.bracketIfAlive({
                              getModel(lifetime, project).apply {
                                subscribeOnProxyState(lifetime)
                                startWireStatsUpdater(lifetime)
                                _model = this
                              }
                            }, {
                              _model = null
                            })

    // All three panels are built before the layout grid so that the enabledProperty subscription
    // can toggle them. The layout then places each one in its own row.
    return scrollablePanel(scrollbarPolicy = BeScrollbarPolicy.VERTICAL) {
      val enableTogglePanel = verticalGrid {
        enableTogglePanel(lifetime)
      }

      val disabledTextPanel = verticalGrid {
        disabledTextPanel()
      }

      val connectionPanel = verticalGrid {
        pingPanel(lifetime)
        connectionStatePanel(lifetime, project)
        connectionConfigPanel(lifetime)
        addAdditionalPanels(this, lifetime, project)
      }

      // enabledProperty holds a nullable Boolean: true shows the connection panel and hides the
      // disabled text, false does the reverse, and null hides both. advise delivers the current
      // value first, so the initial visibility is set at build time.
      model.enabledProperty.advise(lifetime) { enabled ->
        disabledTextPanel.setVisibility(enabled == false)
        connectionPanel.setVisibility(enabled == true)
      }

      verticalGrid {
        row {
          enableTogglePanel
        }
        row {
          disabledTextPanel
        }
        row {
          connectionPanel
        }
      }.withMargin(15, 20, 20, 20)
    }
  }

  /**
   * Runs inside the connection panel grid after the configuration panel, so added rows are hidden
   * together with it while the widget is disabled.
   */
  open fun addAdditionalPanels(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {}

  private fun VerticalGridBuilder.enableTogglePanel(lifetime: Lifetime) {
    row {
      verticalGrid(decodeString(-1891825862, -1891796359, 130105041133966L.toInt())) {
        // The checkbox is bound to enabledProperty in both directions. newRowChild opens the row
        // and existingRowChild puts the reset link in the same row.
        newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, 0, false) {
          checkbox(PlatformSplitBundle.message(decodeString(346950130, 346978418, 31125281025861L.toInt())), model.enabledProperty, lifetime)
        }

        existingRowChild(BeSizingType.Fit, 1, 0, false) {
          createResetButton(lifetime)
        }
      }
    }
  }

  /**
   * Returns true only when the service reports isEnabled and at least one component-state property
   * outside propertiesExpandState differs from its default.
   */
  private fun requireReset(): Boolean {
    val serviceClass = ConnectionConfigurationWidgetService::class.java
    val service = ApplicationManager.getApplication().getService(serviceClass)
                  ?: throw RuntimeException("${decodeString(1758971552, 1758972527, 3167926902784L.toInt())}${serviceClass.name}${decodeString(1758971555, -1758979559, 3167926902784L.toInt())}${serviceClass.classLoader}${decodeString(1758971554, 1758960648, 3167926902784L.toInt())}${ClientId.currentOrNull})")
    if (!service.isEnabled) return false
    // properties listed in propertiesExpandState are not taken into account
    return !model.componentState.isEqualToDefault { property ->
      propertiesExpandState.none { it == property.name }
    }
  }

  /**
   * The default filter accepts every property. If the filter rejects all of them, all() over the
   * empty list returns true, so the state counts as default and no reset is offered.
   */
  private fun BaseState.isEqualToDefault(filter: (StoredProperty<Any?>) -> Boolean = { true }): Boolean {
    return __getProperties().filter {
      filter(it as StoredProperty<Any?>)
    }.all { it.isEqualToDefault() }
  }

  private fun VerticalGridBuilder.disabledTextPanel() {
    row {
      label(PlatformSplitBundle.message(decodeString(-1922426842, -1922401454, 120711978270358L.toInt()))).withMargin(left = DISABLED_LABEL_MARGIN_LEFT)
    }
  }

  /**
   * The link's visibility is recomputed from several sources, each of which fully overwrites the
   * previous decision. The last change to arrive wins.
   */
  private fun createResetButton(lifetime: Lifetime): BeLink {
    val link = link(PlatformSplitBundle.message(decodeString(1024243673, -1024245371, 18432975376741L.toInt())), lifetime) {
      model.resetConfiguration()
    }

    // Hides the link while the widget is disabled or the flag is null, even if the state differs
    // from its defaults.
    model.enabledProperty.advise(lifetime) { enable ->
      link.setVisibility(enable == true && requireReset())
    }

    // Shows the link when the changed delay text is empty, whether or not requireReset holds. This
    // handler does not consult enabledProperty.
    model.delayPingDirectProperty.subscribeOnChange(lifetime) { durationEntry ->
      link.setVisibility(durationEntry.value.isEmpty() || requireReset())
    }

    model.delayPingUiProperty.subscribeOnChange(lifetime) { durationEntry ->
      link.setVisibility(durationEntry.value.isEmpty() || requireReset())
    }

    // Each configuration property re-evaluates only requireReset on change, so an empty delay
    // shown earlier can be hidden again by a change here.
    for (propertyDelegate in model.getConnectionConfigProperties()) {
      propertyDelegate.subscribeOnChange(lifetime) {
        link.setVisibility(requireReset())
      }
    }

    // Sets the initial visibility, since the subscriptions above fire only on later changes except
    // for the enabledProperty advise.
    link.setVisibility(requireReset())
    return link
  }

  private fun VerticalGridBuilder.pingPanel(lifetime: Lifetime) {
    row {
      // The expanded flag from component state decides whether the panel opens collapsed or
      // expanded.
      val panel = verticalGrid(decodeString(-61204855, 61207299, 125181177999364L.toInt())) {
        createPingRow(lifetime, PingKind.DIRECT)
        createPingRow(lifetime, PingKind.UI)
      }.inCollapsiblePanel(PlatformSplitBundle.message(decodeString(-61204856, -61178268, 125181177999364L.toInt())),
                           model.componentState.pingPanelExpanded)

      // Writes each expand or collapse back into component state, so a rebuilt tab reopens the
      // panel the same way.
      panel.isExpanded().advise(lifetime) { model.componentState.pingPanelExpanded = it }
      panel
    }
  }

  /**
   * Builds one five-cell row: description, live ping value, caption, delay text box and unit combo
   * box. kind picks the matching ping and delay properties.
   */
  private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, kind: PingKind) {
    val pingsProperty = when (kind) {
      PingKind.DIRECT -> model.pingsDirectProperty
      PingKind.UI -> model.pingUiProperty
    }
    val delayPingProperty = when (kind) {
      PingKind.DIRECT -> model.delayPingDirectProperty
      PingKind.UI -> model.delayPingUiProperty
    }

    // Text that does not parse as a Long is cleared before binding. "250" is kept and "abc"
    // becomes empty. "3000000000" is also kept, yet the Int-based validation below then marks it
    // invalid.
    if (delayPingProperty.value.value.toLongOrNull() == null) {
      delayPingProperty.value.set("")
    }

    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, 0, false) {
      label(kind.description).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      // The live value is monospace with a minimum width of 50, so changing ping numbers do not
      // shift the cells after it.
      label(pingsProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
        .withMinSize(width = 50)
        .withMargin(left = SUB_ITEM_MARGIN_LEFT)
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      label(PlatformSplitBundle.message(decodeString(-268705086, -268700913, 92853166687309L.toInt()))).withMargin(left = 25)
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      // The text box edits the delay property's string value directly; validation only flags bad
      // input and does not stop it from being stored.
      textBox(delayPingProperty.value, lifetime)
        .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
        .withMargin(left = 5)
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      durationUnitComboBox(lifetime, delayPingProperty)
    }
  }

  /**
   * Same collapsible pattern as pingPanel, with the transport and wire rows inside and the
   * connection-state expanded flag persisted.
   */
  private fun VerticalGridBuilder.connectionStatePanel(lifetime: Lifetime, project: Project) {
    row {
      val panel = verticalGrid(decodeString(1318403521, 1318390620, 111276989258575L.toInt())) {
        transportPanel(lifetime, project)
        wirePanel(lifetime, project)
      }.inCollapsiblePanel(PlatformSplitBundle.message(decodeString(1318403526, 1318402526, 111276989258575L.toInt())),
                           model.componentState.connectionStatePanelExpanded)

      panel.isExpanded().advise(lifetime) { model.componentState.connectionStatePanelExpanded = it }
      panel
    }
  }

  private fun SpanGridBuilder.transportPanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, 0, false) {
      label(PlatformSplitBundle.message(decodeString(1071696548, -1071701783, 18342733638700L.toInt()))).withSubItemMargin()
    }
    // Fill sizing lets the transport state label take the remaining width, which pushes the drop
    // button to the right edge.
    existingRowChild(BeSizingType.Fill, 1, 0, false) {
      label(model.transportSpeedStateProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      // The button delegates to the subclass. This class does not touch the model after a drop;
      // refreshed state arrives through the bound label property.
      button(PlatformSplitBundle.message(decodeString(94719883, -94725294, 42846499039488L.toInt())), lifetime) {
        dropTransport(project)
      }.withMargin(left = 20)
    }
  }

  /**
   * Mirrors transportPanel for the wire connection, except that the state cell uses Fit sizing.
   */
  private fun SpanGridBuilder.wirePanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, 0, false) {
      label(PlatformSplitBundle.message(decodeString(148409754, 148436381, 14903388089104L.toInt()))).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      label(model.wireConnectionStateProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      // Calls the subclass's dropWire for the same project that was passed to getControl.
      button(PlatformSplitBundle.message(decodeString(643482962, -643493389, 87234437276631L.toInt())), lifetime) {
        dropWire(project)
      }.withMargin(left = 20)
    }
  }

  /**
   * Collapsible wrapper for the configuration fields; its expanded flag is persisted like the
   * other two panels.
   */
  private fun VerticalGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    row {
      val panel = verticalGrid(decodeString(-1776481171, -1776459292, 44867004836585L.toInt())) {
        connectionControlPanel(lifetime)
      }.inCollapsiblePanel(PlatformSplitBundle.message(decodeString(-1776481170, 1776466593, 44867004836585L.toInt())),
                           model.componentState.connectionConfigPanelExpanded)

      panel.isExpanded().advise(lifetime) { model.componentState.connectionConfigPanelExpanded = it }
      panel
    }
  }

  /**
   * The receiver here is a SpanGridBuilder, so this call resolves to the SpanGridBuilder overload
   * below rather than to the VerticalGridBuilder function of the same name.
   */
  private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
    connectionConfigPanel(lifetime)
  }

  private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    // Adds one row per property, in the order getConnectionConfigProperties returns them.
    for (propertyDelegate in model.getConnectionConfigProperties()) {
      addConnectionConfigProperty(lifetime, propertyDelegate)
    }
  }

  /**
   * Builds a row with the property name, a validated text box and a trailing control chosen by the
   * property's type.
   */
  private fun SpanGridBuilder.addConnectionConfigProperty(lifetime: Lifetime, property: ConnectionConfigProperty<*>) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, 0, false) {
      label(property.name).withSubItemMargin()
    }
    // Uses the same rule as the ping delays: any text that does not parse as a Long is cleared to
    // an empty string before the box is bound.
    if (property.value.value.toLongOrNull() == null) {
      property.value.set("")
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      textBox(property.value, lifetime)
        .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
        .withMargin(left = 10)
    }

    // The trailing control is built before its cell. Duration properties get a unit combo box, int
    // properties get a fixed label showing their suffix, and any other subtype throws
    // IllegalStateException.
    val control = when (property) {
      is ConnectionConfigDurationProperty -> durationUnitComboBox(lifetime, property)
      is ConnectionConfigIntProperty -> label(Property(property.suffix), lifetime)
      else -> error(decodeString(845715851, -845728796, 127280510091060L.toInt()))
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      control.withMargin(left = 5)
    }
  }

  /**
   * Accepts only non-negative Ints. "abc" or "" returns the first failure message, "-5" returns
   * the second, and "0" or "12" passes.
   */
  internal fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
    val int = valueString.toIntOrNull()
              ?: return ValidationCheckResult(decodeString(848815722, -848804233, 100759083958484L.toInt()))
    if (int < 0) {
      return ValidationCheckResult(decodeString(848815725, 848816554, 100759083958484L.toInt()))
    }
    return ValidationCheckResult(state = ValidationStates.validationPassed)
  }

  /**
   * Binds the combo box to the property's unit and lists
   * ConnectionConfigInternalWidgetModel.durationUnitValues. Each entry is drawn as a label with
   * its shortened name, and the width is capped at 150.
   */
  private fun durationUnitComboBox(lifetime: Lifetime, property: ConnectionConfigDurationProperty): BeControl {
    return combobox(property.unit, lifetime, ConnectionConfigInternalWidgetModel.durationUnitValues) { unit ->
      label(unit.shorten())
    }.withMargin(left = 5).withMaxSize(width = 150)
  }

  /**
   * Shared left indent for first-column labels, so sub-items line up under the panel headers.
   */
  protected fun BeControl.withSubItemMargin(): BeControl {
    return withMargin(left = SUB_ITEM_MARGIN_LEFT)
  }

  /**
   * MILLISECONDS gets a separate decoded label. Every other unit shows its enum name, so SECONDS
   * shows as "SECONDS".
   */
  @NlsSafe
  private fun DurationUnit.shorten(): String = when (this) {
    DurationUnit.MILLISECONDS -> decodeString(452321686, 452303827, 129862178850605L.toInt())
    else -> this.name
  }

  companion object {
    /**
     * Left indent for sub-item labels, also used to space the live ping value from its
     * description.
     */
    private const val SUB_ITEM_MARGIN_LEFT = 20

    /**
     * Left indent for the text shown while the widget is disabled.
     */
    private const val DISABLED_LABEL_MARGIN_LEFT = 27

    // Encoded string table, filled once from the packed segments below.
    private val encodedStrings = arrayOfNulls<String>(44)

    // Cache of strings already decoded by decodeString.
    private val decodedStrings = arrayOfNulls<String>(44)

    /**
     * Both encoded arrays are declared above this block, so they exist before it runs. The first
     * call fills slots from 0 and returns the next free index, and the second call continues from
     * that index with its own first length and key.
     */
    init {
      val unpacked = unpackStrings("I\u007F\u001F\u0000\u00D1\u00BE%\u009F\u001BY6w\u0084\u00D5\u00D9\u000C\u0091\u001C\u00A9gr\u00CCI\u000D\u00BF\u00A7\u0012\u00F8_\u0009\u00E7\u0084\u00B4J\u0018\u00B1\u00EA\u00AD\u00FAL\u00B2\u00B9\u008A\u00DF\u00C3\u005C\u001D\u009E!\u0094\u0004\u0095\u0014\u0024\u0084a\u009C!\u009E5\u001C\u000C>\u00B3\u00E1\u0083@\u0094\u00E4{'\u00B55\u00CBK\u0095\u0018\u008F\u00DE\u00FE\u0096\u0082\u00AB\u00EE?N\u000E\u0018\u0080c\u0013\u00C3\u00A8\u00FA\u00BC\u0003\u00D5[\u00F3\u00DD\u00D4", 17, 37, 0)
      unpackStrings("j\u001CgC!0\u0003j\u001CgC!0\u0003j\u001CgC!0\u0003j\u001CgC!0\u0003j\u001CgC!0\u0003j\u001CgC!0\u0003j\u001CgC!0\u0003j\u001CgC!0\u0003j\u001CgC!0\u0003j\u001CgC!0\u0003j\u001Cg\u001A\u00992+\u001D\u0019L\u00CE\u00F4G\u00E9\u00FDS\u00DD\u00C7\u0083~\u00D2\u0091i\u005C\u0012/\u001Cc\u0015\u00F9!8<\u000DTh\u00EE\u008Ad\u00D2\u0090\u00B6\u0008\u0001aC\u00AF\u0099\u001A`\u00AC\u001B\u00CF\u00066IAw3u\u008B\u00DB\u005C(\u0009Z\u00A1\u00DC\u00CBG\u00D2\u0092\u00FC\u00DA>G\u00FC\u00F0\u00C4bw\u00A1\u0093\u00AA\u0005@\u00CEjtu\u0008\u000C_\u00AC\u008Fa\u000D\u00A3\u0015KO\u0022\u00CA\u0014\u0085}\u009EC\u0096et\u008FM\u00AF\u0082\u009B\u0022\u0081\u00DA;N\u0080\u00AE\u007FJ\u00B9\u00B9\u00B4E\u008B\u00B5\u00F1\u0089\u0011\u008B\u007F'\u0001j\u0001j\u0001j\u0001j\u001A\u00F8\u00EF\u0007\u00A6\u009C;~\u001AQ4?\u00E8\u0085\u00B0\u0088\u0090\u00B3LE\u00E7\u0097X\u00AC\u008D\u0003\u0024!\u0007\u009B\u00EA\u00A0\u0094p\u0015\u00B7!\u00EA\u00C8G\u00CE\u0088\u00BA\u0092\u00A6\u00BD\u0087X\u00E7Q\u0099\u00E5\u00BA;\u0009|\u00BAb\u0022a\u0017\u0009\u00A3\u00D5\u00E3E\u00A0\u0003n\u00C6E\u0001j\u0017pz2\u0014:m\u00AA\u00D0\u00CBmb\u00C3\u00E1\u00D5\u0004<\u0022\u00D7v[\u00D1\u00DCX.=\u0096]\u0084Z\u00DE\u00ED\u0011#/q\u00D8J\u0093\u00F01\u000F\u0002M\u000B\u008F7\u0092\u009BfN\u00A1;\u00E6'\u00E0\u00BF`\u0018\u00E1~\u00A2\u00B8A}F\u0096nJ\u0004\u00DD\u00140\u00C0\u00C2ij\u00EB@b9]f\u0018\u0004\u0092<\u0008\u0014\u000F\u009D\u0092 \u0095\u00F5\u000F\u00A1\u00A4?H\u00DD\u009AA\u00B5\u005C ~C~)\u0004\u00C9\u0087uL\u00EE\u0003\u00C8A~YZ\u00B6\u00F1\u009C\u0001j\u0002\u00E3m\u0001j\u0001j\u0011Q\u0000\u00DFv`\u00AA\u00E9\u00E8\u008F\u00A5\u00A1\u00E0\u00AA\u00E4z\u00BF\u00DD\u0018\u0016\u000C\u00FE\u00DA\u00A3\u00B4\u0099\u00EB\u00AD\u000A\u00AE/xH7\u008FD\u00A1\u00AD\u009EM\u0009\u00837\u0001j\u0001j\u001A\u0096\u00E3\u00EE'\u00A1\u000B\u00D9\u001C\u00A5\u00F4\u00AF\u00F0X\u00B33\u00F0\u00C4N\u00BCd\u005C\u00B2\u00FF*\u0003z\u0001j\u0001j\u0009\u00A6-\u00BD1\u00FE\u00E3\u00BBO\u00B3\u0017\u00BF7\u00CB\u00BD\u0005XMv7\u00B9\u00FDY\u0012\u0086zV\u00ED\u009A\u008D\u00FE\u00F1\u00E7\u00E5\u001C\u0015\u00D2\u009E\u0001\u00AF\u00CF\u0018\u0084\u009D\u00E7\u00A8\u0092\u00B8\u00FF/yG\u007F\u00D8B[p\u00ED\u00BC\u0084\u00A9\u0017\u00FD\u0014\u0018\u00ED?\u00E6\u009B3\u009E\u001BM\u0014\u00CF\u00EF\u008E#\u00E2\u00C5\u00A9;\u00A7\u0087\u0017\u00EA\u00A7a\u00AFP\u001A\u00E7>b\u00B0WxG\u00A2\u00D0\u00D2\u00B8\u000A\u0024\u00F1\u00A8\u00AB6\u001B\u001B\u00FA_\u0004\u0097o\u001F\u0090}e\u00B4\u00C2;\u00F5_8IW\u001D\u005Ch\u00C28\u00D6\u00C2l\u0081 \u005CF\u00B7\u0093\u008A\u009D\u00BC\u00CE\u0009\u00AE:\u00BB\u00EA\u00DAe\u00DD\u000E\u00EB\u00E5\u00CBk.\u00CA\u0092ws\u0093\u0000\u00BAy\u0006n\u0016\u0011\u00BA\u001E\u000C\u00BFn\u001A\u00B0\u00DDa\u00A0B\u00B9\u00E5\u000F:C\u0017_OP\u00D3\u001BB\u008At\u000A\u00F2\u00AE\u00B3\u00A8\u00E8b\u0006\u0022m\u00E9\u0095\u00BB\u0010'&R\u0013\u001D\u00C5\u00F7\u008D\u00AF\u00BF\u0015\u00E0D \u00D3x\u0095\u00E2\u00CF\u00C2\u008E.\u00A7\u00AF@\u0024\u00CE\u00CD\u00847\u0097y\u001Am\u00EF\u0091\u00A6N;\u0024\u001A\u001A4X\u00E8\u00A6\u00B0\u00EC\u0090?B\u00D4\u00E9\u00A3\u009B\u00EC\u00BA\u0009=\u0001j", 73, 116, unpacked)
    }

    // Each packed segment holds strings prefixed by their length char, except the first one whose length is given.
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
      // count is the next slot in encodedStrings to write, offset is the read position in packed,
      // and length is the size of the current chunk.
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        // The do-while reads index 0 before checking size, so each chunk is assumed to hold at
        // least one char.
        val chars = packed.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
          // The mask cycles through seven values by position and is combined with the per-call
          // key, so equal chars at different positions decode differently.
          val mask = when (index % 7) {
            0 -> 102
            1 -> 16
            2 -> 107
            3 -> 79
            4 -> 45
            5 -> 60
            else -> 15
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chars.size)
        // Each decoded chunk fills one slot. Across both calls the total must stay within the 44
        // slots.
        encodedStrings[count++] = String(chars).intern()
        offset += length
        // Stops once the read position reaches the end of packed and returns the next free slot,
        // which the second call uses as its start.
        if (offset >= packed.length) return count
        // Every chunk after the first is preceded by one char whose code gives the chunk's length;
        // offset then moves past that char.
        length = packed[offset].code
        offset++
      }
    }

    /**
     * Maps id and seed to a table slot, decodes that slot once with a key derived from salt, seed
     * and the slot's first char, and returns the cached string on later calls.
     */
    private fun decodeString(id: Int, salt: Int, seed: Int): String {
      // Only the low 16 bits are kept. The result must fall within the 44 filled slots, or the
      // array access or the !! below throws.
      val index = (id xor seed xor 0xffffa6ad.toInt()) and 0xffff
      // No locking is used, so two threads can decode the same slot at once; the result is the
      // same, and the intern call makes it one shared instance.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first encoded char selects a base from a fixed 256-entry table. This
        // char is read before the loop changes it.
        val base = when (chars[0].code and 0xff) {
          0 -> 134
          1 -> 23
          2 -> 36
          3 -> 45
          4 -> 208
          5 -> 26
          6 -> 231
          7 -> 222
          8 -> 200
          9 -> 91
          10 -> 170
          11 -> 180
          12 -> 155
          13 -> 136
          14 -> 138
          15 -> 162
          16 -> 243
          17 -> 97
          18 -> 120
          19 -> 191
          20 -> 249
          21 -> 228
          22 -> 18
          23 -> 8
          24 -> 218
          25 -> 112
          26 -> 96
          27 -> 58
          28 -> 242
          29 -> 100
          30 -> 196
          31 -> 113
          32 -> 142
          33 -> 2
          34 -> 60
          35 -> 43
          36 -> 65
          37 -> 51
          38 -> 154
          39 -> 56
          40 -> 135
          41 -> 20
          42 -> 212
          43 -> 255
          44 -> 237
          45 -> 61
          46 -> 1
          47 -> 111
          48 -> 119
          49 -> 197
          50 -> 173
          51 -> 62
          52 -> 152
          53 -> 41
          54 -> 17
          55 -> 77
          56 -> 114
          57 -> 121
          58 -> 126
          59 -> 145
          60 -> 30
          61 -> 252
          62 -> 227
          63 -> 81
          64 -> 106
          65 -> 179
          66 -> 93
          67 -> 209
          68 -> 82
          69 -> 80
          70 -> 253
          71 -> 74
          72 -> 157
          73 -> 102
          74 -> 172
          75 -> 72
          76 -> 28
          77 -> 39
          78 -> 37
          79 -> 239
          80 -> 241
          81 -> 130
          82 -> 105
          83 -> 73
          84 -> 0
          85 -> 232
          86 -> 147
          87 -> 203
          88 -> 15
          89 -> 40
          90 -> 31
          91 -> 156
          92 -> 122
          93 -> 178
          94 -> 206
          95 -> 238
          96 -> 151
          97 -> 199
          98 -> 223
          99 -> 99
          100 -> 224
          101 -> 182
          102 -> 125
          103 -> 176
          104 -> 150
          105 -> 235
          106 -> 163
          107 -> 108
          108 -> 78
          109 -> 250
          110 -> 25
          111 -> 229
          112 -> 201
          113 -> 153
          114 -> 69
          115 -> 168
          116 -> 159
          117 -> 116
          118 -> 83
          119 -> 213
          120 -> 188
          121 -> 64
          122 -> 22
          123 -> 104
          124 -> 220
          125 -> 14
          126 -> 211
          127 -> 44
          128 -> 158
          129 -> 12
          130 -> 29
          131 -> 86
          132 -> 221
          133 -> 210
          134 -> 33
          135 -> 181
          136 -> 19
          137 -> 185
          138 -> 10
          139 -> 7
          140 -> 92
          141 -> 230
          142 -> 217
          143 -> 54
          144 -> 9
          145 -> 34
          146 -> 115
          147 -> 204
          148 -> 169
          149 -> 109
          150 -> 85
          151 -> 184
          152 -> 190
          153 -> 244
          154 -> 216
          155 -> 118
          156 -> 194
          157 -> 148
          158 -> 76
          159 -> 71
          160 -> 133
          161 -> 144
          162 -> 187
          163 -> 90
          164 -> 21
          165 -> 214
          166 -> 63
          167 -> 75
          168 -> 226
          169 -> 248
          170 -> 66
          171 -> 5
          172 -> 84
          173 -> 146
          174 -> 103
          175 -> 247
          176 -> 205
          177 -> 107
          178 -> 183
          179 -> 16
          180 -> 35
          181 -> 132
          182 -> 42
          183 -> 137
          184 -> 48
          185 -> 174
          186 -> 70
          187 -> 13
          188 -> 110
          189 -> 167
          190 -> 89
          191 -> 165
          192 -> 6
          193 -> 95
          194 -> 24
          195 -> 251
          196 -> 140
          197 -> 79
          198 -> 215
          199 -> 129
          200 -> 131
          201 -> 49
          202 -> 67
          203 -> 202
          204 -> 143
          205 -> 47
          206 -> 11
          207 -> 189
          208 -> 123
          209 -> 4
          210 -> 192
          211 -> 128
          212 -> 50
          213 -> 32
          214 -> 186
          215 -> 175
          216 -> 240
          217 -> 245
          218 -> 219
          219 -> 27
          220 -> 52
          221 -> 59
          222 -> 160
          223 -> 195
          224 -> 139
          225 -> 55
          226 -> 149
          227 -> 233
          228 -> 94
          229 -> 141
          230 -> 234
          231 -> 225
          232 -> 46
          233 -> 161
          234 -> 198
          235 -> 207
          236 -> 53
          237 -> 68
          238 -> 57
          239 -> 171
          240 -> 88
          241 -> 98
          242 -> 124
          243 -> 127
          244 -> 177
          245 -> 3
          246 -> 254
          247 -> 101
          248 -> 246
          249 -> 164
          250 -> 236
          251 -> 87
          252 -> 117
          253 -> 38
          254 -> 166
          else -> 193
        }
        // Two starting keys come from the low and second bytes of salt xor seed, each reduced by
        // base and wrapped into 0..255. For example, a low byte of 10 with base 23 gives -13,
        // which becomes 243.
        val mixed = salt xor seed
        var evenKey = (mixed and 0xff) - base
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - base
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even positions use evenKey and odd positions use oddKey. Each key evolves only from the
        // chars in its own positions.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and mixed with the just-decoded char.
            // For example, key 9 rotates to 33, and a decoded 65 gives a next key of 33 xor 65 =
            // 96.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The cached string is interned, so repeated lookups return the same instance as other
        // equal interned strings.
        decodedStrings[index] = String(chars).intern()
      }
      // The slot is non-null at this point, either from an earlier call or from the branch above.
      return decodedStrings[index]!!
    }
  }
}
