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
  iterator: THighlighterIterator<TNew>
) : Pair<List<TOld>, List<TNew>> {
  val outdatedOld = mutableListOf<TOld>()
  val outdatedNew = mutableListOf<TNew>()

  while (!old.atEnd() || !iterator.atEnd()) {
    while (!old.atEnd() && (iterator.atEnd() || old.start < iterator.start)) {
      outdatedOld.add(old.current)
      old.advance()
    }

    while (!iterator.atEnd() && (old.atEnd() || old.start > iterator.start)) {
      outdatedNew.add(iterator.current)
      iterator.advance()
    }

    if (old.atEnd() || iterator.atEnd()) continue

    val areSame = old.start == iterator.start
      && old.end == iterator.end
      && Arrays.equals(old.textAttributesKeys, iterator.textAttributesKeys)

    if (!areSame) {
      outdatedOld.add(old.current)
      outdatedNew.add(iterator.current)
    }
    iterator.advance()
    old.advance()
  }

  assert(old.atEnd() && iterator.atEnd())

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
