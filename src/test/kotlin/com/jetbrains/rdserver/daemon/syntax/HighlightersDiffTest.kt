/*
 * Checks that calculateDiff walks two highlighter sequences and returns the highlighters of each
 * side that have no equal counterpart. Both results come in start-offset order, whatever order the
 * input lists have. It also checks that toList reads what is left of a walk and disposes it.
 */
package com.jetbrains.rdserver.daemon.syntax

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HighlightersDiffTest {
  private val keyword = TextAttributesKey("KEYWORD")
  private val string = TextAttributesKey("STRING")

  private fun highlighter(start: Int, end: Int, vararg keys: TextAttributesKey) =
    RangeHighlighter(start, end).also { it.textAttributesKeys = arrayOf(*keys) }

  @Test
  fun `diff keeps only highlighters that are on one side or differ in range or keys`() {
    val same = highlighter(0, 5, keyword) to highlighter(0, 5, keyword)
    val otherKeys = highlighter(10, 15, keyword) to highlighter(10, 15, string)
    val otherRange = highlighter(20, 25, keyword) to highlighter(20, 26, keyword)
    val onlyOld = highlighter(30, 35, keyword)
    val onlyNew = highlighter(40, 45, string)
    // This one encloses the inner pair; the inner pair still matches, and the enclosing one counts
    // as new only.
    val enclosingNew = highlighter(48, 60, string)
    val inner = highlighter(50, 55, keyword) to highlighter(50, 55, keyword)
    val old = listOf(onlyOld, otherRange.first, same.first, otherKeys.first, inner.first)
    val new = listOf(same.second, onlyNew, otherKeys.second, inner.second, otherRange.second, enclosingNew)

    val (outdatedOld, outdatedNew) = calculateDiff(RangeHighlighterIterator(old), RangeHighlighterIterator(new))

    // The inputs are unordered, but the results follow start offsets: 10, 20, 30 on the old side
    // and 10, 20, 40, 48 on the new.
    assertEquals(listOf(otherKeys.first, otherRange.first, onlyOld), outdatedOld)
    assertEquals(listOf(otherKeys.second, otherRange.second, onlyNew, enclosingNew), outdatedNew)
  }

  @Test
  fun `toList drains the walk and disposes it`() {
    var disposed = false
    val highlighters = listOf(highlighter(7, 9), highlighter(1, 3))
    val iterator = object : THighlighterIterator<RangeHighlighter> by RangeHighlighterIterator(highlighters) {
      override fun dispose() { disposed = true }
    }
    // The walk goes by start offset, so advance passes (1, 3) and toList returns only (7, 9).
    iterator.advance()

    assertEquals(listOf(highlighters[0]), iterator.toList())
    assertTrue(disposed)
  }
}
