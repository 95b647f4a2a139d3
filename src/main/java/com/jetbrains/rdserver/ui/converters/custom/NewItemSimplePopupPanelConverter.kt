/*
 * Turns a new-item popup panel into a backend UI model: it converts the panel's Swing subtree,
 * then picks the first converted text box and the first tree grid. Enter in the text box and a
 * double-click in the list both fire the panel's apply action. With a text box and a list of two
 * or more rows, it returns a vertical grid in which up and down in the text box move the list
 * selection. Otherwise it returns the text box, the bare list, or a label. The companion's string
 * tables and decoder supply the label's bundle key.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComponent

class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {
  override fun convert(component: NewItemSimplePopupPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    // Walks only JComponent children, depth first, and converts each one. It then flattens every
    // converted model's own descendants, so nested text boxes and grids are found too.
    val descendants = TreeTraverse.descendantsDfs<JComponent>(component) { it.components.filterIsInstance<JComponent>().asSequence() }
      .map { it.toBeModel(trackOptions, lifetime).descendants() }
      .flatten()

    val textBox = descendants.filterIsInstance<BeTextBox>().firstOrNull()
    // The inner border is set before any wrapping, so the wrapped box keeps this validation style.
    textBox?.validationStyle?.set(ValidationStyle.InnerBorder)
    val listBox = descendants.filterIsInstance<BeTreeGrid>().firstOrNull()

    // Enter passes null to the panel's apply action. The wrapper stays null when no text box was
    // found, and the branches below rely on that.
    val textBoxBehaviorWrapper = textBox?.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) {
      component.applyAction.consume(null)
    }

    // Without a list of at least two entries only the text box (or a placeholder label) is shown
    if (listBox == null || listBox.fakeRoot.children.isEmpty() || listBox.fakeRoot.children.size == 1) {
      // With no text box, a label is shown whose text is looked up in the bundle under the key
      // that decryptString returns.
      return textBoxBehaviorWrapper ?: label(SplitBackendBundle.message(decryptString(-585489690 - 7892, -585489690 - -12723, 26069866017863L.toInt())))
    }

    // A list with no text box is returned bare, without the double-click wrapper.
    if (textBoxBehaviorWrapper == null) {
      return listBox
    }

    // Auto-scroll keeps a row that was selected from the keyboard in view.
    listBox.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
    // The rows are collected once, and both handlers below index into this list.
    val lines = listBox.descendantsOfType(BeTreeGridLine::class.java).toList()

    // Up and down in the text box move the selection in the list, wrapping around at both ends
    val textBoxWithNavigation = textBoxBehaviorWrapper.withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
      val selectedIndex = lines.indexOfFirst { it.isSelected.value }
      // If no row is selected, the key does nothing.
      if (selectedIndex < 0) return@withCustomShortcut
      lines[selectedIndex].isSelected.value = false
      // With 3 rows, up from index 0 selects index 2.
      val newIndex = if (selectedIndex == 0) lines.size - 1 else selectedIndex - 1
      lines[newIndex].isSelected.value = true
    }.withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
      val selectedIndex = lines.indexOfFirst { it.isSelected.value }
      if (selectedIndex < 0) return@withCustomShortcut
      lines[selectedIndex].isSelected.value = false
      // With 3 rows, down from index 2 selects index 0.
      val newIndex = if (selectedIndex == lines.size - 1) 0 else selectedIndex + 1
      lines[newIndex].isSelected.value = true
    }

    val listBehaviorWrapper = listBox.withDoubleClick(lifetime) {
      component.applyAction.consume(null)
    }

    // The text box row sits above the list row.
    return verticalGrid {
      row { textBoxWithNavigation }
      row { listBehaviorWrapper }
    }
  }

  companion object {
    /**
     * In unpack, each character is masked with the entry at its position within the segment modulo
     * 7.
     */
    private val MASKS = intArrayOf(68, 74, 44, 6, 35, 97, 81)

    /**
     * There are 256 entries, one for each low byte of a segment's first character; decryptString
     * reads one to offset both of its keys.
     */
    private val SUBSTITUTION = intArrayOf(
      19, 157, 222, 9, 144, 98, 195, 158, 28, 194,
      100, 79, 214, 167, 159, 235, 123, 54, 196, 43,
      130, 174, 247, 229, 181, 176, 125, 225, 189, 233,
      18, 69, 73, 156, 104, 118, 153, 61, 135, 74,
      6, 211, 254, 154, 236, 179, 112, 67, 108, 127,
      78, 237, 252, 26, 89, 165, 53, 244, 193, 72,
      85, 70, 192, 95, 186, 228, 55, 187, 44, 58,
      221, 149, 215, 12, 45, 37, 133, 218, 22, 180,
      199, 223, 57, 77, 11, 234, 5, 240, 42, 34,
      162, 163, 131, 120, 134, 121, 166, 84, 190, 15,
      109, 107, 86, 14, 182, 253, 150, 82, 124, 96,
      129, 171, 198, 50, 147, 76, 103, 81, 63, 242,
      141, 71, 250, 56, 248, 138, 21, 93, 142, 13,
      105, 1, 201, 117, 59, 36, 38, 202, 137, 94,
      116, 66, 164, 241, 25, 17, 51, 92, 87, 184,
      209, 197, 97, 207, 119, 136, 230, 39, 160, 173,
      183, 219, 231, 170, 68, 245, 145, 172, 128, 114,
      122, 8, 75, 232, 238, 4, 52, 210, 65, 178,
      212, 91, 220, 20, 239, 60, 152, 227, 46, 132,
      191, 188, 99, 35, 62, 111, 88, 175, 177, 143,
      16, 48, 33, 0, 155, 224, 126, 168, 213, 151,
      243, 41, 226, 29, 47, 7, 23, 27, 106, 80,
      146, 148, 49, 101, 249, 31, 24, 64, 83, 30,
      102, 203, 2, 200, 206, 139, 32, 90, 216, 208,
      205, 204, 115, 217, 161, 140, 110, 251, 255, 246,
      169, 185, 3, 10, 40, 113
    )

    /**
     * Segments filled by unpack are indexed by decryptString. The cache on the next line has the
     * same size and is filled on demand.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(11)
      // unpack returns the next free slot, so the second call appends after the first one's
      // segments.
      var count = unpack("", 9, 113, strings, 0)
      unpack("", 2, 48, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(11)
    }

    // Splits a packed blob into length-prefixed segments and unmasks each of them
    private fun unpack(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      if (data.isEmpty()) return count
      // The first segment's length is passed in. Each later segment is preceded by one character
      // that holds its length.
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = data.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          // The position i restarts at 0 for each segment, so the mask cycle restarts too.
          chars[i] = (chars[i].code xor (key xor MASKS[i % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        offset += length
        if (offset >= data.length) return count
        length = data[offset].code
        offset++
      }
    }

    // Decodes one of the stored strings on first use and caches the result
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are used as the slot index, and it must fall within the 11 slots.
      val index = (id xor key xor 0x7051) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      val offset = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = seed xor key
      // For example, a low byte of 10 with an offset of 20 gives -10, which wraps to 246.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd-position key comes from bits 8 to 15 and is wrapped the same way.
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // This rotates the key right by 3 within 8 bits (0x01 becomes 0x20) and then mixes in
          // the decoded character. Each character therefore depends on the ones decoded before it.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      // The cached result is returned directly on later calls with the same index.
      decryptedStrings[index] = result
      return result
    }
  }
}
