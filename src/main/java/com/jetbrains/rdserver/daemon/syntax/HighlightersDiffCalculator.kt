package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.platform.util.userData
import java.util.Arrays

var RangeHighlighter.textAttributesKeys: Array<TextAttributesKey>? by userData()

/**
 * Walks both iterators and collects the highlighters that exist only in one of them
 * or differ in range or text attributes keys.
 */
fun <TOld, TNew> calculateDiff(
  old: THighlighterIterator<TOld>,
  new: THighlighterIterator<TNew>
) : Pair<List<TOld>, List<TNew>> {
  val outdatedOld = mutableListOf<TOld>()
  val outdatedNew = mutableListOf<TNew>()

  while (!old.atEnd() || !new.atEnd()) {
    while (!old.atEnd() && (new.atEnd() || old.start < new.start)) {
      outdatedOld.add(old.current)
      old.advance()
    }

    while (!new.atEnd() && (old.atEnd() || old.start > new.start)) {
      outdatedNew.add(new.current)
      new.advance()
    }

    if (old.atEnd() || new.atEnd()) continue

    val areSame = old.start == new.start
      && old.end == new.end
      && Arrays.equals(old.textAttributesKeys, new.textAttributesKeys)

    if (!areSame) {
      outdatedOld.add(old.current)
      outdatedNew.add(new.current)
    }
    new.advance()
    old.advance()
  }

  assert(old.atEnd() && new.atEnd())

  return outdatedOld to outdatedNew
}

/**
 * Collects the remaining elements and disposes the iterator afterwards.
 */
fun <T> THighlighterIterator<T>.toList() : List<T> {
  try {
    val list = mutableListOf<T>()

    while (!atEnd()) {
      list.add(current)
      advance()
    }

    return list
  }
  finally {
    dispose()
  }
}
