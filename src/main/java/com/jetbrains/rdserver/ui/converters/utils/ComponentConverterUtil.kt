/*
 * Copies the state of Swing components into BeControl models: visibility, enabled and focus flags,
 * tooltip, borders as margins or titled borders, size constraints, and text with mnemonic
 * handling. Border and size conversion both depend on the BeConversionContext, and some component
 * kinds are skipped. The object also sends synthetic left clicks to components, and walks window
 * owners to find out whether a component sits in a modal or settings-host window. A string table
 * is split from blobs when the object is initialized; entries are decoded on first use and cached
 * per index, and processMnemonic reads one as a prefix.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeInsight.codeVision.ui.popup.layouter.getCenter
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.ClickListener
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.MethodResolver
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.withBorder as withBeBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMargin as withBeMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize as withBeMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize as withBeMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize as withBePreferredSize
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import org.jetbrains.annotations.Nls

import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.lang.reflect.InvocationTargetException

import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.plaf.UIResource

internal object ComponentConverterUtil {

  /**
   * Copies four state values from the Swing component. A component whose isVisible is false maps
   * to invisibleState, so callers can pick something other than Hidden.
   */
  fun BeControl.initDefaultProperties(component: JComponent, invisibleState: ControlVisibility = ControlVisibility.Hidden) {
    visible.set(component.getControlVisibility(invisibleState))
    enabled.set(component.isEnabled)
    focusable.set(component.isFocusable)
    tooltip.set(component.toolTipText)
  }

  /**
   * Reads only this component's own isVisible flag, so a visible child of a hidden parent still
   * reports Visible.
   */
  fun Component.getControlVisibility(invisibleState: ControlVisibility = ControlVisibility.Hidden): ControlVisibility =
    if (!isVisible) invisibleState else ControlVisibility.Visible

  fun Insets.isEmpty(): Boolean =
    left == 0 && top == 0 && right == 0 && bottom == 0

  /**
   * All-zero insets return the receiver unchanged. JBInsets are passed through BeUtil.descale,
   * while plain Insets values are used as they are.
   */
  fun BeControl.withMargin(insets: Insets): BeControl {
    if (insets.isEmpty())
      return this

    val margin: BeMargin
    if (insets is JBInsets) {
      margin = BeMarginsBuilder.margin(BeUtil.descale(insets.left), BeUtil.descale(insets.top), BeUtil.descale(insets.right), BeUtil.descale(insets.bottom))
    } else {
      margin = BeMarginsBuilder.margin(insets.left, insets.top, insets.right, insets.bottom)
    }

    return this.withBeMargin(margin)
  }

  /**
   * Unlike withMargin, this copies the raw values with no descaling and no empty check.
   */
  fun Insets.toBeMargin(): BeMargin = BeMarginsBuilder.margin(left, top, right, bottom)
  /**
   * The label is built with BeLabel(false) and gets the receiver string as its text.
   */
  fun String.toBeLabel(): BeLabel = BeLabel(false).also { it.text.set(this) }

  /**
   * Action toolbars and editor components always skip border conversion. A JTree skips it only in
   * the SCROLL_PANE context, and any other component only when it is hidden in the TREE_GRID
   * context.
   */
  private fun Component.doNotConvertBorder(conversionContext: BeConversionContext): Boolean =
    when {
      this is ActionToolbar -> true
      this is EditorComponentImpl -> true
      this is JTree -> conversionContext == BeConversionContext.SCROLL_PANE
      else -> !isVisible && conversionContext == BeConversionContext.TREE_GRID
    }

  /**
   * The checks run in order: excluded components, then a missing border, then titled borders, then
   * status bar widget borders. Any other border becomes a margin built from its insets.
   */
  fun BeControl.withBorder(component: JComponent, conversionContext: BeConversionContext): BeControl {
    if (component.doNotConvertBorder(conversionContext)) {
      return this
    }

    val border = component.border ?: return this
    if (border is IdeaTitledBorder) {
      // The title, the left inside inset and the outside insets map onto BeTitledBorder. The
      // outside insets go through toBeMargin, so they are not descaled.
      return this.withBeBorder(BeTitledBorder(border.title, border.insideInsets.left, border.outsideInsets.toBeMargin()))
    }

    // Status bar widget borders are not converted
    if (border is NamedBorder) {
      if (border.name == JBUI.CurrentTheme.StatusBar.Widget.borderName() || border.name == JBUI.CurrentTheme.StatusBar.Widget.iconBorderName()) {
        return this
      }
    }

    // Insets are read for this specific component, so a JBInsets result is descaled here while
    // plain Insets stay in raw pixels.
    return withMargin(border.getBorderInsets(component))
  }

  /**
   * Size constraints are converted only in the POPUP and TREE_GRID contexts.
   */
  private fun BeConversionContext.shouldConvertSizeConstraints(): Boolean =
    when (this) {
      BeConversionContext.POPUP -> true
      BeConversionContext.TREE_GRID -> true
      else -> false
    }

  /**
   * Each constraint is copied only when it was set explicitly and both sides are positive. For
   * example, a preferred size of 200x0 is skipped. Each builder call returns a BeControl, so the
   * results are chained through res.
   */
  fun BeControl.withSizeConstraints(component: JComponent, conversionContext: BeConversionContext): BeControl {
    fun Dimension.isNotEmpty(): Boolean =
      width > 0 && height > 0

    if (!conversionContext.shouldConvertSizeConstraints()) {
      return this
    }

    var res = this
    if (component.isPreferredSizeSet && component.preferredSize.isNotEmpty()) {
      res = res.withBePreferredSize(component.preferredSize.width, component.preferredSize.height)
    }
    if (component.isMaximumSizeSet && component.maximumSize.isNotEmpty()) {
      res = res.withBeMaxSize(component.maximumSize.width, component.maximumSize.height)
    }
    if (component.isMinimumSizeSet && component.minimumSize.isNotEmpty()) {
      res = res.withBeMinSize(component.minimumSize.width, component.minimumSize.height)
    }
    return res
  }

  /**
   * Mnemonic processing runs first. BeRichText gets rich text whose foreground is dropped for
   * theme colors, BeLabel gets the plain string, and any other BeAbstractText subtype gets no text
   * at all.
   */
  internal fun BeAbstractText.setTextFrom(@Nls text: String?, currentForeground: Color? = null, mnemonicIndex: Int = -1) {
    val processedText = processMnemonic(text, mnemonicIndex)
    when (this) {
      is BeRichText -> this.text.set(processedText.toRichText(currentForeground.getCustomForeground()))
      is BeLabel -> this.text.set(processedText)
    }
  }

  /**
   * Null text is treated as an empty string. A negative mnemonicIndex means the index is taken
   * from the mnemonic marker in the text and the marker is removed. A non-negative index is used
   * as given, and the text is left untouched.
   */
  private fun BeAbstractText.processMnemonic(@Nls text: String?, mnemonicIndex: Int): String {
    val str = text ?: ""
    // Text with this prefix is returned without mnemonic processing
    if (str.startsWith(decryptString(626121390 - 17898, 626121390 + 3502, 28603856079897L.toInt()), true)) {
      return str
    }

    val finalMnemonicIndex = if (mnemonicIndex < 0) UIUtil.getDisplayMnemonicIndex(str) else mnemonicIndex
    val result = if (mnemonicIndex < 0) UIUtil.removeMnemonic(str) else str

    // This sets shortcutIndex on the receiver as a side effect of building the string.
    shortcutIndex.set(finalMnemonicIndex)
    return result
  }

  /**
   * UIResource colors come from the look and feel, so they yield null and only colors set
   * explicitly are passed on.
   */
  internal fun Color?.getCustomForeground(): Color? {
    return if (this is UIResource) null else this
  }

  /**
   * An empty controlId falls back to dataId. The result is an empty string when dataId has no
   * value either.
   */
  internal fun BeControl.getControlOrDataId(): String {
    val controlId = this.controlId.value
    return if (controlId.isEmpty()) {
      dataId.valueOrNull?.toString() ?: ""
    } else {
      controlId.toString()
    }
  }

  internal fun JComponent.sendSyntheticClick(clickCount: Int, bounds: Rectangle?) {
    // A null bounds puts the click at (0, 0) in component coordinates, not at the center.
    val center = bounds?.getCenter() ?: Point()

    // The event time is obtained through a reflective method lookup
    val whenOccurred = try {
      MethodResolver.resolveMethod(-6330754076829116377L, 49478201616877L).invoke(null, *MethodResolver.invocationArguments()) as Long
    } catch (e: InvocationTargetException) {
      // The reflective call wraps any failure, so the underlying exception is rethrown for callers
      // to see directly.
      throw e.targetException
    }

    // Dispatched through IdeEventQueue as a left button event, with the button-1 down mask and the
    // popup trigger flag set to false.
    IdeEventQueue.getInstance().dispatchEvent(ClickListener.SyntheticClickEvent(
      this, whenOccurred,
      InputEvent.BUTTON1_DOWN_MASK,
      center.x, center.y,
      clickCount,
      false,
      MouseEvent.BUTTON1
    ))
  }

  /**
   * A null component or one with no window ancestor gives false. Comparing the client property
   * with true also gives false when the key is absent.
   */
  internal fun isComponentInModalWindowLikeContext(component: Component?): Boolean {
    if (component == null) {
      return false
    }
    val window = SwingUtilities.getWindowAncestor(component) ?: return false

    if (isWindowOrItsAncestorModal(window)) {
      return true
    }
    else if ((window as? RootPaneContainer)?.rootPane?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true) {
      return true
    }
    return false
  }

  /**
   * Walks up the owner chain and stops at the first modal Dialog. A non-modal dialog keeps
   * climbing, and a window with no owner ends the walk with false.
   */
  internal fun isWindowOrItsAncestorModal(window: Window): Boolean {
    if (window is Dialog) {
      if (window.isModal) {
        return true
      }
    }
    return when (val parentWindow = window.owner) {
      null -> false
      else -> isWindowOrItsAncestorModal(parentWindow)
    }
  }

  // Key cycle applied to the encoded string blobs
  private val blobKey = intArrayOf(121, 65, 99, 107, 121, 48, 29)

  // Substitution table selected by the first character of an encoded string
  private val decryptionTable = intArrayOf(
    150, 167, 78, 121, 89, 251, 123, 67, 28, 236,
    244, 166, 153, 118, 4, 53, 229, 252, 124, 201,
    35, 87, 129, 32, 128, 145, 9, 137, 221, 3,
    192, 31, 7, 177, 136, 143, 165, 235, 196, 161,
    199, 186, 135, 0, 30, 115, 60, 204, 144, 168,
    54, 248, 68, 217, 179, 138, 75, 65, 140, 62,
    82, 174, 216, 40, 230, 211, 26, 74, 202, 97,
    206, 48, 205, 12, 42, 1, 99, 158, 116, 200,
    46, 194, 130, 90, 142, 29, 100, 254, 214, 170,
    245, 247, 127, 59, 203, 232, 224, 234, 11, 91,
    191, 164, 237, 86, 147, 5, 88, 63, 109, 39,
    102, 83, 188, 133, 25, 47, 253, 27, 50, 56,
    79, 207, 250, 112, 44, 10, 52, 85, 8, 70,
    117, 95, 233, 146, 77, 55, 218, 246, 139, 34,
    94, 96, 193, 126, 219, 249, 212, 14, 134, 255,
    110, 84, 187, 106, 240, 20, 220, 33, 76, 2,
    120, 159, 113, 41, 122, 23, 227, 176, 69, 226,
    92, 163, 13, 61, 171, 98, 197, 111, 71, 183,
    72, 80, 58, 21, 209, 119, 37, 103, 125, 6,
    215, 81, 101, 148, 173, 157, 222, 160, 208, 243,
    238, 181, 38, 16, 15, 93, 49, 190, 178, 43,
    36, 141, 131, 182, 57, 24, 228, 19, 132, 198,
    64, 152, 66, 241, 17, 169, 154, 51, 105, 231,
    184, 73, 175, 114, 18, 195, 223, 210, 185, 108,
    239, 156, 104, 45, 180, 162, 22, 225, 155, 149,
    151, 172, 242, 213, 189, 107
  )

  // Encoded strings split out of the blobs, and their decoded forms cached on first use
  private val encodedStrings: Array<String?>
  /**
   * Has 19 slots, the same size as the table filled in init; indexes computed in decryptString
   * must be below 19.
   */
  private val decodedStrings = arrayOfNulls<String>(19)

  /**
   * Each Triple holds a blob, the length of its first chunk and a mask. Each char of a chunk is
   * XORed with mask xor blobKey[i % 7], where i restarts at 0 for every chunk.
   */
  init {
    val strings = arrayOfNulls<String>(19)
    var count = 0
    for ((blob, firstLength, mask) in listOf(Triple("", 6, 26), Triple("", 19, 74))) {
      // Empty blobs are skipped and add no entries.
      if (blob.isEmpty()) continue
      var position = 0
      var length = firstLength
      while (true) {
        val chars = blob.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (mask xor blobKey[i % 7])).toChar()
        }
        // count goes up once per chunk, so the total number of chunks across all blobs must not
        // exceed 19.
        strings[count++] = String(chars).intern()
        position += length
        if (position >= blob.length) break
        // Each further chunk is prefixed with its length
        length = blob[position].code
        position++
      }
    }
    encodedStrings = strings
  }

  /**
   * The cache index is the low 16 bits of key xor salt xor a fixed constant. A cached string is
   * returned without decoding again.
   */
  private fun decryptString(key: Int, seed: Int, salt: Int): String {
    val index = (key xor salt xor 0xffffd8cd.toInt()) and 0xffff
    decodedStrings[index]?.let { return it }

    // The !! throws if init left this slot empty.
    val chars = encodedStrings[index]!!.toCharArray()
    // The low 8 bits of the first encoded char pick a shift from the table.
    val shift = decryptionTable[chars[0].code and 0xff]
    val mixed = seed xor salt
    // The even and odd running keys start from the low and high bytes of seed xor salt, each minus
    // the shift. A negative result wraps into 0..255; for example, 10 minus a shift of 20 gives
    // 246.
    var even = (mixed and 0xff) - shift
    if (even < 0) even += 256
    var odd = ((mixed and 0xffff) ushr 8) - shift
    if (odd < 0) odd += 256
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor even).toChar()
        // The next even key is the old key rotated right by 3 within a byte, XORed with the char
        // just decoded. For example, a key of 1 rotates to 32. Odd positions update their own key
        // the same way.
        even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
      } else {
        chars[i] = (chars[i].code xor odd).toChar()
        odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Interned strings are stored in the cache, so repeat calls with the same index return the
    // same instance.
    val result = String(chars).intern()
    decodedStrings[index] = result
    return result
  }

}
