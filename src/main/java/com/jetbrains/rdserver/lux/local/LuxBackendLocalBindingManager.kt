/*
 * Walks a window's component tree depth first and asks the binders, in list order, about each
 * JComponent. The first binder that accepts a component binds it, and the resulting local
 * component is added to the adapter with the same lifetime. Plain Containers and rejected
 * components are walked further.
 */
package com.jetbrains.rdserver.lux.local

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import java.awt.Container
import javax.swing.JComponent

/**
 * Walks a bound window's components and binds each one a binder accepts; an accepted component's subtree is not walked
 */
object LuxBackendLocalBindingManager {
  private val binders: List<LuxBackendLocalBinder> = listOf(LuxBackendLocalBeControlBinder())

  fun bindLocalComponentsIfNeeded(lifetime: Lifetime, adapter: LuxComponentAdapter) {
    bindChildren(lifetime, adapter.window, adapter)
  }

  private fun bindChildren(lifetime: Lifetime, container: Container, adapter: LuxComponentAdapter) {
    for (child in container.components) {
      if (child is JComponent && bind(lifetime, child, adapter)) continue
      if (child is Container) bindChildren(lifetime, child, adapter)
    }
  }

  private fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): Boolean {
    val binder = binders.firstOrNull {
      it.accept(component, adapter) == LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
    } ?: return false
    // A binder that accepts but returns no binding still stops the walk below this component;
    // nothing is added to the adapter.
    val info = binder.bind(lifetime, component, adapter) ?: return true
    adapter.addLocalComponent(lifetime, info.localComponent)
    return true
  }
}
