// Stand-in for the IDE platform's TextAttributesKey (host code): a named key, one instance per name.
package com.intellij.openapi.editor.colors

class TextAttributesKey(val externalName: String) {
  override fun toString(): String = externalName
}
