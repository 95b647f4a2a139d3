// Stand-in for the IDE platform's AnAction (host code): an action with its template presentation, updated into a given presentation.
package com.intellij.openapi.actionSystem

open class AnAction(text: String? = null) {
  val templatePresentation: Presentation = Presentation(text)

  open fun update(presentation: Presentation) {}
}
