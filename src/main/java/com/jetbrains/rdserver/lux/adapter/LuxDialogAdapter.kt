package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Dialog

/** Adapter of a dialog shown on the client */
class LuxDialogAdapter(lifetime: Lifetime, model: LxPanel, private val dialog: Dialog) : LuxComponentAdapter(lifetime, model, dialog) {
  val isModal: Boolean
    get() = dialog.isModal
}
