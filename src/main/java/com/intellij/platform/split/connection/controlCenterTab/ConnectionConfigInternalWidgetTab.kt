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
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import kotlin.time.DurationUnit
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetTab : ConnectionConfigInternalWidgetCustomizationSingleSide {
  private var _model: ConnectionConfigInternalWidgetModel? = null

  private val propertiesExpandState = arrayOf(
    decodeString(-1948545876, -1948522715, 54582392924673L.toInt()),
    decodeString(-1948545875, 1948526926, 54582392924673L.toInt()),
    decodeString(-1948545874, -1948541704, 54582392924673L.toInt()),
    decodeString(-1948545873, 1948529725, 54582392924673L.toInt())
  )

  override fun isAvailable(project: Project): Boolean {
    val serviceClass = ConnectionConfigurationWidgetService::class.java
    val service = ApplicationManager.getApplication().getService(serviceClass)
                  ?: throw RuntimeException("${decodeString(1672962555, -1672968292, 23977129461587L.toInt())}${serviceClass.name}${decodeString(1672962552, -1672953203, 23977129461587L.toInt())}${serviceClass.classLoader}${decodeString(1672962553, 1672955218, 23977129461587L.toInt())}${ClientId.currentOrNull})")
    return service.isAvailable()
  }

  abstract fun getModel(lifetime: Lifetime, project: Project): ConnectionConfigInternalWidgetModel

  abstract fun dropTransport(project: Project)
  abstract fun dropWire(project: Project)

  protected val model: ConnectionConfigInternalWidgetModel
    get() = _model ?: error(decodeString(430650433, 430656794, 92096553063140L.toInt()))

  override fun getControl(lifetime: Lifetime, project: Project): BeControl {
    lifetime.bracketIfAlive({
                              getModel(lifetime, project).apply {
                                subscribeOnProxyState(lifetime)
                                startWireStatsUpdater(lifetime)
                                _model = this
                              }
                            }, {
                              _model = null
                            })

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

      model.enabledProperty.advise(lifetime) { enabled ->
        disabledTextPanel.setVisibility(enabled == null || enabled == false)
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

  open fun addAdditionalPanels(grid: VerticalGridBuilder, lifetime: Lifetime, project: Project) {}

  private fun VerticalGridBuilder.enableTogglePanel(lifetime: Lifetime) {
    row {
      verticalGrid(decodeString(-1891825862, -1891796359, 130105041133966L.toInt())) {
        newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, 0, false) {
          checkbox(PlatformSplitBundle.message(decodeString(346950130, 346978418, 31125281025861L.toInt())), model.enabledProperty, lifetime)
        }

        existingRowChild(BeSizingType.Fit, 1, 0, false) {
          createResetButton(lifetime)
        }
      }
    }
  }

  private fun requireReset(): Boolean {
    val serviceClass = ConnectionConfigurationWidgetService::class.java
    val service = ApplicationManager.getApplication().getService(serviceClass)
                  ?: throw RuntimeException("${decodeString(1758971552, 1758972527, 3167926902784L.toInt())}${serviceClass.name}${decodeString(1758971555, -1758979559, 3167926902784L.toInt())}${serviceClass.classLoader}${decodeString(1758971554, 1758960648, 3167926902784L.toInt())}${ClientId.currentOrNull})")
    if (!service.isEnabled()) return false
    // properties listed in propertiesExpandState are not taken into account
    return !model.componentState.isEqualToDefault { property ->
      propertiesExpandState.none { it == property.name }
    }
  }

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

  private fun createResetButton(lifetime: Lifetime): BeLink {
    val link = link(PlatformSplitBundle.message(decodeString(1024243673, -1024245371, 18432975376741L.toInt())), lifetime) {
      model.resetConfiguration()
    }

    model.enabledProperty.advise(lifetime) { enable ->
      link.setVisibility(enable == true && requireReset())
    }

    model.delayPingDirectProperty.subscribeOnChange(lifetime) { durationEntry ->
      link.setVisibility(durationEntry.value.isEmpty() || requireReset())
    }

    model.delayPingUiProperty.subscribeOnChange(lifetime) { durationEntry ->
      link.setVisibility(durationEntry.value.isEmpty() || requireReset())
    }

    for (propertyDelegate in model.connectionConfigProperties) {
      propertyDelegate.subscribeOnChange(lifetime) {
        link.setVisibility(requireReset())
      }
    }

    link.setVisibility(requireReset())
    return link
  }

  private fun VerticalGridBuilder.pingPanel(lifetime: Lifetime) {
    row {
      val panel = verticalGrid(decodeString(-61204855, 61207299, 125181177999364L.toInt())) {
        createPingRow(lifetime, PingKind.DIRECT)
        createPingRow(lifetime, PingKind.UI)
      }.inCollapsiblePanel(PlatformSplitBundle.message(decodeString(-61204856, -61178268, 125181177999364L.toInt())),
                           model.componentState.pingPanelExpanded)

      panel.isExpanded().advise(lifetime) { model.componentState.pingPanelExpanded = it }
      panel
    }
  }

  private fun SpanGridBuilder.createPingRow(lifetime: Lifetime, kind: PingKind) {
    val pingsProperty = when (kind) {
      PingKind.DIRECT -> model.pingsDirectProperty
      PingKind.UI -> model.pingUiProperty
    }
    val delayPingProperty = when (kind) {
      PingKind.DIRECT -> model.delayPingDirectProperty
      PingKind.UI -> model.delayPingUiProperty
    }

    if (delayPingProperty.value.value.toLongOrNull() == null) {
      delayPingProperty.value.set("")
    }

    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, 0, false) {
      label(kind.description).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      label(pingsProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
        .withMinSize(width = 50)
        .withMargin(left = SUB_ITEM_MARGIN_LEFT)
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      label(PlatformSplitBundle.message(decodeString(-268705086, -268700913, 92853166687309L.toInt()))).withMargin(left = 25)
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      textBox(delayPingProperty.value, lifetime)
        .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
        .withMargin(left = 5)
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      durationUnitComboBox(lifetime, delayPingProperty)
    }
  }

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
    existingRowChild(BeSizingType.Fill, 1, 0, false) {
      label(model.transportSpeedStateProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      button(PlatformSplitBundle.message(decodeString(94719883, -94725294, 42846499039488L.toInt())), lifetime) {
        dropTransport(project)
      }.withMargin(left = 20)
    }
  }

  private fun SpanGridBuilder.wirePanel(lifetime: Lifetime, project: Project) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, 0, false) {
      label(PlatformSplitBundle.message(decodeString(148409754, 148436381, 14903388089104L.toInt()))).withSubItemMargin()
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      label(model.wireConnectionStateProperty, lifetime)
        .withCustomTextStyle(BeFontStyle.MONOSPACE)
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      button(PlatformSplitBundle.message(decodeString(643482962, -643493389, 87234437276631L.toInt())), lifetime) {
        dropWire(project)
        _model = null
      }.withMargin(left = 20)
    }
  }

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

  private fun SpanGridBuilder.connectionControlPanel(lifetime: Lifetime) {
    connectionConfigPanel(lifetime)
  }

  private fun SpanGridBuilder.connectionConfigPanel(lifetime: Lifetime) {
    for (propertyDelegate in model.connectionConfigProperties) {
      addConnectionConfigProperty(lifetime, propertyDelegate)
    }
  }

  private fun SpanGridBuilder.addConnectionConfigProperty(lifetime: Lifetime, property: ConnectionConfigProperty<*>) {
    newRowChild(BeSizingType.Fit, BeSizingType.Fit, 1, 0, false) {
      label(property.name).withSubItemMargin()
    }
    if (property.value.value.toLongOrNull() == null) {
      property.value.set("")
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      textBox(property.value, lifetime)
        .withValidationRule(lifetime, ::intValueTextBoxValidationRule)
        .withMargin(left = 10)
    }

    val control = when (property) {
      is ConnectionConfigDurationProperty -> durationUnitComboBox(lifetime, property)
      is ConnectionConfigIntProperty -> label(Property(property.suffix), lifetime)
      else -> error(decodeString(845715851, -845728796, 127280510091060L.toInt()))
    }
    existingRowChild(BeSizingType.Fit, 1, 0, false) {
      control.withMargin(left = 5)
    }
  }

  internal fun intValueTextBoxValidationRule(valueString: String): ValidationCheckResult {
    val int = valueString.toIntOrNull()
              ?: return ValidationCheckResult(decodeString(848815722, -848804233, 100759083958484L.toInt()))
    if (int < 0) {
      return ValidationCheckResult(decodeString(848815725, 848816554, 100759083958484L.toInt()))
    }
    return ValidationCheckResult(state = ValidationStates.validationPassed)
  }

  private fun durationUnitComboBox(lifetime: Lifetime, property: ConnectionConfigDurationProperty): BeControl {
    @Suppress("UNCHECKED_CAST")
    return combobox(property.unit as IProperty<DurationUnit>, lifetime, ConnectionConfigInternalWidgetModel.durationUnitValues) { unit ->
      label(unit.shorten())
    }.withMargin(left = 5).withMaxSize(width = 150)
  }

  protected fun BeControl.withSubItemMargin(): BeControl {
    return withMargin(left = SUB_ITEM_MARGIN_LEFT)
  }

  @NlsSafe
  private fun DurationUnit.shorten(): String = when (this) {
    DurationUnit.MILLISECONDS -> decodeString(452321686, 452303827, 129862178850605L.toInt())
    else -> this.name
  }

  companion object {
    private const val SUB_ITEM_MARGIN_LEFT = 20

    private const val DISABLED_LABEL_MARGIN_LEFT = 27

    // Encoded string table, filled once from the packed segments below.
    private val encodedStrings = arrayOfNulls<String>(44)

    // Cache of strings already decoded by decodeString.
    private val decodedStrings = arrayOfNulls<String>(44)

    init {
      val unpacked = unpackStrings("", 17, 37, 0)
      unpackStrings("", 73, 116, unpacked)
    }

    // Each packed segment holds strings prefixed by their length char, except the first one whose length is given.
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, start: Int): Int {
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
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
        encodedStrings[count++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) return count
        length = packed[offset].code
        offset++
      }
    }

    private fun decodeString(id: Int, salt: Int, seed: Int): String {
      val index = (id xor seed xor 0xffffa6ad.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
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
        val mixed = salt xor seed
        var evenKey = (mixed and 0xff) - base
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - base
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
