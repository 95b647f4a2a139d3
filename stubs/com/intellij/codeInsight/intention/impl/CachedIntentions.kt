// Stand-in for the IDE platform's cached intentions of a caret position (host code): all actions and the
// groups they fall in, each action with its options, fix offset, icon and shortcut; choosing one invokes it.
package com.intellij.codeInsight.intention.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.actionSystem.ShortcutProvider
import com.intellij.openapi.actionSystem.ShortcutSet
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import javax.swing.Icon

class IntentionActionWithTextCaching(
  val action: IntentionAction,
  val optionActions: List<IntentionAction> = emptyList(),
  val fixOffset: Int = -1,
  val icon: Icon? = null,
) {
  companion object {
    @JvmStatic fun getShortcutSet(action: IntentionAction): ShortcutSet? = (action as? ShortcutProvider)?.shortcut
  }
}

class CachedIntentions(
  val allActions: List<IntentionActionWithTextCaching>,
  val errorFixes: Set<IntentionActionWithTextCaching> = emptySet(),
  val inspectionFixes: Set<IntentionActionWithTextCaching> = emptySet(),
  val intentions: Set<IntentionActionWithTextCaching> = emptySet(),
  val gutters: Set<IntentionActionWithTextCaching> = emptySet(),
  val notifications: Set<IntentionActionWithTextCaching> = emptySet(),
) {
  fun getIcon(value: IntentionActionWithTextCaching): Icon? = value.icon
}

object ShowIntentionActionsHandler {
  @JvmStatic fun chooseActionAndInvoke(file: PsiFile, editor: Editor?, action: IntentionAction, text: String): Boolean {
    action.invoke(file.project, editor, file)
    return true
  }
}
