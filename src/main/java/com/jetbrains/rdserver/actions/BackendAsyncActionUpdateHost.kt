/*
 * Turns a SuspendingUpdateSession's caches into the three lists of a client's expand-group
 * response: presentations by action id, child lists by group id, and inline actions by action id.
 * dumpUpdateSessionCaches visits each cached entry and skips actions the client never receives. It
 * names each remaining action and sorts the entry by comparing its cache key with strings from
 * decodeString. Groups that have cached children but no cached presentation get one computed
 * afterwards, concurrently. checkResultForTargetGroup then logs an error when the target produced
 * nothing. The key and message strings are kept encoded and are decoded lazily into a per-slot
 * cache.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Per-position XOR keys used when unpacking the encoded string table
private val STRING_TABLE_XOR = intArrayOf(68, 100, 19, 34, 76, 120, 82)

// Key offsets selected by the first character of an encoded string
private val STRING_KEY_OFFSETS = intArrayOf(
  209, 184, 211, 199, 131, 253, 153, 219, 11, 114, 249, 120, 205, 195, 179, 252,
  156, 109, 101, 154, 34, 188, 46, 142, 22, 215, 4, 122, 118, 56, 251, 99,
  80, 91, 21, 218, 96, 214, 145, 172, 126, 183, 42, 227, 152, 69, 221, 74,
  54, 247, 201, 171, 77, 163, 75, 139, 220, 50, 137, 135, 192, 242, 51, 187,
  210, 173, 241, 223, 175, 90, 32, 16, 144, 207, 239, 216, 133, 157, 53, 61,
  212, 7, 45, 30, 71, 36, 233, 224, 66, 79, 147, 72, 169, 3, 161, 202,
  222, 254, 27, 138, 111, 244, 140, 194, 170, 105, 37, 203, 103, 206, 116, 235,
  168, 231, 132, 177, 125, 24, 248, 180, 95, 106, 26, 89, 19, 182, 1, 20,
  67, 151, 237, 164, 31, 100, 68, 84, 13, 57, 52, 83, 197, 55, 208, 236,
  141, 35, 119, 47, 127, 178, 117, 43, 213, 232, 44, 243, 191, 40, 185, 250,
  94, 129, 41, 59, 225, 73, 121, 33, 107, 149, 49, 60, 146, 113, 15, 18,
  123, 234, 93, 255, 70, 246, 143, 229, 14, 189, 78, 165, 29, 48, 174, 110,
  245, 115, 0, 58, 23, 230, 10, 228, 159, 102, 226, 160, 200, 82, 17, 176,
  12, 28, 6, 76, 62, 86, 85, 196, 104, 98, 65, 8, 39, 190, 198, 64,
  193, 166, 167, 186, 130, 240, 38, 108, 88, 81, 155, 136, 112, 238, 9, 5,
  63, 181, 25, 124, 2, 92, 217, 128, 134, 87, 150, 148, 204, 97, 162, 158,
)

/**
 * Filled during initialization by readStringSegment; decodeString reads it by slot.
 */
private val encodedStrings: List<String> = ArrayList<String>(15).also {
  // Each call appends one segment's strings, so the second segment's strings follow the first
  // segment's strings in the list.
  readStringSegment("", '/'.code, 105, it)
  readStringSegment("", '\u001a'.code, 93, it)
}

/**
 * Decoded strings by slot; a slot is decoded once and afterwards served from here.
 */
private val decodedStrings = arrayOfNulls<String>(15)

/**
 * A key for a list of actions, named by decodeString.
 */
private val CompositeIdWrapperGroupKey = Key.create<List<AnAction>>(decodeString(-1148173200 - -3287, 1148173200 - 6199, 3439120622791L.toInt()))

/**
 * Logs under BackendAsyncActionHost's category rather than a category of its own.
 */
private val LOG = Logger.getInstance(BackendAsyncActionHost::class.java)

// A segment holds length-prefixed strings; the first length is passed in separately
private fun readStringSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
  if (data.isEmpty()) return
  var length = firstLength
  var position = 0
  // Length-prefixed walk: with firstLength 3 and data of 6 chars, chars 0 to 2 form a string, char
  // 3 gives the next length, say 2, and chars 4 to 5 form the next string; position reaches 6 and
  // the loop stops.
  while (true) {
    val chars = data.substring(position, position + length).toCharArray()
    for (index in chars.indices) {
      // Each char is XORed with key XOR the table entry for its index mod 7, so the mask repeats
      // every seven chars and restarts with each string.
      chars[index] = (chars[index].code xor (key xor STRING_TABLE_XOR[index % 7])).toChar()
    }
    out.add(String(chars).intern())
    position += length
    // A length that runs past the end makes substring throw StringIndexOutOfBoundsException.
    if (position >= data.length) break
    length = data[position].code
    position++
  }
}

private fun decodeString(index: Int, seed: Int, salt: Int): String {
  // The slot is index XOR salt XOR a fixed mask, cut to 16 bits; callers choose index and salt so
  // that they land on the slot they want.
  val slot = (index xor salt xor 0x758d) and 0xffff
  decodedStrings[slot]?.let { return it }
  val chars = encodedStrings[slot].toCharArray()
  // The first encoded char, cut to a byte, picks the offset from STRING_KEY_OFFSETS.
  val offset = STRING_KEY_OFFSETS[chars[0].code and 0xff]
  val mixed = seed xor salt
  // The starting keys are the low byte and the second byte of seed XOR salt, each minus the offset
  // and wrapped into 0..255. For example, a low byte of 10 with offset 20 gives -10, which becomes
  // 246.
  var evenKey = (mixed and 0xff) - offset
  if (evenKey < 0) evenKey += 256
  var oddKey = ((mixed and 0xffff) ushr 8) - offset
  if (oddKey < 0) oddKey += 256
  // Even and odd positions keep separate running keys. After each char is decoded, its key is
  // rotated right by three within a byte and XORed with that decoded char, so each mask depends on
  // the earlier chars of the same parity.
  for (i in chars.indices) {
    if (i % 2 == 0) {
      chars[i] = (chars[i].code xor evenKey).toChar()
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
    }
    else {
      chars[i] = (chars[i].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
    }
  }
  val decoded = String(chars).intern()
  decodedStrings[slot] = decoded
  return decoded
}

/**
 * Reads caches that the caller has already filled. The lists follow visit order, and computed
 * group presentations are appended after the cached ones.
 */
suspend fun dumpUpdateSessionCaches(
  updateSession: SuspendingUpdateSession,
  session: ClientAppSession,
  converter: BackendActionConverter,
  options: BackendActionConverter.Options,
  targetGroup: ActionGroup?,
): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {
  // Fetched once before the visit; serviceAsync suspends instead of blocking.
  val actionsIdHolder = session.serviceAsync<DynamicActionsIdHolder>()

  // Ids that received a cached presentation, used later to find groups still lacking one.
  val presentationSet = hashSetOf<String>()
  // Groups by id, kept so that their missing presentations can be computed after the visit.
  val actionsById = hashMapOf<String, AnAction>()

  val presentations = mutableListOf<ActionIdAndPresentationModel>()
  val childrenList = mutableListOf<GroupIdAndChildrenModel>()
  val inlineActions = mutableListOf<GroupIdAndChildrenModel>()

  updateSession.visitCaches { action, key, value ->
    // separators, empty actions, wrapper groups and frontend-only actions are not dumped
    if (action is Separator || action is EmptyAction || action is CompositeIdWrapperGroup) return@visitCaches
    if ((action as? ActionRemoteBehaviorSpecification)?.behavior === ActionRemoteBehavior.FrontendOnly) return@visitCaches
    // Uses the same id order as BackendActionConverter.createModel, so an action gets the same id
    // in its own entry and in its parent's child list.
    val actionId: String = BackendActionIdProvider.getId(action, session)
                           ?: (action as? ActionWithMergeId)?.mergeId
                           ?: actionsIdHolder.getOrCreateId(action)
    // A presentation entry: its model is added and its id recorded; without an inline-actions
    // property, handling of the entry ends there.
    if (key == decodeString(1833145020 - 1462, -1833145020 - -585, 47882128586882L.toInt())) {
      val presentation = value as Presentation
      presentations.add(ActionIdAndPresentationModel(actionId, presentation.toModel(action)))
      presentationSet.add(actionId)
      @Suppress("UNCHECKED_CAST")
      val inlineList = presentation.getClientProperty(ActionUtil.INLINE_ACTIONS) as List<AnAction>? ?: return@visitCaches
      // Inline actions held in the presentation's client property become a separate list under the
      // action's id.
      inlineActions.add(GroupIdAndChildrenModel(actionId, inlineList.mapNotNull { converter.createModel(it, options) }))
    }
    else if (key == decodeString(1833145020 - 1463, -1833145020 - -1186, 47882128586882L.toInt())) {
      val actions = value as List<AnAction>
      childrenList.add(GroupIdAndChildrenModel(actionId, actions.mapNotNull {
        // Frontend-only children are dropped here, rather than being sent as the Frontend models
        // that createModel would make for them.
        when {
          (it as? ActionRemoteBehaviorSpecification)?.behavior === ActionRemoteBehavior.FrontendOnly -> null
          else -> converter.createModel(it, options)
        }
      }))
      // Only groups that have a child list are remembered, both for the presentation step and for
      // the target check.
      actionsById[actionId] = action
    }
  }
  // coroutineScope returns only after every async finishes; a failure in one cancels the others
  // and is rethrown.
  coroutineScope {
    // groups without a cached presentation get theirs computed concurrently
    presentations.addAll(childrenList.filter { it.id !in presentationSet }.map { model ->
      async {
        // Never null, since every id in childrenList was put into actionsById together with its
        // entry.
        val action = actionsById[model.id]!!
        val presentation = updateSession.presentationSuspend(action)
        ActionIdAndPresentationModel(model.id, presentation.toModel(action))
      }
    }.awaitAll())
  }

  if (targetGroup != null) {
    checkResultForTargetGroup(targetGroup, session, presentations, childrenList, actionsById)
  }
  return Triple(presentations, childrenList, inlineActions)
}

/**
 * Logs an error in two cases: nothing at all was dumped, or a group among the target's actions has
 * no child list. Those actions are a wrapper's wrapped actions, or else the target itself.
 */
private fun checkResultForTargetGroup(targetGroup: ActionGroup, session: ClientAppSession, presentations: MutableList<ActionIdAndPresentationModel>, children: MutableList<GroupIdAndChildrenModel>, childrenMap: HashMap<String, AnAction>) {
  if (presentations.isEmpty() && children.isEmpty()) {
    // A wrapper is named by its composite id, and any other group by its action id, which may be
    // null.
    val groupId = (targetGroup as? CompositeIdWrapperGroup)?.id ?: BackendActionIdProvider.getId(targetGroup, session)
    LOG.error(decodeString(258207900 + 31367, 258207900 + 33294, 129815644741295L.toInt()) + targetGroup.javaClass.name + decodeString(258207900 + 31364, 258207900 + 20274, 129815644741295L.toInt()) + groupId)
  } else {
    val noResultActions = (targetGroup as? CompositeIdWrapperGroup)?.actions ?: listOf(targetGroup)
    // Non-group actions are skipped; groups without a registered or session id are dropped too,
    // because getId returns null for them.
    val noResultActionsStr = noResultActions.asSequence().filterIsInstance<ActionGroup>()
      .mapNotNull { action -> BackendActionIdProvider.getId(action, session).takeIf { childrenMap[it] == null } }
      .joinToString(decodeString(258207900 + 31370, 258207900 + 24847, 129815644741295L.toInt()))
    // An empty string means every checked group had its children dumped.
    if (noResultActionsStr.isNotEmpty()) {
      LOG.error(decodeString(258207900 + 31371, 258207900 + 19938, 129815644741295L.toInt()) + noResultActionsStr)
    }
  }
}
