// Stand-in for the IDE platform's IdeBundle (host code): a bundle without its resources gives back the key.
package com.intellij.ide

object IdeBundle {
  @JvmStatic fun message(key: String, vararg params: Any?): String = key
}
