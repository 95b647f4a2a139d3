// Stand-in for the IDE platform's dumb mode (host code): while indexing, only dumb-aware things are usable.
package com.intellij.openapi.project

import com.intellij.openapi.components.service

interface DumbAware

class DumbService {
  @Volatile var isDumb: Boolean = false

  fun isUsableInCurrentContext(o: Any): Boolean = !isDumb || o is DumbAware

  companion object {
    @JvmStatic fun getInstance(project: Project): DumbService = project.service()
  }
}
