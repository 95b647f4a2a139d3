// Stand-in for the IDE platform's showing container (host code): holds components shown remotely, one per project.
package com.intellij.ide.ui

import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JPanel

class ShowingContainer private constructor() {
  private val panel = JPanel()

  fun add(component: JComponent) { panel.add(component) }
  fun remove(component: JComponent) { panel.remove(component) }

  companion object {
    private val instances = HashMap<Project?, ShowingContainer>()
    @JvmStatic fun getInstance(project: Project?): ShowingContainer = synchronized(instances) { instances.getOrPut(project) { ShowingContainer() } }
  }
}
