package com.jetbrains.rdserver

import com.jetbrains.rd.ide.model.RdRichAttributedText
import com.jetbrains.rd.ide.model.RdRichText
import com.jetbrains.rd.ide.model.RdTextRun
import java.awt.Color

// Plain text as a single run of rich text, in the given foreground colour when there is one
fun String.toRichText(foreground: Color? = null): RdRichText = RdRichText(listOf(RdTextRun(this, foreground?.rgb)))

fun String.toRichAttributedText(): RdRichAttributedText = RdRichAttributedText(listOf(RdTextRun(this)))
