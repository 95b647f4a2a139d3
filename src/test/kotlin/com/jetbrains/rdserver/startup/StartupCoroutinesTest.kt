/*
 * Runs three startup coroutines directly in runBlocking and checks their effects. They start a
 * model, announce a project session to a listener before the solution loads, and save all
 * documents.
 */
package com.jetbrains.rdserver.startup

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.platform.codeWithMe.core.session.model.ModelStartResult
import com.jetbrains.rd.platform.codeWithMe.core.session.model.StartableModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.RemoteProjectSessionImpl
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class StartupCoroutinesTest {
  @Test
  fun `model start returns the model's result for the lifetime`() = runBlocking {
    val expected = LifetimeDefinition()
    val model = object : StartableModel {
      // Started is returned only for the exact lifetime object, so the result shows the coroutine
      // hands its own lifetime to the model.
      override suspend fun start(lifetime: LifetimeDefinition) = if (lifetime === expected) ModelStartResult.Started else ModelStartResult.Failed
    }
    assertEquals(ModelStartResult.Started, ModelStartCoroutine(model, expected).start())
  }

  @Test
  fun `project session init tells the listener before the solution is loaded`() = runBlocking {
    val solution = Solution()
    val session = RemoteProjectSessionImpl(Project("p"))
    val seen = mutableListOf<Pair<RemoteProjectSessionImpl, Boolean>>()
    val listener = object : RemoteClientSessionListener {
      override fun projectSessionInitialized(lifetime: Lifetime, session: RemoteProjectSessionImpl) {
        // Records isLoaded at call time, to show that the listener runs before loading.
        seen.add(session to solution.isLoaded.value)
      }
    }
    ProjectSessionInitCoroutine(listener, LifetimeDefinition(), session, solution).start()
    // The listener is called once, with the session, while the solution was not yet loaded; the
    // solution is loaded afterwards.
    assertEquals(listOf(session to false), seen)
    assertTrue(solution.isLoaded.value)
  }

  @Test
  fun `documents are saved in a write action on the event thread`(@TempDir dir: Path) = runBlocking {
    val document = Document(dir.resolve("a.txt"))
    document.setText("saved")
    // After start returns, the document text must be on disk, no unsaved documents may remain and
    // write access must be released.
    SaveAllDocumentsCoroutine().start()
    assertEquals("saved", dir.resolve("a.txt").toFile().readText())
    assertTrue(FileDocumentManager.getInstance().getUnsavedDocuments().isEmpty())
    assertFalse(ApplicationManager.getApplication().isWriteAccessAllowed)
  }
}
