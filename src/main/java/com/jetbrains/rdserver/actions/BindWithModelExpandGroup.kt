/*
 * Forwards an AsyncActionUpdateRequest to the host's expandGroup, suspending until it yields the
 * AsyncActionGroupExpandResponse that is returned unchanged.
 */
package com.jetbrains.rdserver.actions

import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest

internal suspend fun BackendAsyncActionHost.bindWithModelExpandGroup(request: AsyncActionUpdateRequest): AsyncActionGroupExpandResponse {
  return expandGroup(request)
}
