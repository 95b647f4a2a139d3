// Stand-in for the IDE platform's IdeFrame (host code): marks a project frame.
package com.intellij.openapi.wm

interface IdeFrame
