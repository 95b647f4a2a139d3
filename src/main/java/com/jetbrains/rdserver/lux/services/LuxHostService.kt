/*
 * Keeps track of the Swing windows hosted for a remote controller and binds them to it. Each
 * window's adapter is registered under an increasing integer id and also by window, and it is
 * bound to the controller connection when one exists. luxifyComponent moves a component into a
 * dedicated host dialog or window and leaves a placeholder in its old spot until the given
 * lifetime ends. UI settings and look-and-feel changes re-run the component tree UI update on
 * every live adapter's window. attachConnection shows a postponed welcome frame and then binds
 * every adapter registered so far.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.ui.LafManagerListener
import com.intellij.ide.ui.UISettingsListener
import com.intellij.idea.AppMode
import com.intellij.openapi.MnemonicHelper
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.impl.LaterInvocator
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.view.FontLayoutService
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.openapi.wm.impl.IdeFrameImpl
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeFrame
import com.intellij.ui.components.JBLabel
import com.intellij.util.IJSwingUtilities
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.ide.model.LuxLayoutSource
import com.jetbrains.rd.ide.model.LxIdeFrameRef
import com.jetbrains.rd.ide.model.LxLuxWindowRef
import com.jetbrains.rd.ide.model.LxNonLuxWindowRef
import com.jetbrains.rd.ide.model.LxWindowRef
import com.jetbrains.rd.platform.codeWithMe.lux.LuxImageCache
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.ui.bindable.showingProperty
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.lux.adapter.LuxComponentAdapter
import com.jetbrains.rdserver.lux.adapter.LuxDialogAdapter
import com.jetbrains.rdserver.lux.adapter.LuxFrameAdapter
import com.jetbrains.rdserver.lux.adapter.LuxPanelAdapter
import com.jetbrains.rdserver.lux.awt.LuxHostPanelDialog
import com.jetbrains.rdserver.lux.awt.LuxHostPanelWindow
import com.jetbrains.rdserver.lux.awt.LuxWindowWithAdapter
import java.awt.Component
import java.awt.Dialog
import java.awt.Frame
import java.awt.Image
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Application-level service fetched through getInstance. The message bus subscriptions and
 * coroutine launches made in init all hang on serviceLifetime, exposed here as lifetime.
 */
@Service
class LuxHostService : LifetimedService() {
  private val logger = Logger.getInstance(LuxHostService::class.java)
  /**
   * Second logger whose category is a decoded prefix followed by the class name. When its trace
   * level is on, luxifyComponent and unbound bindIfPossible calls log a Throwable, which records
   * the caller's stack.
   */
  private val paranoidLogger = Logger.getInstance(decodeString(-1664720070 - 35862, 1664720070 + 48553, 54603584010672L.toInt())
                                                  + LuxHostService::class.java.name)

  /**
   * Adapters keyed by the id handed out by register. Entries are added through addUnique with the
   * registration lifetime, which ties each entry to that lifetime.
   */
  private val adapters = HashMap<Int, LuxComponentAdapter>()
  /**
   * Same adapters keyed by their window, filled alongside adapters in register. getAdapterByWindow
   * and wrapWindowToLxRef read it.
   */
  private val windowToAdapter = HashMap<Window, LuxComponentAdapter>()

  /**
   * Its removal callback, set in init, flushes the evicted images on the EDT.
   */
  val imageCache = LuxImageCache.Backend()

  /**
   * Weak set, so listing a window here does not keep it from being collected. shouldBindAdapter
   * refuses any adapter whose window is in it.
   */
  private val ignoredWindows: MutableSet<Window> = ContainerUtil.createWeakSet()

  val lifetime: Lifetime
    get() = serviceLifetime

  init {
    val key = 54603584010672L.toInt()
    if (logger.isTraceEnabled) logger.trace(decodeString(-1664720070 - 35865, 1664720070 + 36591, key))

    // Both subscriptions use the service lifetime, so they end when the service does. Each UI or
    // look-and-feel change triggers a tree-wide UI update of the hosted windows.
    ApplicationManager.getApplication().messageBus.subscribe(lifetime, UISettingsListener.TOPIC, UISettingsListener {
      updateUIForLuxComponents()
    })

    ApplicationManager.getApplication().messageBus.subscribe(lifetime, LafManagerListener.TOPIC, LafManagerListener {
      updateUIForLuxComponents()
    })

    // Flushing runs on the EDT with ModalityState.any(), so it is not held back while a modal
    // dialog is open. Only removed items that are Image get flushed; other item types are ignored.
    imageCache.onItemsRemoved { items ->
      lifetime.coroutineScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        // releases the images dropped from the cache
        items.filterIsInstance<Image>().forEach { it.flush() }
      }
    }
  }

  // Set by postponeWelcomeFrameShowing; the frame is shown once a controller connection is attached.
  private var welcomeFramePostponed: Boolean = false

  /**
   * Only records the request. Nothing in this class clears the flag, so every later
   * showWelcomeFrameIfPostponed call reaches WelcomeFrame.showIfNoProjectOpened.
   */
  fun postponeWelcomeFrameShowing() {
    val key = 37531799912129L.toInt()
    if (logger.isTraceEnabled) logger.trace(decodeString(1919258010 + 49859, 1919258010 + 54941, key))
    welcomeFramePostponed = true
  }

  fun showWelcomeFrameIfPostponed() {
    val key = 139563827390424L.toInt()
    if (!welcomeFramePostponed) return

    if (logger.isTraceEnabled) logger.trace(decodeString(1134935130 - 29459, -1134935130 + 47882, key))
    WelcomeFrame.showIfNoProjectOpened()
  }

  private var componentCounter: Int = 0

  /**
   * Accepts only controller connections; any other connection is logged as an error and ignored.
   * The welcome frame is shown before any binding. bindIfPossible does not use the argument: it
   * fetches the connection through LuxHostConnection.getControllerInstance.
   */
  internal fun attachConnection(connection: LuxHostConnection) {
    val key = 108171926674962L.toInt()
    if (!connection.isControllerConnection) {
      logger.error(decodeString(1119599940 + 29511, 1119599940 + 28639, key))
      return
    }

    showWelcomeFrameIfPostponed()

    if (logger.isTraceEnabled) logger.trace(decodeString(1119599940 + 29510, -1119599940 - 17176, key) + connection)
    adapters.values.forEach { bindIfPossible(it) }
  }

  /**
   * Returns early when there is no controller connection. Otherwise it re-applies the current UI
   * to each adapter's window whose lifetime is still alive. The work runs under the controller
   * session's client id.
   */
  private fun updateUIForLuxComponents() {
    val key = 16361434995702L.toInt()
    val connection = LuxHostConnection.getControllerInstance()
    if (connection == null) {
      if (logger.isTraceEnabled) logger.trace(decodeString(-1904578170 + 33766, -1904578170 + 13400, key))
      return
    }

    if (logger.isTraceEnabled) logger.trace(decodeString(-1904578170 + 33773, -1904578170 + 25015, key))
    ClientId.withExplicitClientId(connection.session.clientId) {
      // Iterates over a copy of the values, so adapters registered or removed during the UI update
      // do not disturb the loop.
      adapters.values.toList().forEach { adapter ->
        if (adapter.lifetime.isAlive) {
          IJSwingUtilities.updateComponentTreeUI(adapter.window)
        }
      }
    }
  }

  /**
   * An IdeFrameImpl window is never bound, and neither is a window passed to doNotLuxifyWindow.
   * Every other window may be bound.
   */
  private fun shouldBindAdapter(adapter: LuxComponentAdapter): Boolean {
    val win = adapter.window
    if (win is IdeFrameImpl) return false

    return win !in ignoredWindows
  }

  /**
   * Only affects later bindIfPossible calls, because the check happens at bind time. An adapter
   * that is already bound is left as it is.
   */
  fun doNotLuxifyWindow(window: Window) {
    val key = 119771003797394L.toInt()
    if (logger.isTraceEnabled) logger.trace(decodeString(-1545839580 + 46321, -1545839580 + 58651, key) + window)
    ignoredWindows += window
  }

  /**
   * Makes [component] work in the distributed mode: hosts it in a [LuxHostPanelDialog]
   * or a [LuxHostPanelWindow] and binds the window's adapter to the controller connection when possible.
   *
   * If the [component] has a parent, it is replaced in the component tree with a placeholder,
   * and that substitution is reversed when [lifetime] terminates.
   */
  fun luxifyComponent(
    lifetime: Lifetime,
    component: Component,
    fosterParent: Component? = null,
    explicitOwner: Window? = null,
    trackVisibility: Boolean = false,
    useDialogHost: Boolean = true,
    layoutSource: LuxLayoutSource = LuxLayoutSource.Frontend
  ): LuxPanelAdapter {
    val key = 119729104293268L.toInt()
    // A dead lifetime is only reported. The method still builds the host window, and the
    // bracketIfAlive and onTerminationIfAlive registrations below then skip their actions.
    if (lifetime.isNotAlive) logger.error(decodeString(1699060410 - 63395, -1699060410 + 54464, key))
    if (logger.isTraceEnabled) logger.trace(decodeString(1699060410 - 63396, 1699060410 - 58516, key) + component)
    if (paranoidLogger.isTraceEnabled) {
      paranoidLogger.trace(Throwable())
    }

    // The parent is captured first because substituteComponent takes the component out of it.
    val realParent = component.parent

    // Only a component that already sits in a tree gets a placeholder. A parentless component is
    // hosted directly.
    val placeholder = if (realParent != null) {
      substituteComponent(lifetime, component)
    }
    else null

    MnemonicHelper.init(component)

    // The window is found from the parent rather than from the component, because the component
    // has just been detached.
    val realWindow = if (realParent != null) SwingUtilities.windowForComponent(realParent) else null

    // The component must not come from a window that is itself a Lux host, so hosts are never
    // nested.
    logger.assertTrue(realWindow !is LuxWindowWithAdapter, decodeString(1699060410 - 63393, -1699060410 + 51495, key))

    // Owner precedence is the explicit owner, then the window of the old parent, then the
    // innermost modal Dialog known to LaterInvocator. For example, a parentless component with no
    // explicit owner opened while two modal dialogs are up gets the last dialog in that list.
    val explicitWindowOwner = explicitOwner ?: realWindow
                              ?: LaterInvocator.getCurrentModalEntities().filterIsInstance<Dialog>().lastOrNull()

    // A dialog host needs a Frame or Dialog owner. Any other Window falls through to the visible
    // frame, which may be null.
    val hostWindow = if (useDialogHost) {
      val owner = explicitWindowOwner as? Frame
                  ?: explicitWindowOwner as? Dialog
                  ?: fallbackParentWindow()
      LuxHostPanelDialog(lifetime, owner, component, realParent, layoutSource)
    }
    else {
      // The plain window host takes any Window as owner, again falling back to the visible frame.
      val owner = explicitWindowOwner ?: fallbackParentWindow()
      LuxHostPanelWindow(lifetime, owner, component, realParent, layoutSource)
    }

    if (logger.isTraceEnabled) {
      logger.trace(decodeString(1699060410 - 63391, -1699060410 + 44740, key) + hostWindow
                   + decodeString(1699060410 - 63392, 1699060410 - 46694, key) + explicitOwner
                   + decodeString(1699060410 - 63389, 1699060410 - 58138, key) + hostWindow.parent)
    }

    val adapter = hostWindow.adapter

    // Binds right away when a controller connection exists; otherwise the adapter stays unbound
    // for now.
    bindIfPossible(adapter)

    // Uses the explicit foster parent or else the original parent.
    UIUtil.setFosterParent(hostWindow, fosterParent ?: realParent)

    // Teardown order: clear the foster parent, dispose the host, then detach a parentless
    // component from the disposed host so it can be placed elsewhere. A component that had a
    // parent is put back by the closing action of substituteComponent.
    lifetime.onTerminationIfAlive {
      val terminationKey = 134830233903953L.toInt()
      if (logger.isTraceEnabled) {
        logger.trace(decodeString(1674419250 + 12731, -1674419250 + 4546, terminationKey) + hostWindow
                     + decodeString(1674419250 + 12732, -1674419250 - 20985, terminationKey) + component)
      }

      UIUtil.setFosterParent(hostWindow, null)
      hostWindow.dispose()

      if (realParent == null) {
        // a component without a real parent may still sit inside the disposed host window
        if (SwingUtilities.isDescendingFrom(component, hostWindow)) {
          component.parent.remove(component)
        }
      }
    }

    // Visibility tracking needs a placeholder, so it is ignored for parentless components. The
    // host's content pane is shown only while the placeholder is showing in the original tree.
    if (trackVisibility && placeholder != null) {
      placeholder.showingProperty().advise(lifetime) {
        val visibilityKey = 49791116851812L.toInt()
        if (logger.isTraceEnabled) {
          val negation = if (!it) decodeString(438953430 + 44804, -438953430 - 48110, visibilityKey) else ""
          logger.trace(decodeString(438953430 + 44807, -438953430 - 51331, visibilityKey) + component
                       + decodeString(438953430 + 44806, 438953430 + 42636, visibilityKey) + negation
                       + decodeString(438953430 + 44809, 438953430 + 48284, visibilityKey))
        }
        hostWindow.contentPane.isVisible = it
      }
    }

    return adapter
  }

  /**
   * Returns null when no frame is visible. The host windows then get a null owner.
   */
  private fun fallbackParentWindow(): JFrame? = WindowManagerEx.getInstanceEx().findVisibleFrame()

  /**
   * Swaps the component for a placeholder in its parent for the span of lifetime. bracketIfAlive
   * runs the opening block now if the lifetime is alive and the closing block when it terminates.
   */
  private fun substituteComponent(lifetime: Lifetime, component: Component): Component {
    val placeholder = generatePlaceholder(component)

    val realParent = component.parent

    // Both the component and the placeholder are marked with client properties before the swap.
    // Both add calls here and in the closing block append at the end of the parent's children.
    lifetime.bracketIfAlive({
                              val openingKey = 165092140211L.toInt()
                              if (logger.isTraceEnabled) {
                                logger.trace(decodeString(-1883344830 - 58937, -1883344830 - 41057, openingKey) + component)
                              }
                              (component as? JComponent)?.putClientProperty(
                                decodeString(-1883344830 - 58924, 1883344830 + 34310, openingKey), true)
                              placeholder.putClientProperty(decodeString(-1883344830 - 58923, -1883344830 - 40443, openingKey), true)
                              realParent.remove(component)
                              realParent.add(placeholder)
                            }, {
                              // Restoration runs under the local client id. The component is first
                              // taken out of wherever it now sits, normally the host window. It
                              // goes back into the parent only if the placeholder is still a child
                              // there; otherwise it stays detached.
                              ClientId.withExplicitClientId(ClientId.localId) {
                                val closingKey = 88753700321834L.toInt()
                                if (logger.isTraceEnabled) {
                                  logger.trace(decodeString(1798804680 + 32709, 1798804680 + 28437, closingKey) + component)
                                }

                                component.parent?.remove(component)
                                if (placeholder.parent == realParent) {
                                  realParent.remove(placeholder)
                                  realParent.add(component)
                                }

                                (component as? JComponent)?.putClientProperty(
                                  decodeString(1798804680 + 32710, 1798804680 + 47126, closingKey), null)
                                placeholder.putClientProperty(decodeString(1798804680 + 32710, 1798804680 + 47126, closingKey), null)
                              }
                            })
    return placeholder
  }

  /**
   * Builds a panel holding a centered label with a bundle message. It copies the component's
   * bounds and background, so the placeholder takes the same space and color in the layout.
   */
  private fun generatePlaceholder(component: Component): JComponent {
    val key = 100738145117846L.toInt()
    val panel = JBUI.Panels.simplePanel(JBLabel(SplitBackendBundle.message(decodeString(312864090 - 42300, 312864090 - 34468, key))).apply {
      horizontalAlignment = SwingConstants.CENTER
    })
    panel.bounds = component.bounds
    panel.background = component.background
    return panel
  }

  /**
   * Ids come from componentCounter, starting at 0 and incremented on each call, and are not
   * reused: the first adapter gets 0 and the second gets 1. Both maps get their entries under the
   * same lifetime.
   */
  fun register(lifetime: Lifetime, adapter: LuxComponentAdapter): Int {
    val id = componentCounter++
    adapters.addUnique(lifetime, id, adapter)
    windowToAdapter.addUnique(lifetime, adapter.window, adapter)
    return id
  }

  /**
   * Does nothing for windows refused by shouldBindAdapter. Without a controller connection it only
   * traces and returns, leaving the adapter unbound.
   */
  fun bindIfPossible(adapter: LuxComponentAdapter) {
    val key = 89419980183707L.toInt()
    if (shouldBindAdapter(adapter)) {
      val connection = LuxHostConnection.getControllerInstance()
      if (connection == null) {
        if (logger.isTraceEnabled) {
          logger.trace(decodeString(1238873640 + 32772, 1238873640 + 29877, key) + adapter
                       + decodeString(1238873640 + 32773, -1238873640 - 30011, key))
        }
        if (paranoidLogger.isTraceEnabled) {
          paranoidLogger.trace(Throwable())
        }
        return
      }

      adapter.bindTo(connection)
    }
  }

  companion object {
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Unpacks the string table used by decodeString; it is stored in two parts.
    init {
      // Parses the packed table piece by piece. The first piece has a fixed length, and each later
      // piece's length is the character right after the previous piece. Each character is XORed
      // with mask xor a shift that cycles over seven values by position. After the first part runs
      // out, a second part with its own mask and initial length is read.
      val pieces = arrayOfNulls<String>(51)
      var count = 0
      var data = ""
      var dataLength = "".length
      var pieceLength = '\u0010'.code
      var mask = 72
      var lastPart = false
      var pos = -1
      while (true) {
        if (data.isEmpty()) break
        pos++
        val chars = data.substring(pos, pos + pieceLength).toCharArray()
        var j = 0
        do {
          val shift = when (j % 7) {
            0 -> 91
            1 -> 7
            2 -> 101
            3 -> 111
            4 -> 64
            5 -> 29
            else -> 85
          }
          chars[j] = (chars[j].code xor (mask xor shift)).toChar()
          j++
        } while (j < chars.size)
        pieces[count++] = String(chars).intern()
        pos += pieceLength
        if (pos < dataLength) {
          pieceLength = data[pos].code
          continue
        }
        if (lastPart) break
        data = ""
        dataLength = "".length
        pieceLength = '\u001e'.code
        mask = 121
        pos = -1
        lastPart = true
      }
      encodedStrings = pieces
      // Cache of decoded entries, the same size as the table. decodeString fills it lazily.
      decodedStrings = arrayOfNulls(51)
    }

    private val instanceErrorStrings: Array<String?>
    private val decodedInstanceErrorStrings: Array<String?>

    // Unpacks the string table used by decodeInstanceErrorString.
    init {
      // Same piece-by-piece parsing as the table above, with a single part and its own mask and
      // shift cycle.
      val pieces = arrayOfNulls<String>(3)
      var count = 0
      val data = ""
      val dataLength = "".length
      var pieceLength = '\u0014'.code
      val mask = 43
      var pos = -1
      while (true) {
        if (data.isEmpty()) break
        pos++
        val chars = data.substring(pos, pos + pieceLength).toCharArray()
        var j = 0
        do {
          val shift = when (j % 7) {
            0 -> 95
            1 -> 99
            2 -> 64
            3 -> 68
            4 -> 105
            5 -> 40
            else -> 90
          }
          chars[j] = (chars[j].code xor (mask xor shift)).toChar()
          j++
        } while (j < chars.size)
        pieces[count++] = String(chars).intern()
        pos += pieceLength
        if (pos < dataLength) {
          pieceLength = data[pos].code
          continue
        }
        break
      }
      instanceErrorStrings = pieces
      decodedInstanceErrorStrings = arrayOfNulls(3)
    }

    /**
     * When the host runs in remote dev mode, this wraps the current FontLayoutService instance
     * once, as the companion is initialized.
     */
    init {
      if (AppMode.isRemoteDevHost()) {
        FontLayoutService.setInstance(LuxFontLayoutService(FontLayoutService.getInstance()))
      }
    }

    /**
     * Throws instead of returning null when the service is missing. The message includes the class
     * name, its class loader and the current client id.
     */
    @JvmStatic
    fun getInstance(): LuxHostService {
      val key = 55673789472783L.toInt()
      val serviceClass = LuxHostService::class.java
      return ApplicationManager.getApplication().getService(serviceClass)
             ?: throw RuntimeException(decodeInstanceErrorString(1871548530 + 29359, -1871548530 - 47713, key) + serviceClass.name
                                       + decodeInstanceErrorString(1871548530 + 29358, -1871548530 - 45927, key) + serviceClass.classLoader
                                       + decodeInstanceErrorString(1871548530 + 29361, 1871548530 + 51525, key) + ClientId.currentOrNull + ")")
    }

    // Decodes an entry of the string table on first use and caches it.
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index xor key xor a constant. Each call site passes a
      // matching index and key pair.
      val slot = (index xor key xor 0xffffae95.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The starting offset is looked up from the low byte of the entry's first character.
        val offset = when (chars[0].code and 0xff) {
          0 -> 107; 1 -> 220; 2 -> 119; 3 -> 211; 4 -> 62; 5 -> 204; 6 -> 163; 7 -> 97
          8 -> 212; 9 -> 8; 10 -> 27; 11 -> 221; 12 -> 148; 13 -> 33; 14 -> 238; 15 -> 246
          16 -> 93; 17 -> 40; 18 -> 244; 19 -> 209; 20 -> 134; 21 -> 203; 22 -> 228; 23 -> 225
          24 -> 63; 25 -> 230; 26 -> 235; 27 -> 239; 28 -> 214; 29 -> 90; 30 -> 157; 31 -> 138
          32 -> 78; 33 -> 83; 34 -> 85; 35 -> 156; 36 -> 47; 37 -> 180; 38 -> 32; 39 -> 15
          40 -> 20; 41 -> 202; 42 -> 255; 43 -> 241; 44 -> 226; 45 -> 57; 46 -> 165; 47 -> 196
          48 -> 77; 49 -> 140; 50 -> 253; 51 -> 68; 52 -> 86; 53 -> 51; 54 -> 109; 55 -> 135
          56 -> 141; 57 -> 167; 58 -> 65; 59 -> 116; 60 -> 21; 61 -> 132; 62 -> 182; 63 -> 194
          64 -> 117; 65 -> 115; 66 -> 206; 67 -> 99; 68 -> 186; 69 -> 45; 70 -> 236; 71 -> 54
          72 -> 118; 73 -> 49; 74 -> 12; 75 -> 61; 76 -> 198; 77 -> 22; 78 -> 124; 79 -> 46
          80 -> 89; 81 -> 231; 82 -> 199; 83 -> 29; 84 -> 142; 85 -> 18; 86 -> 100; 87 -> 1
          88 -> 172; 89 -> 95; 90 -> 112; 91 -> 92; 92 -> 17; 93 -> 74; 94 -> 248; 95 -> 169
          96 -> 50; 97 -> 76; 98 -> 82; 99 -> 154; 100 -> 133; 101 -> 170; 102 -> 108; 103 -> 6
          104 -> 123; 105 -> 191; 106 -> 31; 107 -> 136; 108 -> 52; 109 -> 192; 110 -> 104; 111 -> 188
          112 -> 128; 113 -> 67; 114 -> 79; 115 -> 216; 116 -> 11; 117 -> 179; 118 -> 120; 119 -> 219
          120 -> 36; 121 -> 252; 122 -> 208; 123 -> 143; 124 -> 227; 125 -> 101; 126 -> 39; 127 -> 146
          128 -> 23; 129 -> 153; 130 -> 145; 131 -> 210; 132 -> 111; 133 -> 41; 134 -> 14; 135 -> 106
          136 -> 58; 137 -> 96; 138 -> 53; 139 -> 9; 140 -> 5; 141 -> 103; 142 -> 42; 143 -> 87
          144 -> 215; 145 -> 72; 146 -> 201; 147 -> 55; 148 -> 131; 149 -> 185; 150 -> 56; 151 -> 250
          152 -> 173; 153 -> 60; 154 -> 3; 155 -> 70; 156 -> 178; 157 -> 28; 158 -> 205; 159 -> 84
          160 -> 184; 161 -> 0; 162 -> 222; 163 -> 193; 164 -> 229; 165 -> 19; 166 -> 66; 167 -> 233
          168 -> 251; 169 -> 234; 170 -> 171; 171 -> 147; 172 -> 127; 173 -> 218; 174 -> 150; 175 -> 44
          176 -> 24; 177 -> 59; 178 -> 159; 179 -> 237; 180 -> 2; 181 -> 176; 182 -> 4; 183 -> 7
          184 -> 139; 185 -> 13; 186 -> 34; 187 -> 137; 188 -> 71; 189 -> 10; 190 -> 161; 191 -> 187
          192 -> 91; 193 -> 247; 194 -> 166; 195 -> 35; 196 -> 110; 197 -> 126; 198 -> 105; 199 -> 130
          200 -> 114; 201 -> 158; 202 -> 243; 203 -> 43; 204 -> 26; 205 -> 254; 206 -> 144; 207 -> 48
          208 -> 38; 209 -> 152; 210 -> 102; 211 -> 122; 212 -> 80; 213 -> 155; 214 -> 177; 215 -> 37
          216 -> 151; 217 -> 175; 218 -> 195; 219 -> 121; 220 -> 189; 221 -> 30; 222 -> 245; 223 -> 88
          224 -> 25; 225 -> 160; 226 -> 183; 227 -> 249; 228 -> 73; 229 -> 125; 230 -> 223; 231 -> 149
          232 -> 113; 233 -> 16; 234 -> 242; 235 -> 129; 236 -> 98; 237 -> 94; 238 -> 168; 239 -> 64
          240 -> 190; 241 -> 232; 242 -> 181; 243 -> 224; 244 -> 197; 245 -> 200; 246 -> 174; 247 -> 81
          248 -> 75; 249 -> 217; 250 -> 164; 251 -> 69; 252 -> 162; 253 -> 240; 254 -> 213
          else -> 207
        }
        // The low byte of seed xor key seeds the even positions and the next byte the odd ones,
        // each minus offset modulo 256. For example, a low byte of 16 with offset 32 gives 16 - 32
        // = -16, then 240.
        val mixed = seed xor key
        var even = (mixed and 0xff) - offset
        if (even < 0) even += 256
        var odd = ((mixed and 0xffff) ushr 8) - offset
        if (odd < 0) odd += 256
        // Each character is XORed with the running key for its parity. That key is then rotated
        // right by 3 within 8 bits and XORed with the decoded character; for instance, 1 rotates
        // to 32 before mixing.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor even).toChar()
            even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Decoding happens once per slot; later calls return the interned cached string.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    // Decodes an entry of the getInstance error message table on first use and caches it.
    private fun decodeInstanceErrorString(index: Int, seed: Int, key: Int): String {
      // Same scheme as decodeString, with its own table, slot constant and offset lookup.
      val slot = (index xor key xor 0xffffe32e.toInt()) and 0xffff
      if (decodedInstanceErrorStrings[slot] == null) {
        val chars = instanceErrorStrings[slot]!!.toCharArray()
        val offset = when (chars[0].code and 0xff) {
          0 -> 72; 1 -> 95; 2 -> 108; 3 -> 192; 4 -> 173; 5 -> 187; 6 -> 107; 7 -> 163
          8 -> 147; 9 -> 12; 10 -> 176; 11 -> 132; 12 -> 161; 13 -> 114; 14 -> 135; 15 -> 131
          16 -> 23; 17 -> 62; 18 -> 53; 19 -> 61; 20 -> 196; 21 -> 58; 22 -> 113; 23 -> 236
          24 -> 185; 25 -> 175; 26 -> 105; 27 -> 151; 28 -> 247; 29 -> 223; 30 -> 109; 31 -> 73
          32 -> 83; 33 -> 28; 34 -> 37; 35 -> 216; 36 -> 116; 37 -> 60; 38 -> 98; 39 -> 65
          40 -> 93; 41 -> 120; 42 -> 169; 43 -> 43; 44 -> 183; 45 -> 118; 46 -> 249; 47 -> 26
          48 -> 213; 49 -> 155; 50 -> 74; 51 -> 138; 52 -> 4; 53 -> 168; 54 -> 30; 55 -> 129
          56 -> 29; 57 -> 15; 58 -> 227; 59 -> 123; 60 -> 99; 61 -> 56; 62 -> 24; 63 -> 244
          64 -> 112; 65 -> 253; 66 -> 33; 67 -> 170; 68 -> 100; 69 -> 52; 70 -> 76; 71 -> 146
          72 -> 243; 73 -> 101; 74 -> 166; 75 -> 205; 76 -> 38; 77 -> 250; 78 -> 149; 79 -> 84
          80 -> 190; 81 -> 222; 82 -> 97; 83 -> 238; 84 -> 103; 85 -> 235; 86 -> 49; 87 -> 145
          88 -> 19; 89 -> 86; 90 -> 44; 91 -> 46; 92 -> 177; 93 -> 47; 94 -> 174; 95 -> 202
          96 -> 164; 97 -> 13; 98 -> 241; 99 -> 27; 100 -> 193; 101 -> 126; 102 -> 127; 103 -> 55
          104 -> 115; 105 -> 35; 106 -> 85; 107 -> 36; 108 -> 6; 109 -> 232; 110 -> 182; 111 -> 157
          112 -> 179; 113 -> 110; 114 -> 154; 115 -> 156; 116 -> 119; 117 -> 78; 118 -> 210; 119 -> 122
          120 -> 45; 121 -> 178; 122 -> 143; 123 -> 3; 124 -> 234; 125 -> 63; 126 -> 199; 127 -> 134
          128 -> 254; 129 -> 158; 130 -> 10; 131 -> 248; 132 -> 20; 133 -> 237; 134 -> 208; 135 -> 195
          136 -> 124; 137 -> 136; 138 -> 70; 139 -> 59; 140 -> 66; 141 -> 94; 142 -> 82; 143 -> 90
          144 -> 40; 145 -> 144; 146 -> 228; 147 -> 121; 148 -> 162; 149 -> 230; 150 -> 231; 151 -> 2
          152 -> 242; 153 -> 229; 154 -> 137; 155 -> 214; 156 -> 221; 157 -> 152; 158 -> 245; 159 -> 81
          160 -> 207; 161 -> 17; 162 -> 203; 163 -> 41; 164 -> 218; 165 -> 246; 166 -> 189; 167 -> 79
          168 -> 88; 169 -> 117; 170 -> 201; 171 -> 142; 172 -> 255; 173 -> 67; 174 -> 181; 175 -> 167
          176 -> 160; 177 -> 128; 178 -> 125; 179 -> 1; 180 -> 57; 181 -> 171; 182 -> 226; 183 -> 150
          184 -> 92; 185 -> 200; 186 -> 39; 187 -> 219; 188 -> 209; 189 -> 217; 190 -> 22; 191 -> 75
          192 -> 77; 193 -> 104; 194 -> 106; 195 -> 251; 196 -> 96; 197 -> 111; 198 -> 130; 199 -> 102
          200 -> 50; 201 -> 5; 202 -> 16; 203 -> 14; 204 -> 220; 205 -> 89; 206 -> 25; 207 -> 188
          208 -> 139; 209 -> 51; 210 -> 11; 211 -> 224; 212 -> 204; 213 -> 215; 214 -> 191; 215 -> 0
          216 -> 7; 217 -> 172; 218 -> 240; 219 -> 69; 220 -> 198; 221 -> 71; 222 -> 54; 223 -> 186
          224 -> 153; 225 -> 18; 226 -> 141; 227 -> 48; 228 -> 159; 229 -> 212; 230 -> 211; 231 -> 42
          232 -> 64; 233 -> 233; 234 -> 34; 235 -> 9; 236 -> 68; 237 -> 32; 238 -> 194; 239 -> 180
          240 -> 133; 241 -> 225; 242 -> 206; 243 -> 140; 244 -> 148; 245 -> 184; 246 -> 21; 247 -> 165
          248 -> 80; 249 -> 91; 250 -> 31; 251 -> 239; 252 -> 8; 253 -> 87; 254 -> 197
          else -> 252
        }
        val mixed = seed xor key
        var even = (mixed and 0xff) - offset
        if (even < 0) even += 256
        var odd = ((mixed and 0xffff) ushr 8) - offset
        if (odd < 0) odd += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor even).toChar()
            even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
          }
        }
        decodedInstanceErrorStrings[slot] = String(chars).intern()
      }
      return decodedInstanceErrorStrings[slot]!!
    }
  }

  /**
   * Returns null for an id never handed out or whose registration lifetime has ended.
   */
  fun getAdapter(id: Int) = adapters[id]

  /**
   * Returns null for a null window and for windows without a registered adapter.
   */
  fun getAdapterByWindow(window: Window?): LuxComponentAdapter? =
    windowToAdapter[window]

  /**
   * A null window gives null. Any IdeFrame gives a frame reference whether or not it has an
   * adapter. A window without an adapter gives a non-Lux reference, and any other window gives a
   * Lux reference carrying the adapter's luxId.
   */
  fun wrapWindowToLxRef(window: Window?): LxWindowRef? {
    val adapter = windowToAdapter[window]
    return when {
      window == null -> null
      window is IdeFrame -> LxIdeFrameRef()
      window is Frame && adapter == null -> LxNonLuxWindowRef()
      adapter == null -> LxNonLuxWindowRef()
      else -> LxLuxWindowRef(adapter.luxId)
    }
  }

  /**
   * Picks a frame adapter whose window is an IdeFrameImpl. With several such adapters, the one
   * returned depends on HashMap iteration order.
   */
  fun getMainWindow(): LuxFrameAdapter? =
    adapters.values.asSequence().filterIsInstance<LuxFrameAdapter>().firstOrNull { it.window is IdeFrameImpl }

  /**
   * Returns a modal dialog adapter, or null if none is modal. With several modal dialogs open, the
   * one returned follows HashMap iteration order, not stacking order.
   */
  fun getCurrentModalWindow(): LuxDialogAdapter? =
    adapters.values.asSequence().filterIsInstance<LuxDialogAdapter>().firstOrNull { it.isModal }
}
