// Stand-in for the IDE platform's copy/paste delegator (host code): plain copy, cut and paste providers
// for a component's selected elements.
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileSystemItem
import javax.swing.JComponent

open class CopyPasteDelegator(project: Project, component: JComponent) : CopyProvider, CutProvider, PasteProvider {
  open fun getSelectedElements(dataContext: DataContext): Array<PsiFileSystemItem?> = emptyArray()
  fun getCopyProvider(): CopyProvider = this
  fun getCutProvider(): CutProvider = this
  fun getPasteProvider(): PasteProvider = this
}
