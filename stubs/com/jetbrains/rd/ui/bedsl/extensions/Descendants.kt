// Stand-in for the rd UI DSL's model walking (host code): a control and all the controls it holds, depth first.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl

fun BeControl.descendants(): Sequence<BeControl> = sequenceOf(this) + nested.asSequence().flatMap { it.descendants() }

fun <T> BeControl.descendantsOfType(type: Class<T>): Sequence<T> = descendants().filterIsInstance(type)
