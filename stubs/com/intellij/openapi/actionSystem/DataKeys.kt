// Stand-in for the IDE platform's data keys (host code): typed keys of an action's data.
package com.intellij.openapi.actionSystem

import com.intellij.ide.CopyProvider
import com.intellij.ide.CutProvider
import com.intellij.ide.DeleteProvider
import com.intellij.ide.IdeView
import com.intellij.ide.PasteProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement

/**
 * Keys here have no name and compare by identity, unlike the platform's DataKey, which
 * DataKey.create makes from a name.
 */
class DataKey<T>

object CommonDataKeys {
  val NAVIGATABLE_ARRAY = DataKey<Array<Navigatable>>()
  val VIRTUAL_FILE = DataKey<VirtualFile>()
}

object PlatformDataKeys {
  val COPY_PROVIDER = DataKey<CopyProvider>()
  val CUT_PROVIDER = DataKey<CutProvider>()
  val PASTE_PROVIDER = DataKey<PasteProvider>()
  val DELETE_ELEMENT_PROVIDER = DataKey<DeleteProvider>()
  val VIRTUAL_FILE_ARRAY = DataKey<Array<VirtualFile>>()
}

object PlatformCoreDataKeys {
  val MODULE = DataKey<Module>()
}

object LangDataKeys {
  val IDE_VIEW = DataKey<IdeView>()
  val PSI_ELEMENT = DataKey<PsiElement>()
  val PSI_ELEMENT_ARRAY = DataKey<Array<PsiElement>>()
  val PASTE_TARGET_PSI_ELEMENT = DataKey<PsiElement>()
  val MODULE_CONTEXT = DataKey<Module>()
  val MODULE_CONTEXT_ARRAY = DataKey<Array<Module>>()
}
