/*
 * Suspending extension on BackendAsyncActionHost that passes an AsyncActionUpdateRequest straight
 * to getChildren and returns its list of ActionRegistrationModel unchanged.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal suspend fun BackendAsyncActionHost.bindWithModelChildren(request: AsyncActionUpdateRequest): List<ActionRegistrationModel> {
  return getChildren(request)
}
