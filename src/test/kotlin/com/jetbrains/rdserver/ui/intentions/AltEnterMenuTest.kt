/*
 * Checks AltEnterMenu's popup model for cached intentions: which actions become items, and with
 * what kind, priority and option children. It also checks what executing or previewing an item
 * does. On each invoke, Fix records the file path and the marker token current in the shared
 * BackendFeelLuckyUiHelper, and its preview is its text in bold HTML. The sessions differ only in
 * the controller flag.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.ide.model.popups.RdIntentionPreviewHtml
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind.*
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

class AltEnterMenuTest {
  private val project = Project("p").apply { registerService(DumbService::class.java, DumbService()) }
  private val helper = BackendFeelLuckyUiHelper()
  private val editor = Editor(Document(Path.of("/w/A.kt")))

  private fun session(controller: Boolean) =
    ClientProjectSession(ClientAppSession(ClientId("c"), "c", false, controller).apply { registerService(BackendFeelLuckyUiHelper::class.java, helper) }, project)

  private inner class Fix(override val text: String, override val priority: PriorityAction.Priority = PriorityAction.Priority.NORMAL) : IntentionAction, PriorityAction {
    val runs = mutableListOf<Any?>()
    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
      runs.add(file?.virtualFile?.path to helper.currentToken)
    }
    override fun generatePreview(project: Project, editor: Editor, file: PsiFile) = IntentionPreviewInfo.Html("<b>$text</b>")
  }

  /**
   * Flattens an item to its first text run, kind, priority and, recursively, its children.
   */
  private fun RdPopupMenuModelItem.summary(): List<Any?> = listOf(text.runs.single().text, kind, priority, children.map { it.summary() })

  @Test
  fun `one item per supported intention with its text, kind, priority and options, run inspection only for the controller`() {
    val error = IntentionActionWithTextCaching(Fix("Import", PriorityAction.Priority.HIGH), listOf(Fix("Exclude")))
    val inspection = IntentionActionWithTextCaching(Fix("Simplify"))
    val intention = IntentionActionWithTextCaching(Fix("Flip", PriorityAction.Priority.LOW))
    val other = IntentionActionWithTextCaching(Fix("Other"))
    val runInspection = IntentionActionWithTextCaching(RunInspectionIntention("Run inspection"))
    // Other is in no group set, and runInspection is grouped with the intentions.
    val cached = CachedIntentions(listOf(error, inspection, intention, other, runInspection),
                                  errorFixes = setOf(error), inspectionFixes = setOf(inspection), intentions = setOf(intention, runInspection))

    val model = AltEnterMenu(session(false), editor).createModel(LifetimeDefinition(), cached)
    // isPrepared is already true when createModel returns.
    assertTrue(model.isPrepared.value)
    // Kinds follow the group sets, with ungrouped actions and option children shown as Other.
    // Priorities come from PriorityAction, and Exclude is the Import item's only child. The
    // non-controller list leaves out runInspection.
    assertEquals(listOf(
      listOf("Import", ErrorFix, RdPopupMenuItemPriority.HIGH, listOf(listOf("Exclude", Other, RdPopupMenuItemPriority.NORMAL, emptyList<Any>()))),
      listOf("Simplify", InspectionFix, RdPopupMenuItemPriority.NORMAL, emptyList<Any>()),
      listOf("Flip", Intention, RdPopupMenuItemPriority.LOW, emptyList<Any>()),
      listOf("Other", Other, RdPopupMenuItemPriority.NORMAL, emptyList<Any>()),
    ), model.items.value!!.items.map { it.summary() })

    val controllerItems = AltEnterMenu(session(true), editor).createModel(LifetimeDefinition(), cached).items.value!!.items
    // For the controller, runInspection appears last, as an Intention with no priority.
    assertEquals(listOf("Run inspection", Intention, null, emptyList<Any>()), controllerItems.last().summary())
  }

  @Test
  fun `executing an item runs its intention in the editor's file under the intention's marker, preview gives its info`() = runBlocking {
    val fix = Fix("Import")
    val model = AltEnterMenu(session(false), editor).createModel(LifetimeDefinition(), CachedIntentions(listOf(IntentionActionWithTextCaching(fix))))
    val id = model.items.value!!.items.single().id

    assertEquals(true, model.executeItem.startSuspending(id))
    // The run sees the editor's file path and the token for this fix, so the invocation happens
    // under its marker.
    assertEquals(listOf("/w/A.kt" to IntentionActionFeelLuckyUiMarker.createToken(fix)), fix.runs)
    // An unknown id still reports true but invokes nothing.
    assertEquals(true, model.executeItem.startSuspending(id + 1000))
    assertEquals(1, fix.runs.size)

    // The preview is the fix's own HTML, wrapped as RdIntentionPreviewHtml.
    assertEquals(RdIntentionPreviewHtml("<b>Import</b>"), model.previewItem.startSuspending(id))
  }
}
