// Stand-in for the rd protocol's generated popup-menu models (host code): a menu of items the client shows, its
// calls to execute and preview an item, and its submenus expanded on request.
package com.jetbrains.ide.model.popups

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.RdRichAttributedText
import com.jetbrains.rd.ui.icons.IconModel
import com.jetbrains.rd.util.reactive.Property

/**
 * Plain holders: a menu's items start as null and its prepared flag as false, and its execute and
 * preview calls throw until a handler is set on them.
 */
enum class RdPopupMenuItemKind { ErrorFix, InspectionFix, Intention, Gutter, Notification, Other }
enum class RdPopupMenuItemPriority { TOP, HIGH, NORMAL, LOW, BOTTOM }

data class RdCustomizableIntentionActionProperties(val showIcon: Boolean, val selectable: Boolean, val showSubmenu: Boolean, val tooltipText: String?)

data class RdPopupMenuModelItem(
  val id: Int,
  val icon: IconModel?,
  val selectedIcon: IconModel?,
  val text: RdRichAttributedText,
  val shortcut: RdRichAttributedText?,
  val actionId: String?,
  val description: String?,
  val tooltip: String?,
  val isSelected: Boolean,
  val isEnabled: Boolean,
  val hasSubmenu: Boolean,
  val isSeparator: Boolean,
  val children: List<RdPopupMenuModelItem>,
  val kind: RdPopupMenuItemKind,
  val priority: RdPopupMenuItemPriority?,
  val customizableProperties: RdCustomizableIntentionActionProperties?,
)

data class RdPopupMenuModelItems(val items: List<RdPopupMenuModelItem>, val selectedIndex: Int, val firstVisibleIndex: Int)

open class RdPopupWindowContext
class RdDefaultPopupWindowContext : RdPopupWindowContext()

sealed class RdIntentionPreviewInfo
data class RdIntentionPreviewHtml(val html: String) : RdIntentionPreviewInfo()
data class RdIntentionPreviewDiff(val fileName: String, val originalText: String, val modifiedText: String) : RdIntentionPreviewInfo()

open class RdPopupSubmenuModel(val title: String?, val speedSearch: Boolean, val closeOnExecute: Boolean) {
  val items = Property<RdPopupMenuModelItems?>(null)
  val executeItem = RdCall<Int, Boolean>()
  val isPrepared = Property(false)
}

class RdExpandSubmenuRequest(val expandedItem: Int) {
  val submenu = Property<RdPopupSubmenuModel?>(null)
}

class RdPopupMenuModel(
  val header: List<RdPopupMenuModelItem>,
  val windowContext: RdPopupWindowContext,
  title: String?,
  speedSearch: Boolean,
  closeOnExecute: Boolean,
) : RdPopupSubmenuModel(title, speedSearch, closeOnExecute) {
  val previewItem = RdCall<Int, RdIntentionPreviewInfo?>()
  val expandSubmenu = Property<RdExpandSubmenuRequest?>(null)
}
