// Stand-in for the host's UI automation model: the tree of controls a client renders and acts on.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property

enum class BeFontStyle { MONOSPACE }
enum class BeScrollbarPolicy { VERTICAL }
enum class BeSizingType { Fit, Fill }
enum class ValidationStates { validationPassed, validationError }

open class BeControl(val kind: String, val children: List<BeControl> = emptyList()) {
  val visible: IProperty<Boolean> = Property(true)
  // Layout and look: margins, sizes, text style, sizing in the grid.
  val style = LinkedHashMap<String, Any>()
  open val text: String? get() = null
}

class BeLabel(private val textProperty: IPropertyView<String>) : BeControl("label") {
  override val text get() = textProperty.value
}

class BeCheckbox(override val text: String, val checked: IProperty<Boolean>) : BeControl("checkbox")

class BeTextBox(val textProperty: IProperty<String>) : BeControl("textBox") {
  // Message of the failed validation rule, null while the text passes.
  val validationMessage: IProperty<String?> = Property(null)
  override val text get() = textProperty.value
}

open class BeButton(kind: String, override val text: String, val click: () -> Unit) : BeControl(kind)

class BeLink(text: String, click: () -> Unit) : BeButton("link", text, click)

class BeComboBox<T>(val selected: IProperty<T>, val items: List<T>, private val presentation: (T) -> BeControl) : BeControl("combobox") {
  override val text get() = presentation(selected.value).text
}

class BeGrid(val id: String?, children: List<BeControl>) : BeControl("grid", children) {
  override val text get() = id
}

class BeCollapsiblePanel(override val text: String, content: BeControl, expanded: Boolean) : BeControl("collapsiblePanel", listOf(content)) {
  private val expanded = Property(expanded)
  fun isExpanded(): IProperty<Boolean> = expanded
}

class BeScrollablePanel(val scrollbarPolicy: BeScrollbarPolicy, content: BeControl) : BeControl("scrollablePanel", listOf(content))
