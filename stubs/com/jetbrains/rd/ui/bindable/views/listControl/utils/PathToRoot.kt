// Stand-in for the rd UI's pathToRoot (host code): a component and its parents, nearest first.
package com.jetbrains.rd.ui.bindable.views.listControl.utils

import java.awt.Component

fun Component.pathToRoot(): Sequence<Component> = generateSequence(this) { it.parent }
