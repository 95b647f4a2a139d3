// Stand-in for the IDE platform's IdeFrameImpl (host code): the IDE's main frame.
package com.intellij.openapi.wm.impl

import javax.swing.JFrame

class IdeFrameImpl : JFrame()
