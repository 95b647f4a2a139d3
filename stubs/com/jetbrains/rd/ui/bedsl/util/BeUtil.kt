// Stand-in for the rd UI DSL's utilities (host code): sizes back to unscaled values (the stand-in UI scale is 1), balloon positions as model positions.
package com.jetbrains.rd.ui.bedsl.util

import com.intellij.openapi.ui.popup.Balloon
import com.jetbrains.rd.ide.model.BePopupPosition
import kotlin.math.roundToInt

object BeUtil {
  private const val SCALE = 1f

  fun descale(value: Int): Int = (value / SCALE).roundToInt()

  fun toBePosition(position: Balloon.Position?): BePopupPosition? = when (position) {
    Balloon.Position.below -> BePopupPosition.Below
    Balloon.Position.above -> BePopupPosition.Above
    Balloon.Position.atLeft -> BePopupPosition.Left
    Balloon.Position.atRight -> BePopupPosition.Right
    null -> null
  }
}
