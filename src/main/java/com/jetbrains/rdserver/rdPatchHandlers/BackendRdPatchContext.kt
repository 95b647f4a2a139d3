package com.jetbrains.rdserver.rdPatchHandlers

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdPatch

/** A patch the backend sent to a client's session, as the patch handlers see it. */
class BackendRdPatchContext(val session: ClientAppSession, val patch: RdPatch)
