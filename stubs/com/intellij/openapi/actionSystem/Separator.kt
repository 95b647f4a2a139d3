// Stand-in for the IDE platform's Separator (host code): a separator among a group's children.
package com.intellij.openapi.actionSystem

class Separator : AnAction()
