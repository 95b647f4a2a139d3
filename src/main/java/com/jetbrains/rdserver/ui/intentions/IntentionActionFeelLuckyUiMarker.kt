package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.jetbrains.rdserver.ui.feelLuckUi.FeelLuckyUiToken

// Marks UI shown while an intention runs as shown by that intention
object IntentionActionFeelLuckyUiMarker {
  fun createToken(action: IntentionAction): FeelLuckyUiToken =
    FeelLuckyUiToken(IntentionAction::class.java.simpleName, IntentionActionDelegate.unwrap(action).javaClass.name)
}
