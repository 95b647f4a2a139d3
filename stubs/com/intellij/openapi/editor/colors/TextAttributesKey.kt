// Stand-in for the IDE platform's TextAttributesKey (host code): a key named by its external name.
package com.intellij.openapi.editor.colors

class TextAttributesKey(val externalName: String) {
  override fun toString(): String = externalName
}
