// Stand-in for the rd UI icon models (host code): an icon as its model, here by its size.
package com.jetbrains.rd.ui.icons

import javax.swing.Icon

data class IconModel(val width: Int, val height: Int)

fun Icon.toModel(): IconModel = IconModel(iconWidth, iconHeight)
