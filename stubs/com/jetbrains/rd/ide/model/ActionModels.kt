// Stand-in for the rd protocol's generated action models (host code): plain data classes, and the client's action
// model with its four calls.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall

/**
 * Plain data classes; each call on the action model throws until a handler has been set on it.
 */
data class AsyncActionUpdateRequest(val actionId: String)

data class AsyncActionRearrangeRequest(val groupId: String, val actionIds: List<String>)

data class PresentationModel(val text: String?, val isEnabled: Boolean, val isVisible: Boolean)

enum class ActionKindModel { Action, Group, Separator, Frontend }

data class ActionRegistrationModel(val id: String?, val kind: ActionKindModel, val templatePresentation: PresentationModel?)

data class ActionIdAndPresentationModel(val id: String, val presentation: PresentationModel)

data class GroupIdAndChildrenModel(val id: String, val children: List<ActionRegistrationModel>)

data class AsyncActionGroupExpandResponse(
  val presentations: List<ActionIdAndPresentationModel>,
  val children: List<GroupIdAndChildrenModel>,
  val inlineActions: List<GroupIdAndChildrenModel>,
)

class AsyncActionModel {
  val getChildren = RdCall<AsyncActionUpdateRequest, List<ActionRegistrationModel>>()
  val expandGroup = RdCall<AsyncActionUpdateRequest, AsyncActionGroupExpandResponse>()
  val rearrange = RdCall<AsyncActionRearrangeRequest, AsyncActionGroupExpandResponse>()
  val updateAction = RdCall<AsyncActionUpdateRequest, PresentationModel>()
}
