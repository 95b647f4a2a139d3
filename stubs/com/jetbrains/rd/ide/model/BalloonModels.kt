// Stand-in for the rd protocol's generated balloon models (host code): the session's balloons by id, each with its
// content, settings and position context; the client hides a balloon with a result and is asked to lay it out again.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

enum class BePopupPosition { Below, Above, Left, Right }

data class BeEditorAnchor(val line: Int, val column: Int, val leansForward: Boolean)

sealed class BePopupPositionContext
data class BePopupPositionEditorContext(val textControlId: TextControlId, val preferredPosition: BePopupPosition?) : BePopupPositionContext()
data class BePopupPositionEditorAnchorContext(val anchor: BeEditorAnchor, val textControlId: TextControlId, val preferredPosition: BePopupPosition?) : BePopupPositionContext()
data class BePopupPositionEditorGutterContext(val line: Int, val textControlId: TextControlId, val preferredPosition: BePopupPosition?) : BePopupPositionContext()

data class BeBalloonSettings(val title: String?)

class BeBalloon(val content: BeBehaviorControl, val settings: BeBalloonSettings) {
  val context = Property<BePopupPositionContext?>(null)
  val hideWithResult = Signal<Boolean>()
  val updateLayout = Signal<Unit>()
}

class BeUiModel {
  val beBalloons = ViewableMap<Int, BeBalloon>()
}
