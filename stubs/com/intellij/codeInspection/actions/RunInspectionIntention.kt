// Stand-in for the IDE platform's "run inspection" intention (host code): it runs an inspection over a scope
// chosen in a dialog, which this stand-in has not; invoking it does nothing.
package com.intellij.codeInspection.actions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

open class RunInspectionIntention(override val text: String) : IntentionAction {
  override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {}
}
