// Stand-in for the IDE platform's data providers of actions (host code): copy, cut, paste, delete and the IDE view.
package com.intellij.ide

interface CopyProvider
interface CutProvider
interface PasteProvider
interface DeleteProvider
interface IdeView
