// Stand-in for the IDE platform's UniqueNameGenerator (host code): a name not given out before, numbered when taken.
package com.intellij.util.text

class UniqueNameGenerator {
  private val names = HashSet<String>()

  fun generateUniqueName(name: String): String {
    var unique = name
    var number = 1
    while (!names.add(unique)) unique = name + ++number
    return unique
  }
}
