package com.jetbrains.rdserver.lux.awt

import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter

/** A window that is shown on the client through its adapter */
interface LuxWindowWithAdapter {
  val adapter: LuxPanelAdapter
}
