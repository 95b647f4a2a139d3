/*
 * Presents a client screen to AWT as a graphics configuration. Bounds come from the given area,
 * and the default transform scales both axes by the given scale. Every color model it returns is
 * the default RGB model, and it owns a raster-screen device that lists this configuration as its
 * only one.
 */
package com.jetbrains.rdserver.lux.awt.graphics

import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import java.awt.Rectangle
import java.awt.geom.AffineTransform
import java.awt.image.ColorModel

/** A client screen: its bounds and scale */
class LuxGraphicsConfiguration(private val area: Rectangle, private val scale: Double) : GraphicsConfiguration() {
  private val device = object : GraphicsDevice() {
    override fun getType(): Int = TYPE_RASTER_SCREEN
    override fun getIDstring(): String = "Lux $area"
    override fun getConfigurations(): Array<GraphicsConfiguration> = arrayOf(this@LuxGraphicsConfiguration)
    override fun getDefaultConfiguration(): GraphicsConfiguration = this@LuxGraphicsConfiguration
  }

  override fun getDevice(): GraphicsDevice = device
  override fun getColorModel(): ColorModel = ColorModel.getRGBdefault()
  override fun getColorModel(transparency: Int): ColorModel = ColorModel.getRGBdefault()
  /**
   * With scale 2.0, user-space point (10, 5) maps to device pixel (20, 10).
   */
  override fun getDefaultTransform(): AffineTransform = AffineTransform.getScaleInstance(scale, scale)
  override fun getNormalizingTransform(): AffineTransform = AffineTransform()
  /**
   * Returns a copy, so a caller that changes it leaves the stored area unchanged.
   */
  override fun getBounds(): Rectangle = Rectangle(area)

  override fun equals(other: Any?): Boolean = other is LuxGraphicsConfiguration && other.area == area && other.scale == scale
  override fun hashCode(): Int = area.hashCode() * 31 + scale.hashCode()
}
