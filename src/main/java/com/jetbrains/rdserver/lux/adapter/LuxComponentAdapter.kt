/*
 * Mirrors an AWT window onto a remote panel model: model changes to position, size, visibility and
 * graphics configuration are applied to the window, and client input events are dispatched into
 * it. Window state flows back the other way through sendPositionToClientIfNeeded,
 * sendSizeToClientIfNeeded and setVisible. Both directions share reenterLock, so a write in one
 * direction is not echoed back by the other. Painting needs a graphics adapter, which bindTo
 * attaches for a binding lifetime that ends with either the adapter or the connection, and
 * repaints are skipped between notifyLayoutStarts and notifyLayoutFinish. Log texts come from a
 * companion string table that is filled when the class loads and decoded lazily, one entry at a
 * time.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.rdserver.lux.adapter

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.platform.impl.toolkit.IdeGraphicsEnvironment
import com.intellij.platform.impl.toolkit.IdeKeyboardFocusManagerPeer
import com.intellij.platform.impl.toolkit.IdeMouseInfoPeer
import com.intellij.util.ui.ImageUtil
import com.jetbrains.rd.ide.model.LxEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxLocalComponent
import com.jetbrains.rd.ide.model.LxLocalComponentId
import com.jetbrains.rd.ide.model.LxMouseEvent
import com.jetbrains.rd.ide.model.LxMouseEventType
import com.jetbrains.rd.ide.model.LxPanel
import com.jetbrains.rd.platform.codeWithMe.lux.fromLxInt
import com.jetbrains.rd.platform.codeWithMe.lux.toLx
import com.jetbrains.rd.ui.bindable.views.listControl.utils.pathToRoot
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdserver.lux.awt.graphics.LuxGraphicsConfiguration
import com.jetbrains.rdserver.lux.local.LuxBackendLocalBindingManager
import com.jetbrains.rdserver.lux.services.LuxHostConnection
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.lux.util.fromModel
import com.jetbrains.rdserver.unattendedHost.UnattendedHostEventHelper
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GraphicsConfiguration
import java.awt.Image
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.Window
import java.awt.event.ComponentEvent
import java.awt.event.FocusEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.awt.image.ColorModel
import java.util.function.Consumer
import javax.swing.RootPaneContainer
import sun.awt.AWTAccessor

/**
 * Subclasses can override runWithKeyEventCatching, receiveSize, adjustWindowSizeIfNeeded and
 * sendSizeToClientIfNeeded; the rest of the behaviour is fixed here.
 */
abstract class LuxComponentAdapter protected constructor(
  outerLifetime: Lifetime,
  protected val model: LxPanel,
  val window: Window,
) {

  /**
   * State here is shared by every adapter instance: the local component id counter and the two
   * string tables.
   */
  companion object {
    /**
     * Each addLocalComponent call takes the current value and then increments it, so ids are
     * distinct across all adapters in the process rather than per panel.
     */
    private var localComponentCounter = 0

    /**
     * Per-character mask used by unpackStrings, indexed by the character's position within its
     * chunk modulo 7.
     */
    private val CHUNK_MASK = intArrayOf(110, 6, 119, 87, 39, 107, 121)

    /**
     * 256-entry lookup indexed by the low byte of an entry's first character; decodeString
     * subtracts the value it finds from both of its key bytes.
     */
    private val SUBSTITUTION = intArrayOf(
      20, 112, 200, 2, 139, 91, 121, 233, 142, 175,
      224, 16, 8, 252, 136, 156, 68, 249, 196, 128,
      6, 186, 40, 235, 102, 232, 72, 47, 81, 42,
      71, 125, 204, 48, 195, 191, 207, 236, 35, 180,
      73, 118, 38, 225, 83, 251, 183, 188, 85, 152,
      163, 18, 65, 75, 93, 90, 11, 26, 21, 148,
      107, 76, 49, 159, 169, 7, 131, 153, 243, 162,
      95, 103, 127, 194, 58, 89, 160, 181, 97, 223,
      144, 80, 10, 115, 116, 205, 99, 189, 182, 33,
      151, 246, 143, 98, 193, 44, 59, 140, 192, 209,
      199, 137, 244, 46, 154, 218, 187, 70, 111, 145,
      141, 147, 166, 87, 120, 219, 234, 198, 57, 242,
      133, 24, 88, 237, 9, 213, 185, 238, 221, 210,
      84, 0, 86, 29, 1, 53, 22, 113, 247, 158,
      28, 206, 108, 55, 41, 229, 27, 226, 54, 222,
      135, 69, 61, 17, 63, 197, 155, 101, 82, 123,
      94, 161, 202, 239, 253, 52, 168, 129, 138, 132,
      254, 214, 126, 92, 245, 110, 211, 227, 167, 32,
      19, 30, 96, 230, 149, 241, 164, 114, 64, 79,
      62, 170, 250, 171, 50, 190, 23, 146, 25, 157,
      34, 39, 134, 220, 37, 4, 179, 60, 248, 184,
      36, 124, 66, 173, 122, 217, 165, 203, 105, 12,
      74, 117, 178, 14, 104, 15, 208, 31, 201, 78,
      109, 172, 77, 150, 174, 177, 212, 67, 56, 13,
      255, 240, 119, 51, 228, 106, 231, 3, 43, 5,
      216, 100, 130, 176, 45, 215,
    )

    /**
     * Both tables have 51 slots, so any slot index computed outside 0..50 throws; decodedStrings
     * caches the decoded form of each encodedStrings slot.
     */
    private val encodedStrings = arrayOfNulls<String>(51)
    private val decodedStrings = arrayOfNulls<String>(51)

    /**
     * The two sources are unpacked back to back: the second starts writing at the count returned
     * by the first, so their entries share one table without overlap.
     */
    init {
      val count = unpackStrings("", 13, 106, encodedStrings, 0)
      unpackStrings("", 15, 59, encodedStrings, count)
    }

    /**
     * Splits a packed string into length-prefixed chunks and unmasks each of them into [target]
     */
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      // An empty source writes nothing and returns start unchanged, so the caller's running count
      // stays the same.
      if (packed.isEmpty()) return count
      // Starts at -1 because each loop pass increments first: the first chunk begins at 0 with
      // firstLength, and later passes step over the length-prefix character. With firstLength 3,
      // the chunk covers 0..2, index becomes 3, the character there gives the next length L, and
      // the next chunk covers 4..3+L.
      var index = -1
      while (true) {
        index++
        val chars = packed.substring(index, index + length).toCharArray()
        for (j in chars.indices) {
          // XOR with key combined with the position mask; the mask position restarts at 0 for
          // every chunk because j is counted per chunk.
          chars[j] = (chars[j].code xor (key xor CHUNK_MASK[j % 7])).toChar()
        }
        // Interned so equal texts share one instance; writing more than 51 entries overflows the
        // table and throws.
        target[count++] = String(chars).intern()
        index += length
        if (index >= packed.length) return count
        length = packed[index].code
      }
    }

    /**
     * Decodes an entry of the string table and caches the result
     */
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The index and key are mixed with a fixed constant, and the low 16 bits are kept as the
      // table slot; the result must land within 0..50.
      val slot = (index xor key xor 0xffffeb8a.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      // Throws if init never filled this slot.
      val chars = encodedStrings[slot]!!.toCharArray()
      // The shift is read from the first character before it is decoded, since the loop overwrites
      // position 0 too.
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor key
      // Even positions start from the low byte of seed xor key and odd positions from the second
      // byte, each reduced by shift and wrapped into 0..255. For example, a low byte of 16 with a
      // shift of 40 gives -24, which wraps to 232.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions carry separate running keys. After each character, its key is
      // rotated right by 3 within 8 bits and XORed with the character just decoded, so every
      // output depends on all earlier characters of the same parity. Rotating 1 gives 32, and
      // rotating 255 gives 255.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The cached interned result means later calls for the same slot return at once.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }

  protected val logger: Logger = Logger.getInstance(LuxComponentAdapter::class.java)
  /**
   * The category is a decoded prefix plus the class name, so its trace level can be switched on
   * apart from logger; when it is on, call sites log a Throwable to capture the calling stack.
   */
  protected val paranoidLogger: Logger = Logger.getInstance(
    decodeString(2121630090 + 28899, -2121630090 - 16877, 13183427942883L.toInt()) + LuxComponentAdapter::class.java.name)

  /** While in layout, repaint is a no-op and queued actions wait for the layout to finish */
  private var isInLayout: Boolean = false
  /**
   * Filled by runOrQueueAfterLayout while in layout; notifyLayoutFinish runs them in insertion
   * order and then empties the list.
   */
  private val afterLayoutActions = ArrayList<() -> Unit>()

  /** Guards against re-entrant updates between the window and the model */
  private var reenterLock: Boolean = false

  /**
   * Nested in the outer lifetime, so ending the outer one ends this too, and its termination
   * handler in init calls dispose.
   */
  val lifetime: LifetimeDefinition = outerLifetime.createNested()

  /**
   * Set by bindTo and reset to null by the binding's closing action; unbind terminates it.
   */
  private var bindingLifetime: LifetimeDefinition? = null

  /**
   * Similar to [lifetime] but wont terminate on bind/unbind
   */
  val disposable: Disposable = lifetime.createNestedDisposable()

  /**
   * Registered with the host service for this adapter's lifetime.
   */
  val luxId: Int = LuxHostService.getInstance().register(lifetime, this)

  /**
   * Non-null exactly while bound; isBound, session and all the painting helpers are derived from
   * it.
   */
  private var graphicsAdapter: LuxGraphicsAdapter? = null


  /**
   *  Last dispatched mouse-pressed event, passed along with dragged events
   */
  private var lastMousePressedEvent: MouseEvent? = null

  init {
    val key = 13183427942883L.toInt()
    if (logger.isTraceEnabled) logger.trace(decodeString(2121630090 + 28901, 2121630090 + 15567, key) + this)
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
    lifetime.onTermination { dispose() }

    // Each model property is advised for the adapter lifetime, so the subscriptions end when it
    // terminates; incoming values go through the receive handlers, which honour reenterLock.
    model.position.advise(lifetime) {
      val positionKey = 77878749182614L.toInt()
      if (logger.isTraceEnabled) logger.trace(decodeString(1892781870 + 16898, 1892781870 + 12605, positionKey) + it +
                                              decodeString(1892781870 + 16862, -1892781870 + 1900, positionKey) + model.location)
      receivePosition(it.fromLxInt())
    }
    model.size.advise(lifetime) {
      val sizeKey = 124321771054000L.toInt()
      if (logger.isTraceEnabled) logger.trace(decodeString(352316160 - 25324, 352316160 - 8112, sizeKey) + it +
                                              decodeString(352316160 - 25302, -352316160 + 3096, sizeKey) + model.location)
      receiveSize(it.width, it.height)
    }
    model.events.advise(lifetime) {
      val eventKey = 108337303760446L.toInt()
      if (logger.isTraceEnabled) logger.trace(decodeString(-1048691070 + 1817, -1048691070 - 10709, eventKey) + it +
                                              decodeString(-1048691070 + 1826, 1048691070 + 11032, eventKey) + model.location)
      receiveEvent(it)
    }
    model.visible.advise(lifetime) {
      val visibleKey = 78495493358968L.toInt()
      if (logger.isTraceEnabled) logger.trace(decodeString(-671078400 + 18114, -671078400 + 1606, visibleKey) + it +
                                              decodeString(-671078400 + 18146, 671078400 - 4144, visibleKey) + model.location)
      receiveVisibilityChange(it)
    }
    // While unbound, setGraphicsConfiguration ignores the value and returns false.
    model.graphicsConfiguration.advise(lifetime) {
      setGraphicsConfiguration(it.fromModel())
    }
    // Lets the client ask for a repaint; repaint itself does nothing while unbound or in layout.
    model.requestRepaint.set {
      if (logger.isTraceEnabled) logger.trace(decodeString(-218886900 + 11348, -218886900 + 1665, 110595626750683L.toInt()))
      repaint()
    }
    // Runs after the model subscriptions; the focus listener is removed when the lifetime ends.
    trackInputLocation()
  }

  /**
   * Find out actual content pane to perform operations that need it
   */
  protected val contentPane: Container
    get() = (window as? RootPaneContainer)?.contentPane ?: window

  /**
   * Bound to a client and ready to paint
   */
  fun isBound(): Boolean = graphicsAdapter != null

  /**
   * Null while unbound; receiveEvent logs an error and drops the event in that case.
   */
  val session: ClientAppSession?
    get() = graphicsAdapter?.connection?.session

  /**
   * setVisible writes model.visible under the lock, so the advise callback that this triggers
   * returns here at once instead of setting the window again. The window is repainted only when it
   * is being shown and a graphics adapter exists.
   */
  private fun receiveVisibilityChange(v: Boolean) {
    if (reenterLock) return
    reenterLock = true
    try {
      window.isVisible = v
      if (v && isBound()) window.repaint()
    } finally {
      reenterLock = false
    }
  }

  /**
   * The base version runs the action and returns false, which makes receiveEvent return before
   * forwarding anything to unprocessedKeyEvents; an override must return true for a key event to
   * be fired there.
   */
  protected open fun runWithKeyEventCatching(action: () -> Unit): Boolean {
    action()
    return false
  }

  private fun receiveEvent(event: LxEvent) {
    val key = 44707910949191L.toInt()
    val session = session
    if (session == null) {
      logger.error(decodeString(-1596301530 - 60513, -1596432600 + 43690, key) + event +
                   decodeString(-1596301530 - 60514, 1596432600 - 52583, key) + this)
      return
    }

    val handled = runWithKeyEventCatching {
      // Only drag events get the remembered press, so the converter can pair the drag with the
      // press that started it; other events pass null.
      val dragged = event is LxMouseEvent && event.type == LxMouseEventType.Dragged

      // Conversion and dispatch run under the session's client id, so the AWT handlers attribute
      // the input to that client.
      val awtEvent = ClientId.withClientId(session.clientId) {
        UnattendedHostEventHelper.convertAndDispatchLxEvent(session, event, window, if (dragged) lastMousePressedEvent else null)
      }

      // Only presses are stored; a later press replaces the stored one, and releases leave it in
      // place.
      if (awtEvent != null && awtEvent.id == MouseEvent.MOUSE_PRESSED) {
        lastMousePressedEvent = awtEvent as MouseEvent
      }
    }
    if (!handled) return

    if (event is LxKeyEvent) model.unprocessedKeyEvents.fire(event)
  }

  private fun receivePosition(p: Point) {
    // Skips only when the window is showing and already there; a hidden window still takes the new
    // location but gets no move event or repaint.
    if (window.isShowing && window.location == p) return
    if (reenterLock) return
    reenterLock = true
    try {
      window.location = p
      if (window.isShowing) {
        // The move event is sent through the IDE queue so that listeners see a move made from the
        // client side.
        val evt = ComponentEvent(window, ComponentEvent.COMPONENT_MOVED)
        IdeEventQueue.getInstance().dispatchEvent(evt)
        window.repaint()
      }
    } finally {
      reenterLock = false
    }
  }

  /**
   * Non-positive sizes are ignored, so 0×300 leaves the window as it is. The comparison uses the
   * content pane size, not the window size. Both preferred sizes are set before pack so that the
   * frame is sized around the content.
   */
  protected open fun receiveSize(width: Int, height: Int) {
    val dimension = Dimension(width, height)
    if (width <= 0 || height <= 0) return
    if (contentPane.size == dimension) return // already at this size
    if (reenterLock) return
    reenterLock = true
    try {
      contentPane.preferredSize = dimension
      window.preferredSize = dimension
      contentPane.revalidate()
      window.pack()
      if (window.isVisible) window.repaint()
    } finally {
      reenterLock = false
    }
  }

  fun sendPositionToClientIfNeeded() {
    val key = 10137037934290L.toInt()
    // The early return inside try still resets the lock through finally; the model write then
    // reaches receivePosition while the lock is held, so the value is not applied back to the
    // window.
    if (reenterLock) return
    reenterLock = true
    try {
      if (!window.isShowing) return
      val location = window.location
      val lxLocation = location.toLx()
      if (logger.isTraceEnabled) logger.trace(decodeString(-915130740 + 11975, 915130740 + 1967, key) + model.position.valueOrNull +
                                              decodeString(-915130740 + 11976, 915130740 + 2920, key) + lxLocation +
                                              decodeString(-915130740 + 11977, 915130740 + 8987, key) + model.location)
      if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
      model.position.set(lxLocation)
    } finally {
      reenterLock = false
    }
  }

  /**
   * Hook with no default behaviour; subclasses decide when and how to resize.
   */
  open fun adjustWindowSizeIfNeeded() {
  }

  /**
   * If the size has changed, force refresh and send to client
   */
  open fun sendSizeToClientIfNeeded(initialSize: Dimension?) {
    val key = 92208451243711L.toInt()
    if (reenterLock) return
    reenterLock = true
    try {
      // A missing model value counts as a change, so the first call always sends. With a model
      // value of 800×600 and a size of 800×601, the height differs and the size is sent.
      val currSize = model.size.valueOrNull
      // A given initialSize takes precedence over the content pane's current size.
      val size = initialSize ?: contentPane.size
      val sizeHasChanged = currSize == null || currSize.width != size.width || currSize.height != size.height
      if (!sizeHasChanged) return
      if (window.isShowing) window.revalidate()
      if (logger.isTraceEnabled) logger.trace(decodeString(201585660 + 45375, -201585660 - 38687, key) + model.preferredSize.valueOrNull +
                                              decodeString(201585660 + 45374, 201585660 + 47039, key) + size.toLx() +
                                              decodeString(201585660 + 45353, -201585660 - 65517, key) + model.location)
      if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
      // Writes preferredSize; the client's answer comes back through model.size and then
      // receiveSize.
      model.preferredSize.set(size.toLx())

    } finally {
      reenterLock = false
    }
  }

  fun bindTo(connection: LuxHostConnection) {
    val key = 3463740531625L.toInt()
    if (logger.isTraceEnabled) logger.trace(decodeString(-1996851450 - 44757, 1996851450 + 49866, key) + this +
                                            decodeString(-1996851450 - 44758, 1996851450 + 59107, key) + connection)
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
    // A second bindTo while bound only logs a warning; unbind has to run first.
    if (isBound()) {
      logger.warn(decodeString(-1996851450 - 44751, -1996851450 - 46109, key))
      return
    }
    // The current position and window size are pushed before the adapter exists, so the client
    // knows the geometry before the first paint.
    if (window.isShowing) {
      sendPositionToClientIfNeeded()
      sendSizeToClientIfNeeded(window.size)
    }
    // The binding ends when either this adapter or the connection ends, whichever comes first.
    val definition = LifetimeDefinition(lifetime.intersect(connection.lifetime))
    // The first action attaches the graphics adapter and binds the local components; the second
    // runs when the binding lifetime terminates and returns the adapter to the unbound state.
    definition.bracketIfAlive(
      {
        graphicsAdapter = connection.bindAdapter(definition, this, model)
        LuxBackendLocalBindingManager.bindLocalComponentsIfNeeded(definition, this)
      },
      {
        graphicsAdapter?.dispose()
        graphicsAdapter = null
        bindingLifetime = null
      }
    )
    bindingLifetime = definition
    // The configuration is guessed only after binding, because setGraphicsConfiguration returns
    // false while no adapter is present.
    guessInitialGraphicsConfiguration()
    repaint()
  }

  fun unbind() {
    val key = 35634605728292L.toInt()
    if (logger.isTraceEnabled) logger.trace(decodeString(737924100 - 2633, 737924100 - 8259, key) + this)
    if (!isBound()) {
      logger.warn(decodeString(737924100 - 2636, -737924100 + 7105, key))
      return
    }
    // Terminating the binding lifetime runs the closing action registered in bindTo, which
    // disposes the graphics adapter.
    bindingLifetime?.terminate()
  }


  /**
   * Unbound callers get a fresh 1×1 image, so this never returns null.
   */
  fun getImageProxy(): Image = graphicsAdapter?.backBuffer ?: createMockBuffer()



  fun getGraphicsConfiguration() = window.graphicsConfiguration

  fun getColorModel(): ColorModel = window.graphicsConfiguration.colorModel

  /**
   * While unbound, each call creates a new 1×1 image and returns graphics drawing into it.
   */
  fun getGraphics(): Graphics2D = graphicsAdapter?.createGraphics() ?: createMockBuffer().createGraphics()

  fun getFontMetrics(font: Font): FontMetrics? = graphicsAdapter?.getFontMetrics(font)

  /**
   * This setter and the two below are silently dropped while unbound.
   */
  fun setForeground(c: Color) {
    graphicsAdapter?.color = c
  }

  fun setBackground(c: Color) {
    graphicsAdapter?.background = c
  }

  fun setFont(f: Font) {
    graphicsAdapter?.font = f
  }

  /**
   * Terminating the lifetime also ends the nested binding and all the model subscriptions; focus
   * is restored afterwards.
   */
  fun dispose() {
    if (logger.isTraceEnabled) logger.trace(decodeString(1554883410 - 60129, -1554883410 + 53724, 43502168921057L.toInt()) + this)
    lifetime.terminate()
    restoreFocus()
  }

  private fun restoreFocus() {
    val focusManager = IdeFocusManager.getGlobalInstance()
    // The window counts as focused when it owns focus itself or when it is on the focus owner's
    // path to the root.
    val isFocused = window.isFocusOwner || focusManager.focusOwner?.let { focused ->
      focused.pathToRoot().any { it == window }
    } == true
    if (!isFocused) return
    // Moves focus to the default component so that it does not stay inside the window being
    // disposed.
    focusManager.requestDefaultFocus(false)
  }

  /**
   * Guesses the graphics configuration from the window's current bounds
   */
  private fun guessInitialGraphicsConfiguration() {
    val r = window.bounds
    // getLocationOnScreen returns window.location, so the lookup uses the window's own
    // coordinates.
    r.location = getLocationOnScreen()
    val gc = IdeGraphicsEnvironment.getInstance().findGraphicsConfigurationFor(r)
    setGraphicsConfiguration(gc)
  }

  /**
   * Returns true only when the configuration was applied; it returns false when unbound, when the
   * value is null or not a LuxGraphicsConfiguration, or when it is already the window's
   * configuration.
   */
  fun setGraphicsConfiguration(gc: GraphicsConfiguration?): Boolean {
    val key = 139461780010218L.toInt()
    val graphicsAdapter = this.graphicsAdapter ?: return false
    if (gc == null) return false
    if (gc !is LuxGraphicsConfiguration) return false
    if (gc == window.graphicsConfiguration) return false
    if (logger.isTraceEnabled) {
      logger.trace(decodeString(103021020 + 42400, -103021020 - 37359, key) + this +
                   decodeString(103021020 + 42401, -103021020 - 44553, key) + gc)
    }
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
    // Sets the configuration on the window directly through the AWT accessor, then on the adapter,
    // and then repaints both the window and the panel.
    AWTAccessor.getComponentAccessor().setGraphicsConfiguration(window, gc)
    graphicsAdapter.setGraphicsConfiguration(gc)
    if (window.isVisible) window.repaint()
    repaint()
    return true
  }

  fun setVisible(v: Boolean) {
    val key = 10501036434168L.toInt()
    // Showing an unbound adapter first asks the host service to bind it; if that does not bind,
    // repaint below does nothing.
    val needBind = v && !isBound()
    if (needBind) LuxHostService.getInstance().bindIfPossible(this)
    // An unset model value counts as false, so hiding an already hidden window whose model value
    // is unset returns here.
    if (window.isVisible == v && model.visible.valueOrDefault(false) == v) return
    if (logger.isTraceEnabled) logger.trace(decodeString(158594700 + 4832, 158594700 + 30948, key) + model.visible.valueOrNull +
                                            decodeString(158594700 + 4849, 158594700 + 4464, key) + v +
                                            decodeString(158594700 + 4822, -158594700 - 26916, key) + model.location)
    if (paranoidLogger.isTraceEnabled) paranoidLogger.trace(Throwable())
    window.isVisible = v
    // The model write is skipped when called from inside another update, and the lock stops
    // receiveVisibilityChange from echoing it.
    if (!reenterLock) {
      reenterLock = true
      try {
        model.visible.set(v)
      } finally {
        reenterLock = false
      }
    }
    if (v) repaint()
  }

  fun requestFocus(
    lightweightChild: Component,
    temporary: Boolean,
    focusedWindowChangeAllowed: Boolean,
    time: Long,
    cause: FocusEvent.Cause,
  ): Boolean {
    val oppositeComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
    // If the child already owns focus, true is returned without delivering a focus event.
    if (oppositeComponent == lightweightChild) return true

    return IdeKeyboardFocusManagerPeer.deliverFocus(
      oppositeComponent, lightweightChild, window, temporary, focusedWindowChangeAllowed, time, cause
    )
  }

  fun flush() {
    graphicsAdapter?.flush()
  }

  fun repaint() {
    if (isInLayout) return // the window is repainted when layout finishes
    if (!isBound()) return
    // The window paints into the adapter's graphics, and flush then sends the collected drawing.
    val graphics = graphicsAdapter?.createGraphics()
    paint(graphics)
    graphicsAdapter?.flush()
  }

  /**
   * Sends the cursor of the component under the mouse to the client
   */
  fun updateCursor() {
    val component = IdeMouseInfoPeer.getComponentUnderCursor()
    // Falls back to the default cursor when no component is under the mouse.
    val cursor = component?.cursor ?: Cursor.getDefaultCursor()
    model.cursor.set(cursor.toLx())
  }


  fun paint(g: Graphics?) {
    window.paint(g)
  }

  fun print(g: Graphics?) {
    window.print(g)
  }

  fun getLocationOnScreen() = window.location

  /**
   * Reports the window's current size as the minimum.
   */
  fun getMinimumSize() = window.size


  fun notifyLayoutStarts() {
    isInLayout = true
  }

  fun notifyLayoutFinish() {
    // The flag is cleared before the actions run, so an action that calls runOrQueueAfterLayout
    // runs at once instead of adding to the list being iterated.
    isInLayout = false
    afterLayoutActions.forEach { it() }
    afterLayoutActions.clear()
    if (window.isVisible) window.repaint()
  }

  fun runOrQueueAfterLayout(runnable: () -> Unit) {
    if (!isInLayout) runnable()
    else afterLayoutActions += runnable
  }

  fun addLocalComponent(lifetime: Lifetime, localComponentModel: LxLocalComponent): LxLocalComponentId {
    val key = 20271322839048L.toInt()
    // Takes an id from the counter shared by all adapters and registers the component under the
    // caller's lifetime.
    val id = LxLocalComponentId(localComponentCounter++)
    model.localComponents.addUnique(lifetime, id, localComponentModel)
    if (logger.isTraceEnabled) {
      logger.trace(decodeString(922863870 - 62808, 922732800 + 60122, key) + localComponentModel.javaClass.name +
                   decodeString(922863870 - 62807, -922732800 - 59672, key) + id +
                   decodeString(922863870 - 62815, -922863870 + 56823, key) + this)
    }
    return id
  }

  private fun trackInputLocation() {
    trackFocusedComponentInWindow(window, lifetime, InputLocationListener(this))
  }

  private fun trackFocusedComponentInWindow(window: Window, lifetime: Lifetime, listener: Consumer<Component?>) {
    val keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    val propertyChangeListener = KfmListener(keyboardFocusManager, window, listener)
    // The listener is registered only while the lifetime is alive; on termination it is removed
    // and the consumer receives null to clear the tracked component.
    lifetime.bracketIfAlive({
                              keyboardFocusManager.addPropertyChangeListener(propertyChangeListener)
                            }) {
      keyboardFocusManager.removePropertyChangeListener(propertyChangeListener)
      listener.accept(null)
    }
  }

  /**
   * Amount of operations collected from last paints
   */
  fun drawOperationsCollected(): Int = graphicsAdapter?.drawOperationsCollected() ?: 0

  /**
   * Clears collected draw operations
   */
  fun clearDrawOperations() = graphicsAdapter?.clear()

  /**
   * A 1×1 RGB image compatible with the window's configuration.
   */
  private fun createMockBuffer(): BufferedImage = ImageUtil.createImage(getGraphicsConfiguration(), 1, 1, BufferedImage.TYPE_INT_RGB)

  override fun toString(): String {
    val key = 138307255918757L.toInt()
    // Combines the simple class name, a bound or unbound marker, luxId and the window's simple
    // class name, joined by decoded text pieces.
    val isBoundStr = if (isBound()) decodeString(-719050020 - 8148, -719050020 + 20145, key)
    else decodeString(-719050020 - 8149, 719050020 - 5329, key)
    return javaClass.simpleName + isBoundStr + decodeString(-719050020 - 8150, -719050020 + 1161, key) + luxId +
           decodeString(-719050020 - 8151, 719050020 + 6272, key) + window::class.java.simpleName
  }
}
