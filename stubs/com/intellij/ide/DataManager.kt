// Stand-in for the IDE platform's DataManager (host code): the data context of a component.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component

class ComponentDataContext(val component: Component) : DataContext

class DataManager {
  fun getDataContext(component: Component): DataContext = ComponentDataContext(component)

  companion object {
    private val instance = DataManager()
    @JvmStatic fun getInstance(): DataManager = instance
  }
}
