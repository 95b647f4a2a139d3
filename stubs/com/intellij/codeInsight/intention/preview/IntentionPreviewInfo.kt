// Stand-in for the IDE platform's intention preview (host code): nothing to show, an HTML text, or a file's text before and after.
package com.intellij.codeInsight.intention.preview

sealed class IntentionPreviewInfo {
  object Empty : IntentionPreviewInfo()
  data class Html(val content: String) : IntentionPreviewInfo()
  data class CustomDiff(val fileName: String, val originalText: String, val modifiedText: String) : IntentionPreviewInfo()

  companion object {
    @JvmField val EMPTY: IntentionPreviewInfo = Empty
  }
}
