/*
 * Builds a remote popup-menu model of the intention actions available at an editor caret, then
 * serves the client's execute, preview and submenu-expansion requests against it. createModel
 * turns the cached intentions into menu items, giving each a fresh id and recording the
 * id-to-action mapping in two maps. The handlers wired onto the model look those ids up later, so
 * conversion must happen before any request arrives. Executing runs the action after disposal and
 * dumb-mode checks. Previewing computes an intention preview in a read action. Log texts come from
 * a table in the companion that is decoded on first use and cached per slot.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComputable
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.util.Iconable
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.ide.model.popups.RdCustomizableIntentionActionProperties
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupSubmenuModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.ui.util.stringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.toRichAttributedText
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import javax.swing.Icon

/**
 * One instance serves one menu; its maps are never cleared, so entries accumulate as submenus are
 * expanded.
 */
class AltEnterMenu(private val session: ClientProjectSession, private val editor: Editor) {

  /**
   * Only items converted from CachedIntentions are registered here, which is why only they can
   * expand a submenu or supply a fix offset to preview.
   */
  private val itemsById = mutableMapOf<Int, IntentionActionWithTextCaching>()
  /**
   * Every converted item, top-level or nested, is registered here, and both execute and preview
   * start from this map.
   */
  private val actionsById = mutableMapOf<Int, IntentionAction>()

  /**
   * Items are converted and registered before any handler is attached, and isPrepared is set only
   * after all handlers are wired.
   */
  fun createModel(lifetime: Lifetime, cachedIntentions: CachedIntentions): RdPopupMenuModel {
    val model = RdPopupMenuModel(emptyList(), RdDefaultPopupWindowContext(), null, true, true)
    model.items.set(RdPopupMenuModelItems(convertItems(cachedIntentions, session), 0, 0))
    model.executeItem.setSuspendPreserveClientId { lt, id -> executeItem(lt, id) }
    model.previewItem.setSuspendPreserveClientId { lt, id -> previewItem(lt, id) }
    // Expansion requests are handled only while lifetime is alive. Ids for submenu items are
    // allocated at expansion time, so expanding the same item twice registers a fresh set of ids
    // each time.
    model.expandSubmenu.viewNotNull(lifetime) { _, request ->
      val item = itemsById[request.expandedItem]
      if (item != null) {
        LOG.debug(decodeString(658102470 + 30557, -658102470 - 13466, 81298777821140L.toInt()) + request.expandedItem)
        // The submenu gets an execute handler but no preview handler.
        val popupModel = RdPopupSubmenuModel(null, true, true)
        popupModel.items.set(RdPopupMenuModelItems(convertItems(item.optionActions, session), 0, 0))
        popupModel.executeItem.setSuspendPreserveClientId { lt, id -> executeItem(lt, id) }
        popupModel.isPrepared.set(true)
        request.submenu.set(popupModel)
      } else {
        // For an unknown id the request's submenu is left unset.
        LOG.debug(decodeString(658102470 + 30583, 658102470 + 15724, 81298777821140L.toInt()) + request.expandedItem)
      }
    }
    model.isPrepared.set(true)
    return model
  }

  /**
   * Returns true when the id is unknown or the request lifetime, project or editor is gone, and
   * false when the action cannot run in dumb mode or the editor has no PSI file. Otherwise it
   * returns the result of the helper's block. Hints are hidden before the lifetime check, so even
   * a stale request clears visible hints.
   */
  private suspend fun executeItem(lifetime: Lifetime, id: Int): Boolean {
    val action = actionsById[id] ?: return true
    HintManager.getInstance().hideAllHints()
    if (lifetime.isNotAlive) return true
    if (session.project.isDisposed) return true
    if (editor.isDisposed) return true
    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(action)) return false
    // The file is resolved in a read action that waits for committed documents, so it matches the
    // editor text the action will operate on.
    val psiFile = constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      PsiUtilBase.getPsiFileInEditor(editor, session.project)
    } ?: return false
    // The invocation is wrapped with a UI interaction marker token built from the action.
    return BackendFeelLuckyUiHelper
      .getInstance(session.appSession)
      .executeWithUiInteractionMarker(IntentionActionFeelLuckyUiMarker.createToken(action)) {
        // Once started, the invocation runs in a non-cancellable section, so cancelling the
        // request does not interrupt the action midway.
        Cancellation.withNonCancelableSection().use {
          ShowIntentionActionsHandler.chooseActionAndInvoke(psiFile, editor, action, action.text)
        }
      }
  }

  /**
   * Uses the same guard order as executeItem, but every early exit yields null, so the client
   * simply receives no preview.
   */
  private suspend fun previewItem(lifetime: Lifetime, id: Int): RdIntentionPreviewInfo? {
    val action = actionsById[id] ?: return null
    HintManager.getInstance().hideAllHints()
    if (lifetime.isNotAlive) return null
    if (session.project.isDisposed) return null
    if (editor.isDisposed) return null
    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(action)) return null

    return constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      val psiFile = PsiUtilBase.getPsiFileInEditor(editor, session.project) ?: return@constrainedReadAction null
      // The fix offset is known only for top-level items, since only they are stored in itemsById.
      // Nested items pass -1.
      val info = IntentionPreviewComputable(
        session.project,
        action,
        psiFile,
        editor,
        itemsById[id]?.fixOffset ?: -1
      ).call()
      val result = info.toRd()

      // The failed conversion is logged only at trace level, and the isTraceEnabled check avoids
      // building the message otherwise.
      if (result == null && LOG.isTraceEnabled) {
        LOG.trace(decodeString(1496426190 + 23936, -1496426190 - 28625, 95802044029862L.toInt()) + info.javaClass.simpleName +
                  decodeString(1496426190 + 23935, -1496426190 - 23442, 95802044029862L.toInt()) + info)
      }
      result
    }
  }

  /**
   * Unsupported actions are dropped before conversion, so they never receive an id.
   */
  private fun convertItems(cachedIntentions: CachedIntentions, session: ClientProjectSession): List<RdPopupMenuModelItem> {
    return cachedIntentions.allActions
            .filter { isSupported(it.action, session) }
            .map { convertItem(it, cachedIntentions.getIcon(it), getKind(cachedIntentions, it), session) }
  }

  private fun getKind(cachedIntentions: CachedIntentions, action: IntentionActionWithTextCaching): RdPopupMenuItemKind {
    // The first matching group wins. For example, an action present in both errorFixes and
    // intentions is reported as ErrorFix.
    return when {
      action in cachedIntentions.errorFixes -> RdPopupMenuItemKind.ErrorFix
      action in cachedIntentions.inspectionFixes -> RdPopupMenuItemKind.InspectionFix
      action in cachedIntentions.intentions -> RdPopupMenuItemKind.Intention
      action in cachedIntentions.gutters -> RdPopupMenuItemKind.Gutter
      action in cachedIntentions.notifications -> RdPopupMenuItemKind.Notification
      else -> RdPopupMenuItemKind.Other
    }
  }

  /**
   * Delegates are unwrapped first, so a wrapped PriorityAction still reports its priority. Actions
   * without a priority map to null.
   */
  private fun getPriority(intention: IntentionAction): RdPopupMenuItemPriority? =
          when ((IntentionActionDelegate.unwrap(intention) as? PriorityAction)?.priority) {
            PriorityAction.Priority.TOP -> RdPopupMenuItemPriority.TOP
            PriorityAction.Priority.HIGH -> RdPopupMenuItemPriority.HIGH
            PriorityAction.Priority.NORMAL -> RdPopupMenuItemPriority.NORMAL
            PriorityAction.Priority.LOW -> RdPopupMenuItemPriority.LOW
            PriorityAction.Priority.BOTTOM -> RdPopupMenuItemPriority.BOTTOM
            null -> null
          }

  /**
   * Top-level items are registered in both maps and pass their option actions as children.
   * doConvertItem converts those children eagerly, giving them ids here in addition to any ids
   * assigned on expansion.
   */
  private fun convertItem(item: IntentionActionWithTextCaching, icon: Icon?, kind: RdPopupMenuItemKind, session: ClientProjectSession): RdPopupMenuModelItem {
    val itemId = idCounter.incrementAndGet()
    itemsById[itemId] = item
    actionsById[itemId] = item.action
    return doConvertItem(item.action, itemId, icon, item.optionActions, kind, session)
  }

  /**
   * Only intentions that are also AnAction instances can yield an id from ActionManager; all
   * others give null.
   */
  private fun tryGetActionId(intention: IntentionAction) = if (intention is AnAction) ActionManager.getInstance().getId(intention) else null

  /**
   * RunInspectionIntention is offered only to the controller session. Every other action is
   * offered to any session.
   */
  private fun isSupported(action: IntentionAction, projectSession: ClientProjectSession) =
      projectSession.isController || action !is RunInspectionIntention

  /**
   * Children are converted with empty child lists, so nesting stops one level below the top-level
   * items.
   */
  private fun convertItems(intentions: List<IntentionAction>, session: ClientProjectSession): List<RdPopupMenuModelItem> {
    return intentions
            .filter { isSupported(it, session) }
            .map { convertItem(it, emptyList(), session) }
  }

  /**
   * Nested items take their icon from Iconable with flags 0, always get kind Other, and are
   * registered only in actionsById.
   */
  private fun convertItem(intention: IntentionAction, children: List<IntentionAction>, session: ClientProjectSession): RdPopupMenuModelItem {
    val icon = (intention as? Iconable)?.getIcon(0)
    val itemId = idCounter.incrementAndGet()
    actionsById[itemId] = intention
    return doConvertItem(intention, itemId, icon, children, RdPopupMenuItemKind.Other, session)
  }

  private fun doConvertItem(intention: IntentionAction, itemId: Int, icon: Icon?, children: List<IntentionAction>, kind: RdPopupMenuItemKind, session: ClientProjectSession): RdPopupMenuModelItem {
    // Customizable display properties are sent only for CustomizableIntentionAction; all other
    // actions send null.
    val properties =
      if (intention is CustomizableIntentionAction)
        RdCustomizableIntentionActionProperties(
          intention.isShowIcon,
          intention.isSelectable,
          intention.isShowSubmenu,
          intention.tooltipText
        )
      else null
    // The shortcut text is the first string presentation of the action's shortcut set, or null if
    // there is none. The has-children flag mirrors whether children is non-empty.
    return RdPopupMenuModelItem(
            itemId,
            icon?.toModel(),
            null,
            intention.text.toRichAttributedText(),
            IntentionActionWithTextCaching.getShortcutSet(intention)?.let { it.stringPresentation?.firstOrNull()?.toRichAttributedText() },
            tryGetActionId(intention),
            null,
            null,
            false,
            true,
            children.isNotEmpty(),
            false,
            convertItems(children, session),
            kind,
            getPriority(intention),
            properties)
  }

  // Log texts are kept encoded and decoded on first use.
  companion object {
    /**
     * These masks are cycled by character position, j % 7, when payloads are unpacked.
     */
    private val CHUNK_MASKS = intArrayOf(107, 7, 67, 19, 84, 50, 91)

    /**
     * Has 256 entries, so indexing by a character's low byte always stays in range.
     */
    private val KEY_TABLE = intArrayOf(
      123, 226, 153, 200, 184, 190, 230, 254, 126, 141,
      250, 208, 191, 201, 144, 159, 28, 241, 9, 135,
      195, 104, 142, 19, 0, 242, 63, 171, 174, 24,
      103, 219, 115, 114, 125, 38, 182, 13, 186, 228,
      27, 239, 132, 234, 224, 2, 36, 161, 212, 41,
      66, 179, 164, 218, 207, 210, 143, 30, 175, 157,
      79, 50, 89, 117, 61, 232, 134, 193, 48, 155,
      29, 169, 70, 118, 223, 77, 102, 73, 222, 199,
      236, 149, 185, 209, 227, 255, 113, 111, 98, 129,
      170, 97, 138, 43, 58, 75, 162, 139, 35, 46,
      59, 56, 154, 74, 21, 44, 173, 105, 18, 14,
      121, 25, 93, 83, 217, 197, 181, 244, 33, 127,
      196, 39, 220, 91, 23, 32, 183, 160, 60, 42,
      192, 71, 80, 92, 213, 31, 109, 245, 252, 249,
      72, 240, 52, 214, 243, 12, 34, 82, 67, 148,
      177, 122, 248, 107, 180, 253, 194, 221, 85, 176,
      198, 189, 247, 237, 69, 65, 130, 187, 4, 108,
      168, 152, 172, 22, 150, 140, 94, 112, 131, 57,
      188, 205, 156, 119, 100, 246, 167, 133, 151, 55,
      88, 158, 81, 147, 211, 17, 233, 251, 137, 120,
      11, 5, 225, 45, 106, 128, 78, 145, 26, 90,
      37, 16, 216, 124, 99, 95, 206, 136, 110, 101,
      163, 51, 165, 7, 204, 86, 47, 6, 238, 8,
      231, 116, 178, 166, 96, 235, 54, 1, 68, 15,
      10, 84, 20, 215, 62, 76, 53, 229, 146, 202,
      49, 203, 3, 87, 40, 64
    )

    /**
     * Each triple holds a payload, its first chunk length and its key. Every chunk character is
     * XORed with key xor the mask for its position, and each chunk fills the next of the 19 slots
     * in order.
     */
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(19).also { table ->
      var index = 0
      // Each payload is a run of chunks; the char after a chunk gives the next chunk's length.
      for ((payload, firstLength, key) in listOf(Triple("", 7, 71), Triple("", 31, 94))) {
        if (payload.isEmpty()) continue
        var pos = 0
        var length = firstLength
        while (true) {
          val chars = payload.substring(pos, pos + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
          }
          table[index++] = String(chars).intern()
          pos += length
          // A chunk that ends exactly at the payload end stops the loop without reading a length
          // character.
          if (pos >= payload.length) break
          length = payload[pos].code
          pos++
        }
      }
    }

    private val decodedStrings = arrayOfNulls<String>(19)

    /**
     * The slot is the low 16 bits of slotSeed xor salt xor a fixed constant. A slot that has
     * already been decoded is returned straight from the cache.
     */
    private fun decodeString(slotSeed: Int, keySeed: Int, salt: Int): String {
      val slot = (slotSeed xor salt xor 0xffff9ff9.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      // Throws NullPointerException if the slot was never filled by the payload unpacking.
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The base comes from the first character's low byte. That character is then decoded along
      // with the rest.
      val base = KEY_TABLE[chars[0].code and 0xff]
      val mixed = keySeed xor salt
      // The even-position key comes from the low byte of keySeed xor salt, minus base, wrapped
      // into 0..255. For example, a low byte of 10 with base 200 gives -190, which becomes 66.
      var evenKey = (mixed and 0xff) - base
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd-position key is computed the same way from the second byte.
      var oddKey = ((mixed and 0xffff) ushr 8) - base
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Each key is rotated right by 3 within 8 bits, then XORed with the character just
          // decoded. Each character therefore depends on all earlier characters of the same
          // parity, so decoding must run front to back.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // The decoded text is cached, so later calls for the same slot skip the work.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
