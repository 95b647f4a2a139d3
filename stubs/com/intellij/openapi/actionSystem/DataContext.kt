// Stand-in for the IDE platform's DataContext (host code): the data an action is performed in.
package com.intellij.openapi.actionSystem

interface DataContext
