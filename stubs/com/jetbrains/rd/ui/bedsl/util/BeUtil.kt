// Stand-in for the rd UI DSL's utilities (host code): sizes back to unscaled values (the stand-in UI scale is 1).
package com.jetbrains.rd.ui.bedsl.util

import kotlin.math.roundToInt

object BeUtil {
  private const val SCALE = 1f

  fun descale(value: Int): Int = (value / SCALE).roundToInt()
}
