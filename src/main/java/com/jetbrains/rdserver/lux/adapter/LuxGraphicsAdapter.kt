/*
 * Renders a window off screen for the client. Callers take Graphics2D objects from createGraphics
 * and draw into the shared back buffer, then flush hands that buffer to the model's paint signal.
 * The color, background and font fields seed each new graphics, and a counter of handed-out
 * graphics runs until clear resets it.
 */
package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Window
import java.awt.image.BufferedImage

/**
 * Paints a bound window into a back buffer and hands each flushed frame to the window's model
 */
class LuxGraphicsAdapter(val connection: LuxHostConnection, private val window: Window, private val model: LxPanel) {
  /**
   * Sized from the window when the adapter is made; the buffer keeps that size until
   * setGraphicsConfiguration builds a new one at the window's current size.
   */
  var backBuffer: BufferedImage = createBuffer(window.graphicsConfiguration)
    private set

  var color: Color = Color.BLACK
  var background: Color = Color.WHITE
  var font: Font? = null

  /** Graphics handed out for painting since the last [clear] */
  private var operations = 0

  fun createGraphics(): Graphics2D {
    operations++
    val graphics = backBuffer.createGraphics()
    graphics.color = color
    graphics.background = background
    font?.let { graphics.font = it }
    return graphics
  }

  fun getFontMetrics(font: Font): FontMetrics {
    val graphics = backBuffer.createGraphics()
    try {
      return graphics.getFontMetrics(font)
    }
    finally {
      graphics.dispose()
    }
  }

  fun setGraphicsConfiguration(gc: GraphicsConfiguration) {
    backBuffer = createBuffer(gc)
  }

  fun flush() = model.paint.fire(backBuffer)

  fun drawOperationsCollected(): Int = operations

  fun clear() {
    operations = 0
  }

  fun dispose() = backBuffer.flush()

  /**
   * A window with zero width or height still gets a 1x1 image, because createCompatibleImage
   * rejects sizes below 1.
   */
  private fun createBuffer(gc: GraphicsConfiguration): BufferedImage =
    gc.createCompatibleImage(maxOf(window.width, 1), maxOf(window.height, 1))
}
