// Stand-in for the IDE platform's tool window extraction (host code): the modes a tool window reaches a client in,
// and the registrations that choose one.
package com.intellij.ui.viewModel.extraction

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowFactory

enum class ToolWindowExtractorMode { DISABLE, MIRROR, FALLBACK, PER_CLIENT, PROJECTOR_INSTANCING, PROJECTOR_STEALING, UNSUPPORTED }

class ToolWindowExtractorEP(val id: String, val mode: ToolWindowExtractorMode) {
  companion object {
    val EP_NAME = ExtensionPointName<ToolWindowExtractorEP>("toolWindowExtractorMode")
  }
}

interface ToolWindowViewModelExtractor {
  val mode: ToolWindowExtractorMode
  fun isApplicable(toolWindowId: String, project: Project): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<ToolWindowViewModelExtractor>("toolWindowViewModelExtractor")
  }
}

interface ViewModelToolWindowFactory : ToolWindowFactory
