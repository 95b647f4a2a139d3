// Stand-in for the rd protocol's generated UI-automation models (host code): texts, labels, text boxes and validation.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.util.reactive.Property

/**
 * Plain property holders; a shortcut index of -1 and an empty or null text are the starting
 * values.
 */
abstract class BeAbstractText : BeControl() {
  val shortcutIndex = Property(-1)
}

class BeLabel(val isRich: Boolean) : BeAbstractText() {
  val text = Property("")
}

class BeRichText : BeAbstractText() {
  val text = Property<RdRichText?>(null)
}

enum class ValidationStyle { Border, InnerBorder }
enum class ValidationStates { validationPassed, validationWarning, validationError }
data class ValidationResult(val state: ValidationStates)

open class BeControlWithValidationOnProperty : BeControl() {
  val validationResult = Property<ValidationResult?>(null)
  val validationStyle = Property<ValidationStyle?>(null)
}

class BeTextBox : BeControlWithValidationOnProperty() {
  val text = Property("")
}
