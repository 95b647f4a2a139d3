/*
 * Defines the highlighter walk that calculateDiff consumes, plus a walk over RangeHighlighters
 * sorted by start offset.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter

/**
 * A walk over highlighters in start order; [current], [start], [end] and [textAttributesKeys] describe
 * the highlighter the walk stands at until [atEnd].
 */
interface THighlighterIterator<T> {
  fun atEnd(): Boolean
  fun advance()
  val current: T
  val start: Int
  val end: Int
  val textAttributesKeys: Array<TextAttributesKey>?
  fun dispose()
}

class RangeHighlighterIterator(highlighters: Collection<RangeHighlighter>) : THighlighterIterator<RangeHighlighter> {
  /**
   * Sorts a copy by startOffset; because sortedBy is stable, ties keep the collection's order.
   */
  private val iterator = highlighters.sortedBy { it.startOffset }.iterator()
  /**
   * Holds the highlighter the walk stands at, or null once the walk is past the end.
   */
  private var highlighter: RangeHighlighter? = if (iterator.hasNext()) iterator.next() else null

  override fun atEnd(): Boolean = highlighter == null
  override fun advance() {
    highlighter = if (iterator.hasNext()) iterator.next() else null
  }

  /**
   * Throws NoSuchElementException at the end, and so do start, end and textAttributesKeys.
   */
  override val current: RangeHighlighter get() = highlighter ?: throw NoSuchElementException()
  override val start: Int get() = current.startOffset
  override val end: Int get() = current.endOffset
  override val textAttributesKeys: Array<TextAttributesKey>? get() = current.textAttributesKeys
  override fun dispose() {
    // Ends the walk, so atEnd becomes true.
    highlighter = null
  }
}
