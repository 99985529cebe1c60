// Stand-in for the host's UI DSL: builders of grids and panels and the simple controls bound to properties.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeScrollablePanel
import com.jetbrains.ide.model.uiautomation.BeScrollbarPolicy
import com.jetbrains.ide.model.uiautomation.BeSizingType
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

// Rows of controls; a new row child starts a row, an existing row child joins the last one.
open class SpanGridBuilder {
  internal val rows = ArrayList<MutableList<BeControl>>()

  fun newRowChild(horizontal: BeSizingType, vertical: BeSizingType, colSpan: Int, rowSpan: Int, stretch: Boolean, build: () -> BeControl) {
    rows.add(ArrayList())
    existingRowChild(horizontal, colSpan, rowSpan, stretch, build)
    rows.last().last().style["vertical"] = vertical
  }

  fun existingRowChild(horizontal: BeSizingType, colSpan: Int, rowSpan: Int, stretch: Boolean, build: () -> BeControl) {
    rows.last().add(build().also { it.style["horizontal"] = horizontal; it.style["span"] = "$colSpan,$rowSpan,$stretch" })
  }
}

class VerticalGridBuilder : SpanGridBuilder() {
  fun row(build: () -> BeControl) = newRowChild(BeSizingType.Fill, BeSizingType.Fit, 1, 0, false, build)
}

fun verticalGrid(id: String? = null, build: VerticalGridBuilder.() -> Unit): BeGrid =
  BeGrid(id, VerticalGridBuilder().apply(build).rows.flatten())

fun scrollablePanel(scrollbarPolicy: BeScrollbarPolicy, content: () -> BeControl): BeControl = BeScrollablePanel(scrollbarPolicy, content())

fun label(text: String): BeControl = BeLabel(Property(text))

fun label(text: IPropertyView<String>, lifetime: Lifetime): BeControl = BeLabel(text)

fun checkbox(text: String, checked: IProperty<Boolean>, lifetime: Lifetime): BeControl = BeCheckbox(text, checked)

fun textBox(text: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox(text)

fun <T> combobox(selected: IProperty<T>, lifetime: Lifetime, items: List<T>, presentation: (T) -> BeControl): BeControl =
  BeComboBox(selected, items, presentation)

// Checks the text now and on every change; a failed check leaves its message on the text box.
fun BeTextBox.withValidationRule(lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = apply {
  textProperty.advise(lifetime) { text -> validationMessage.set(rule(text).takeIf { it.state != ValidationStates.validationPassed }?.message) }
}

fun <T : BeControl> T.withMargin(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0): T =
  apply { style["margin"] = listOf(left, top, right, bottom) }

fun <T : BeControl> T.withMinSize(width: Int): T = apply { style["minWidth"] = width }

fun <T : BeControl> T.withMaxSize(width: Int): T = apply { style["maxWidth"] = width }

fun <T : BeControl> T.withCustomTextStyle(fontStyle: BeFontStyle): T = apply { style["font"] = fontStyle }
