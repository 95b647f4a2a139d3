/*
 * Drives BackendAsyncActionHost through its AsyncActionModel, the way a client does. The test
 * registers a small action tree, gives the model to the host's listener, and then calls
 * updateAction and getChildren on the model. The expected results show how each kind of child is
 * reported: a plain action, a separator, a frontend-only action, a merged action and an
 * unregistered group.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.ActionKindModel
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendAsyncActionHostTest {
  private val ids = DynamicActionsIdHolder()
  /**
   * The id holder is registered on the session so the test can read the id given to the
   * unregistered group.
   */
  private val session = ClientAppSession(ClientId("c"), "c", false, true).apply { registerService(DynamicActionsIdHolder::class.java, ids) }
  private val model = AsyncActionModel()

  @Test
  fun `a client's calls for a registered group's children come as registration models and an action's update as its presentation`() = runBlocking {
    // update changes the text and disables the action. Only the updateAction result shows these
    // changes; the children list below reports "Open" as enabled.
    val open = object : AnAction("Open") {
      override fun update(presentation: Presentation) {
        presentation.text = "Open file"
        presentation.isEnabled = false
      }
    }
    // A frontend-only action is listed with the Frontend kind and no presentation.
    val find = object : AnAction("Find"), ActionRemoteBehaviorSpecification { override val behavior = ActionRemoteBehavior.FrontendOnly }
    // This action is never registered, but its merge id is what the client receives as its id.
    val run = object : AnAction("Run"), ActionWithMergeId { override val mergeId = "merged.Run" }
    val recent = object : ActionGroup("Recent") { override fun getChildren() = emptyList<AnAction>() }
    // The EmptyAction child has no entry in the expected list. The group "Recent" is not
    // registered either, so it gets an id from the holder.
    val file = object : ActionGroup("File") { override fun getChildren() = listOf(open, Separator(), find, EmptyAction(), run, recent) }
    // The model is given to the listener before any call, so the calls below go through the host.
    BackendAsyncActionHost.MyModelListener().extensionCreated(LifetimeDefinition(), session, IProtocol("c"), model)
    ActionManager.getInstance().apply {
      registerAction("test.File", file)
      registerAction("test.Open", open)
      registerAction("test.Find", find)
    }

    assertEquals(PresentationModel("Open file", false, true), model.updateAction.startSuspending(AsyncActionUpdateRequest("test.Open")))
    val children = model.getChildren.startSuspending(AsyncActionUpdateRequest("test.File"))
    // Fails the test here if the group was never given an id.
    val recentId = ids.getId(recent)!!
    assertEquals(listOf(
      ActionRegistrationModel("test.Open", ActionKindModel.Action, PresentationModel("Open", true, true)),
      ActionRegistrationModel(null, ActionKindModel.Separator, null),
      ActionRegistrationModel("test.Find", ActionKindModel.Frontend, null),
      ActionRegistrationModel("merged.Run", ActionKindModel.Action, PresentationModel("Run", true, true)),
      ActionRegistrationModel(recentId, ActionKindModel.Group, PresentationModel("Recent", true, true)),
    ), children)
    // an unregistered action is found again by the id the client was given
    assertEquals(PresentationModel("Recent", true, true), model.updateAction.startSuspending(AsyncActionUpdateRequest(recentId)))
  }
}
