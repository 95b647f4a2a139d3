/*
 * Decides which Swing components inside a Lux window are taken over by a backend control model,
 * and performs that binding. accept classifies each component it is offered, and bind then
 * converts an accepted component with toBeModel using the adapter's session. bind also stops local
 * editor painting for the binding lifetime and returns the model together with the component to
 * host it. Editors pass only if they are not forbidden in Lux, not diff editors, not in a settings
 * window, not under a modal dialog and not inside a scroll pane.
 */
package com.jetbrains.rdserver.lux.local

import com.intellij.execution.console.LanguageConsoleImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.RemoteTransferUIManager
import com.intellij.ui.jcef.JBCefBrowser
import com.jetbrains.rd.ide.model.LxLocalBeControl
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import org.jetbrains.annotations.Nls
import java.awt.Component
import java.awt.Dialog
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.RootPaneContainer

/**
 * Binds Lux components recognized as Be-controlizable on the backend side - see [RemoteTransferUIManager.isWellBeControlizable].
 */
class LuxBackendLocalBeControlBinder : LuxBackendLocalBinder {

  /**
   * The first matching branch wins, and every accepted case yields ACCEPT_SKIP_SUBTREE. Consoles
   * and editors are accepted only when their checks pass, and any other component is not accepted.
   */
  override fun accept(component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.AcceptBehavior =
    when {
      // Explicitly accept Be-controlizable branches.
      RemoteTransferUIManager.isWellBeControlizable(component) -> LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
      component is ConsoleViewImpl && shouldAcceptComponent(component) -> LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
      component is EditorComponentImpl && shouldAcceptEditor(component, adapter) -> LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
      component is JBCefBrowser.MyPanel -> LuxBackendLocalBinder.AcceptBehavior.ACCEPT_SKIP_SUBTREE
      else -> LuxBackendLocalBinder.AcceptBehavior.DO_NOT_ACCEPT
    }

  override fun bind(lifetime: Lifetime, component: JComponent, adapter: LuxComponentAdapter): LuxBackendLocalBinder.BindingInfo? {
    // Without a session nothing can be converted, so the adapter is logged as an error and null is
    // returned, binding nothing.
    val session = adapter.session ?: run {
      logger.error(bind_null_session() + adapter)
      return null
    }
    val model = toBeModel(
      component,
      TrackOptions(
        session = session,
        context = BeConversionContext.LUX,
      ),
      lifetime,
    )
    // Painting is suppressed only after the model exists and is restored when the lifetime ends.
    suppressPainting(component, lifetime)
    // For an editor the host is its scroll pane rather than the editor component itself.
    return LuxBackendLocalBinder.BindingInfo(
      LxLocalBeControl(model),
      getHostComponent(component),
    )
  }

  private fun shouldAcceptEditor(editor: EditorComponentImpl, adapter: LuxComponentAdapter): Boolean {
    if (RemoteTransferUIManager.isBeControlizationForbiddenInLux(editor.editor)) {
      return false
    }
    if (editor.editor.editorKind == EditorKind.DIFF) {
      return false
    }

    // A window that is not a RootPaneContainer, or whose root pane lacks the property, counts as
    // not a settings window.
    val isSettingsWindow = (adapter.window as? RootPaneContainer)
                             ?.rootPane
                             ?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true

    if (isSettingsWindow) {
      // Don't bind editors in settings windows.
      return false
    }

    if (isWindowOrItsAncestorModal(adapter.window)) {
      return false
    }

    // Editors placed inside a scroll pane are not bound.
    if (isInsideScrollPane(editor.editor.component)) return false
    return true
  }

  private fun shouldAcceptComponent(component: JComponent): Boolean {
    return !RemoteTransferUIManager.isBeControlizationForbiddenInLux(component)
  }

  /**
   * The check walks the parent chain and is true as soon as any JScrollPane appears on the path to
   * the root.
   */
  private fun isInsideScrollPane(component: Component): Boolean =
    TreeTraverse.pathToRoot(component) { it.parent }.any { it is JScrollPane }

  /**
   * Recurses through owners, so a non-modal window owned by a modal dialog returns true. A window
   * with a null owner ends the recursion with false.
   */
  private fun isWindowOrItsAncestorModal(window: Window): Boolean {
    if (window is Dialog && window.isModal) {
      return true
    }
    // Walk up the owner chain
    return window.owner?.let { isWindowOrItsAncestorModal(it) } ?: false
  }

  /**
   * The LanguageConsoleImpl branch sits before the ConsoleViewImpl one so that both its output
   * editor and its input editor are suppressed.
   */
  private fun suppressPainting(component: JComponent, lifetime: Lifetime) {
    when (component) {
      is EditorComponentImpl -> suppressEditorPainting(component.editor, lifetime)
      is LanguageConsoleImpl -> {
        suppressEditorPainting(component.editor as EditorImpl, lifetime)
        suppressEditorPainting(component.consoleEditor as EditorImpl, lifetime)
      }
      is ConsoleViewImpl -> suppressEditorPainting(component.editor as EditorImpl, lifetime)
      is JBCefBrowser.MyPanel -> {} // no painting suppression for this one
      else -> logger.warn(suppressPainting_warn() + component)
    }
  }

  private fun suppressEditorPainting(editor: EditorImpl, lifetime: Lifetime) {
    // The suppress step runs only if the lifetime is still alive, and the restore step runs when
    // that lifetime terminates, so the pair stays balanced.
    lifetime.bracketIfAlive(
      { editor.suppressPainting(true) },
      { editor.suppressPainting(false) },
    )
  }

  /**
   * Its result is the component handed back in BindingInfo by bind.
   */
  private fun getHostComponent(component: JComponent): JComponent =
    when {
      component is EditorComponentImpl -> component.editor.scrollPane
      else -> component
    }


  companion object {
    private val logger: Logger = Logger.getInstance(LuxBackendLocalBeControlBinder::class.java)
  }
}

/**
 * Looks up the localized warning prefix that suppressPainting logs before an unhandled component.
 */
@Nls
private fun suppressPainting_warn(): String = RdLuxBundle.message("suppressPainting.warn")

/**
 * Looks up the localized error prefix that bind logs before the adapter when the session is null.
 */
@Nls
private fun bind_null_session(): String = RdLuxBundle.message("bind.null.session")
