/*
 * Keeps a remote control in step with a Swing component's default properties or one of its client
 * properties. Each method first pushes the current value, whether or not tracking is on. When the
 * options allow tracking the component, it then adds listeners for the lifetime and removes them
 * when the lifetime ends.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.initDefaultProperties
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.beans.PropertyChangeListener
import javax.swing.JComponent

object ComponentPropertiesTrackerUtil {

  // Visibility, enabled state, focusability and tooltip go to the model, and follow the component while tracked
  fun trackComponentDefaultProperties(component: JComponent, trackOptions: TrackOptions, control: BeControl, lifetime: Lifetime) {
    // This first push runs before the tracking check, so the model starts from the component's
    // current state even when changes are not followed.
    control.initDefaultProperties(component)
    if (!trackOptions.componentChangeTrack) return

    // Any property change, not only one of the four copied ones, re-sends all of them. Showing and
    // hiding arrive as component events rather than property changes, so they need the separate
    // adapter.
    val propertyListener = PropertyChangeListener { control.initDefaultProperties(component) }
    val visibilityListener = object : ComponentAdapter() {
      override fun componentShown(e: ComponentEvent?) = control.initDefaultProperties(component)
      override fun componentHidden(e: ComponentEvent?) = control.initDefaultProperties(component)
    }
    // bracketIfAlive adds the listeners only while the lifetime is alive and removes them when it
    // terminates; on an already ended lifetime nothing is attached.
    lifetime.bracketIfAlive({
      component.addPropertyChangeListener(propertyListener)
      component.addComponentListener(visibilityListener)
    }, {
      component.removePropertyChangeListener(propertyListener)
      component.removeComponentListener(visibilityListener)
    })
  }

  // Hands the client property's value to the handler, and each new value while tracked
  fun trackComponentNamedProperty(component: JComponent, name: String, trackOptions: TrackOptions, lifetime: Lifetime, handler: (Any?) -> Unit) {
    handler(component.getClientProperty(name))
    if (!trackOptions.componentChangeTrack) return

    // The listener is registered for this property name only, and the handler gets the new value,
    // which is null once the property is removed.
    val listener = PropertyChangeListener { handler(it.newValue) }
    lifetime.bracketIfAlive({ component.addPropertyChangeListener(name, listener) }, { component.removePropertyChangeListener(name, listener) })
  }
}
