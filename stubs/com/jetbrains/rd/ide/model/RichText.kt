// Stand-in for the rd protocol's generated rich-text models (host code): text runs with an optional foreground colour.
package com.jetbrains.rd.ide.model

data class RdTextRun(val text: String, val foreground: Int? = null)
data class RdRichText(val runs: List<RdTextRun>)
data class RdRichAttributedText(val runs: List<RdTextRun>)
