// Stand-in for the rd protocol's generated remote-window models (host code): a window's panel model, its
// input events, window references and local components.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import java.awt.image.BufferedImage

enum class LuxLayoutSource { Frontend }

data class LxPoint(val x: Int, val y: Int)
data class LxSize(val width: Int, val height: Int)
data class LxCursor(val type: Int)
data class LxGraphicsConfiguration(val x: Int, val y: Int, val width: Int, val height: Int, val scale: Double)

sealed class LxEvent
enum class LxMouseEventType { Pressed, Released, Clicked, Moved, Dragged }
data class LxMouseEvent(val type: LxMouseEventType, val x: Int, val y: Int, val button: Int, val clickCount: Int, val modifiers: Int) : LxEvent()
enum class LxKeyEventType { Pressed, Released, Typed }
data class LxKeyEvent(val type: LxKeyEventType, val keyCode: Int, val keyChar: Char, val modifiers: Int) : LxEvent()

sealed class LxWindowRef
class LxIdeFrameRef : LxWindowRef()
class LxNonLuxWindowRef : LxWindowRef()
data class LxLuxWindowRef(val id: Int) : LxWindowRef()

abstract class LxLocalComponent
class LxLocalBeControl(val model: BeControl) : LxLocalComponent()
data class LxLocalComponentId(val id: Int)

class LxPanel(val layoutSource: LuxLayoutSource) {
  /**
   * This stub never binds the panel, so its location stays at the unbound marker; in rd, a
   * bindable model starts with that marker and replaces it with its protocol path once bound.
   */
  val location: String = "<<not bound>>"
  val position = OptProperty<LxPoint>()
  val size = OptProperty<LxSize>()
  val preferredSize = OptProperty<LxSize>()
  val visible = OptProperty<Boolean>()
  val graphicsConfiguration = OptProperty<LxGraphicsConfiguration>()
  val cursor = OptProperty<LxCursor>()
  val events = Signal<LxEvent>()
  val unprocessedKeyEvents = Signal<LxKeyEvent>()
  val requestRepaint = RdCall<Unit, Unit>()
  val paint = Signal<BufferedImage>()
  val localComponents = HashMap<LxLocalComponentId, LxLocalComponent>()
}
