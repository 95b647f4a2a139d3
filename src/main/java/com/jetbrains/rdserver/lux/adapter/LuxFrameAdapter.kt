package com.jetbrains.rdserver.lux.adapter

import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Frame

/** Adapter of a frame shown on the client */
class LuxFrameAdapter(lifetime: Lifetime, model: LxPanel, frame: Frame) : LuxComponentAdapter(lifetime, model, frame)
