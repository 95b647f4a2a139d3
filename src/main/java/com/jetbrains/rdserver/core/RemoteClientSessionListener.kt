/*
 * A callback told when a remote client's project session is initialized.
 */
package com.jetbrains.rdserver.core

import com.jetbrains.rd.util.lifetime.Lifetime

interface RemoteClientSessionListener {
  fun projectSessionInitialized(lifetime: Lifetime, session: RemoteProjectSessionImpl)
}
