/*
 * Checks that BackendToolWindowModeProvider gives DISABLE for a tool window with a null id.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendToolWindowModeProviderTest {
  @Test
  fun `a tool window without an id is disabled`() {
    val session = ClientProjectSession(ClientAppSession(ClientId("guest"), "guest", false, true), Project("p"))
    // DISABLE is expected even though the session belongs to a controller.
    assertEquals(ToolWindowExtractorMode.DISABLE, BackendToolWindowModeProvider.getBackendToolWindowMode(null, session))
  }
}
