// Stand-in for the IDE platform's EmptyAction (host code): a placeholder action that does nothing.
package com.intellij.openapi.actionSystem

class EmptyAction : AnAction()
