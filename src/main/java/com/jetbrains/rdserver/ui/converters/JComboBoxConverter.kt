/*
 * Converts a Swing JComboBox into a remote UI model control, building an editor combo box when the
 * Swing box is editable and a plain combo box otherwise. Items are turned into models by rendering
 * each one through the box's own cell renderer. Selection changes made on the model side are
 * written back into the Swing box between the optional before and after hooks of the track
 * options. In the non-editable case, a list data listener rebuilds the items for as long as the
 * lifetime lasts. Property keys and compared values come from a string table in the companion
 * object, decoded and cached on first use.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlWithValidationOnProperty
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import java.awt.Component
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

class JComboBoxConverter<T> : RdConverter<JComboBox<T>>
{

    /**
     * Picks the builder by editability, then applies the same enabled, property-tracking,
     * validation and border steps to either result.
     */
    override fun convert(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        val result: BeControlWithValidationOnProperty = if (!component.isEditable) {
            getNonEditable(
                component,
                lifetime,
                trackOptions
            )
        } else {
            getEditable(
                component,
                lifetime,
                trackOptions
            )
        }
        // Copies the enabled state as it is when the conversion runs.
        result.enabled.set(component.isEnabled)

        ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(
            component,
            trackOptions,
            result,
            lifetime
        )

        // A null value sets the validation result to passed. A value equal to the first string
        // sets error and one equal to the second sets warning. Any other non-null value leaves the
        // previous validation result in place.
        ComponentPropertiesTrackerUtil.trackComponentNamedProperty(
            component,
            decryptString(1145589312, -1145594487, 1145591757),
            trackOptions,
            lifetime
        ) {
            if (it == decryptString(1219379811, 1219388520, 1219386346)) {
                result.validationResult.set(ValidationResult(ValidationStates.validationError))
            } else if (it == decryptString(1219379820, -1219374317, 1219386346)) {
                result.validationResult.set(ValidationResult(ValidationStates.validationWarning))
            }
            if (it == null)
                result.validationResult.set(ValidationResult(ValidationStates.validationPassed))
        }

        // Only a client property equal to Boolean true adds the empty border. Null or any other
        // value returns the result unwrapped.
        if (component.getClientProperty(decryptString(1145589319, 1145586352, 1145591757)) == true) {
            return result.withBorder(BeEmptyBorder())
        }
        return result
    }

    /**
     * Builds an editor combo box whose items are renderer output for each model element, drawn
     * into a throwaway JList as neither selected nor focused. Each item is converted with options
     * that keep only the session and pass false.
     */
    private fun getEditable(
        component: JComboBox<T>,
        lifetime: Lifetime,
        trackOptions: TrackOptions
    ): BeEditorComboBox {
        fun convertEditableItems(): List<BeControl> = convertItems(component) { item, i ->
            component.renderer.getListCellRendererComponent(JList(), item, i, false, false)!!
                .toBeModel(TrackOptions(trackOptions.session, false), lifetime)
        }

        // No list data listener is attached on this path, so this list is built once at conversion
        // time.
        val values = convertEditableItems()
        val editorComponent: Component = component.editor.editorComponent
        // The shown selection is the live editor component, converted with the full track options
        // rather than the reduced item options.
        val selectedItem = editorComponent.toBeModel(trackOptions, lifetime)

        val resultElement = BeEditorComboBox(selectedItem)
        resultElement.values.addAll(values)
        resultElement.validationStyle.set(ValidationStyle.Border)
        // Each index change on the model side is pushed to the Swing selectedIndex between the
        // hooks. Unlike the non-editable path, this is not gated on modelChangeTrack.
        resultElement.selectedIndex.change.advise(lifetime) {
            trackOptions.beforeModelChange?.invoke()
            component.selectedIndex = it
            trackOptions.afterModelChange?.invoke()
        }
        return resultElement
    }

    private fun getNonEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeComboBox {
        fun convertNonEditableItems(): List<BeControl> = convertItems(component) { item, i ->
            component.renderer.getListCellRendererComponent(JList(), item, i, false, false)!!
                .toBeModel(TrackOptions(trackOptions.session, false), lifetime)
        }

        // Kept mutable because the selection callback and refreshValues share this one list.
        // indexOf in the callback only gives correct indices while it mirrors
        // resultElement.values.
        val items =
            convertNonEditableItems().toMutableList()

        // getOrNull makes a selectedIndex of -1 (no selection) yield null instead of throwing. For
        // example, three items with index -1 fall back to the first item.
        var selectedItem = items.getOrNull(component.selectedIndex)

        if (selectedItem == null) {
            selectedItem = items.firstOrNull()
        }

        // With an empty model there is no item at all, so the renderer's output for a null value
        // at index 0 stands in as the selection.
        if (selectedItem == null) {
            val listCellRendererComponent: Component = component.renderer.getListCellRendererComponent(
                JList(),
                null,
                0,
                false,
                false
            )
            selectedItem = listCellRendererComponent.toBeModel(trackOptions, lifetime)
        }

        val resultElement =
            combobox<BeControl>(
                lifetime,
                items,
                selectedItem,
                "",
                {
                    // Selections are forwarded to Swing only when modelChangeTrack is set.
                    if (trackOptions.modelChangeTrack) {
                        trackOptions.beforeModelChange?.invoke()
                        // The provider may redirect the selection to another combo box
                        val comboBox = trackOptions.modelChangeComponentProvider?.invoke() as? JComboBox<*> ?: component
                        comboBox.selectedIndex = items.indexOf(it)
                        trackOptions.afterModelChange?.invoke()
                    }
                },
                { it })

        // The item list follows later Swing model changes only when componentChangeTrack is set.
        if (trackOptions.componentChangeTrack) {
            val dataListener = object : ListDataListener {
                override fun intervalAdded(e: ListDataEvent?) = refreshValues()

                override fun intervalRemoved(e: ListDataEvent?) = refreshValues()

                override fun contentsChanged(e: ListDataEvent?) = refreshValues()

                // Rebuilds the remote item list from the current Swing model
                private fun refreshValues() {
                    // Every event rebuilds the whole list from the model and ignores the interval
                    // the event reports.
                    val newItems = convertNonEditableItems()
                    // The shared list is refilled in place rather than replaced, so the selection
                    // callback's reference sees the new contents.
                    items.clear()
                    items.addAll(newItems)
                    resultElement.values.clear()
                    resultElement.values.addAll(newItems)
                }
            }
            // The listener is added only if the lifetime is still alive and is removed when it
            // terminates.
            lifetime.bracketIfAlive({
                component.model.addListDataListener(dataListener)
            }, { component.model.removeListDataListener(dataListener) })
        }

        return resultElement
    }

    /**
     * Maps each model index from 0 until size to a result, passing the element, which may be null,
     * together with its index. An empty model gives an empty list.
     */
    private fun <R> convertItems(
        component: JComboBox<T>,
        itemConverter: (item: T?, ind: Int) -> R
    ): List<R> {
        val size = component.model.size
        val list = mutableListOf<R>()
        for (i in 0 until size) {
            list.add(itemConverter(component.model.getElementAt(i), i))
        }
        return list
    }

    companion object {
        /**
         * Filled by the companion init with one entry per chunk, in order.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache indexed by the same slot as encodedStrings, so each entry is decoded at most once.
         */
        private val decodedStrings: Array<String?>

        // Splits the two length-prefixed string blocks into chunks and unmasks each chunk
        init {
            // Fixed at 11 slots, so more chunks than that would overflow the array.
            val strings = arrayOfNulls<String>(11)
            var count = 0
            var data = ""
            var chunkLength = 9
            var key = 47
            var position = -1
            var secondBlock = false
            while (true) {
                // position starts at -1 and is pre-incremented, which skips the length character
                // before each chunk.
                position++
                if (data.isEmpty()) break
                // The chunk runs for chunkLength characters. Afterwards, the character that
                // follows it gives the next chunk's length.
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var j = 0
                do {
                    // The mask cycles with period 7 over chunk positions and is combined with the
                    // block key before XORing.
                    val mask = when (j % 7) {
                        0 -> 22
                        1 -> 56
                        2 -> 9
                        3 -> 46
                        4 -> 125
                        5 -> 125
                        else -> 56
                    }
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                position += chunkLength
                if (position < data.length) {
                    chunkLength = data[position].code
                    continue
                }
                // After the first block ends, decoding moves to a second block with its own
                // initial chunk length and key. It stops after that one.
                if (secondBlock) break
                secondBlock = true
                data = ""
                chunkLength = 2
                key = 25
                position = -1
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(11)
        }

        // Decodes a string from the table once and caches it
        private fun decryptString(id: Int, seed: Int, salt: Int): String {
            // Only the low 16 bits of the XOR of id, salt and a constant select the slot, so id
            // and salt must pair to a valid index.
            val slot = (id xor salt xor 0x198e) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                // The low byte of the first character picks an offset from a 256-entry table.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 194; 1 -> 105; 2 -> 115; 3 -> 159; 4 -> 56; 5 -> 215; 6 -> 65; 7 -> 88; 8 -> 21; 9 -> 203
                    10 -> 39; 11 -> 231; 12 -> 114; 13 -> 211; 14 -> 254; 15 -> 158; 16 -> 38; 17 -> 7; 18 -> 245; 19 -> 202
                    20 -> 25; 21 -> 31; 22 -> 130; 23 -> 84; 24 -> 239; 25 -> 49; 26 -> 255; 27 -> 167; 28 -> 212; 29 -> 150
                    30 -> 124; 31 -> 200; 32 -> 177; 33 -> 216; 34 -> 229; 35 -> 118; 36 -> 172; 37 -> 253; 38 -> 19; 39 -> 210
                    40 -> 222; 41 -> 244; 42 -> 129; 43 -> 37; 44 -> 75; 45 -> 149; 46 -> 201; 47 -> 146; 48 -> 234; 49 -> 152
                    50 -> 107; 51 -> 189; 52 -> 165; 53 -> 18; 54 -> 219; 55 -> 110; 56 -> 209; 57 -> 195; 58 -> 147; 59 -> 57
                    60 -> 160; 61 -> 96; 62 -> 205; 63 -> 155; 64 -> 101; 65 -> 108; 66 -> 76; 67 -> 20; 68 -> 28; 69 -> 46
                    70 -> 125; 71 -> 69; 72 -> 181; 73 -> 169; 74 -> 2; 75 -> 173; 76 -> 157; 77 -> 24; 78 -> 182; 79 -> 97
                    80 -> 99; 81 -> 178; 82 -> 102; 83 -> 228; 84 -> 5; 85 -> 83; 86 -> 174; 87 -> 44; 88 -> 168; 89 -> 240
                    90 -> 71; 91 -> 27; 92 -> 103; 93 -> 121; 94 -> 132; 95 -> 218; 96 -> 91; 97 -> 138; 98 -> 9; 99 -> 153
                    100 -> 142; 101 -> 15; 102 -> 12; 103 -> 64; 104 -> 93; 105 -> 29; 106 -> 73; 107 -> 191; 108 -> 166; 109 -> 241
                    110 -> 51; 111 -> 119; 112 -> 151; 113 -> 217; 114 -> 59; 115 -> 237; 116 -> 133; 117 -> 226; 118 -> 78; 119 -> 162
                    120 -> 67; 121 -> 126; 122 -> 87; 123 -> 22; 124 -> 70; 125 -> 213; 126 -> 11; 127 -> 250; 128 -> 26; 129 -> 223
                    130 -> 13; 131 -> 156; 132 -> 47; 133 -> 135; 134 -> 33; 135 -> 144; 136 -> 251; 137 -> 183; 138 -> 41; 139 -> 10
                    140 -> 171; 141 -> 225; 142 -> 196; 143 -> 154; 144 -> 112; 145 -> 131; 146 -> 92; 147 -> 90; 148 -> 204; 149 -> 140
                    150 -> 137; 151 -> 199; 152 -> 35; 153 -> 74; 154 -> 230; 155 -> 86; 156 -> 17; 157 -> 161; 158 -> 16; 159 -> 193
                    160 -> 249; 161 -> 184; 162 -> 106; 163 -> 100; 164 -> 58; 165 -> 197; 166 -> 66; 167 -> 63; 168 -> 227; 169 -> 176
                    170 -> 221; 171 -> 95; 172 -> 116; 173 -> 45; 174 -> 1; 175 -> 113; 176 -> 3; 177 -> 85; 178 -> 89; 179 -> 42
                    180 -> 54; 181 -> 32; 182 -> 186; 183 -> 127; 184 -> 94; 185 -> 98; 186 -> 80; 187 -> 246; 188 -> 34; 189 -> 52
                    190 -> 180; 191 -> 247; 192 -> 4; 193 -> 36; 194 -> 145; 195 -> 23; 196 -> 164; 197 -> 79; 198 -> 148; 199 -> 50
                    200 -> 139; 201 -> 188; 202 -> 170; 203 -> 0; 204 -> 214; 205 -> 109; 206 -> 8; 207 -> 190; 208 -> 53; 209 -> 62
                    210 -> 134; 211 -> 40; 212 -> 6; 213 -> 206; 214 -> 208; 215 -> 111; 216 -> 48; 217 -> 77; 218 -> 104; 219 -> 179
                    220 -> 61; 221 -> 120; 222 -> 185; 223 -> 30; 224 -> 207; 225 -> 128; 226 -> 248; 227 -> 55; 228 -> 123; 229 -> 122
                    230 -> 14; 231 -> 117; 232 -> 232; 233 -> 43; 234 -> 238; 235 -> 243; 236 -> 252; 237 -> 81; 238 -> 224; 239 -> 82
                    240 -> 143; 241 -> 187; 242 -> 141; 243 -> 136; 244 -> 220; 245 -> 60; 246 -> 72; 247 -> 68; 248 -> 198; 249 -> 242
                    250 -> 233; 251 -> 163; 252 -> 175; 253 -> 235; 254 -> 192
                    else -> 236
                }
                // The low byte of seed xor salt keys even positions and the next byte keys odd
                // ones. Each has the offset subtracted and wraps into 0..255; for example, a byte
                // of 10 with offset 20 gives -10, which becomes 246.
                val mixed = seed xor salt
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // After each character, its key is rotated right by 3 within 8 bits and XORed with
                // the decoded character, so characters must be processed in order. For example, a
                // key of 1 rotates to 32 before the XOR.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Interning makes repeated lookups return the same String instance.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
