// Stand-in for the host's UI DSL: the outcome of a validation rule, failed with a message unless told otherwise.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.ValidationStates

class ValidationCheckResult(val message: String = "", val state: ValidationStates = ValidationStates.validationError)
