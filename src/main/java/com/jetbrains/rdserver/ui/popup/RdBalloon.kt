/*
 * Adapts the platform Balloon interface to a session's remote UI model instead of painting a Swing
 * balloon. show() converts the content component into a BeBalloon, works out a positioning context
 * (editor text, editor gutter or a generic point) and puts the balloon into the shared beBalloons
 * map under a per-instance integer id. Each balloon owns a nested lifetime: subscriptions made in
 * show() are bound to it, and hideAndDispose ends it, notifies JBPopupListeners, removes the map
 * entry and disposes the object. Hiding can start from hide/dispose calls, from the model's
 * hideWithResult signal, or from removal of this balloon's key from the map. The companion holds
 * the id counter, the logger and the routine that builds trace messages from packed tables.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings

import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent
import javax.swing.JLayeredPane

/**
 * settings supplies the content component, which show converts, and the title that setTitle writes
 * back.
 */
class RdBalloon(private val session: ClientAppSession, private val settings: RdBalloonSettings) : Balloon {
    /**
     * Map shared by every balloon of the session, keyed by balloonRdMapId; this class both writes
     * its entry and watches it for removal.
     */
    private val beBalloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
    /**
     * Terminated only by hideAndDispose here; its termination is the "disposed" state reported by
     * wasFadedOut and isDisposed.
     */
    private val lifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
    private val lifetime = lifetimeDefinition.lifetime
    /**
     * Taken from the companion's AtomicInteger, so ids are distinct within the process; the first
     * balloon gets 1.
     */
    private val balloonRdMapId = idCounter.incrementAndGet()
    /**
     * Stays null until show succeeds, so revalidate before that fires nothing.
     */
    private var balloonBeModel: BeBalloon? = null

    /**
     * A set, so adding the same listener twice registers it once; copy-on-write iteration lets a
     * listener add or remove listeners while events are being fired.
     */
    private val myPopupListeners = CopyOnWriteArraySet<JBPopupListener>()
    private var myOnClickListener: ActionListener? = null

    /**
     * Blocks a second show, is cleared by hideAndDispose and is returned by wasFadedIn.
     */
    private var isShown = false
    /**
     * Kept so hideAndDispose removes the content from the same container it was added to.
     */
    private var showingContainer: ShowingContainer? = null

    override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) = show(PositionTracker.Static(target), preferredPosition)
    /**
     * A null pane throws at the !!; the balloon is anchored at the pane's top-left corner.
     */
    override fun show(pane: JLayeredPane?) = show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
    /**
     * Anchors at the component's centre using integer division, e.g. a 201x100 component gives the
     * point (100, 50).
     */
    override fun showInCenterOf(component: JComponent?) = component!!.size.let { show(RelativePoint(component, Point(it.width / 2, it.height / 2)), Balloon.Position.above) }

    /**
     * Each early return below leaves isShown false, fires no listener and publishes nothing, so a
     * later show can still succeed.
     */
    override fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
        // Shared as the salt for every trace message looked up in this method.
        val stringKey = 72730566469790L.toInt()
        logger.trace(decryptString(409724820 - 6665, -409724820 - -11394, stringKey))

        if(settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON) != null) {
            logger.trace(decryptString(409724820 - 6666, -409724820 - -5681, stringKey))
            return
        }

        if(settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG) != null) {
            logger.trace(decryptString(409724820 - 6663, 409724820 - 4227, stringKey))
            return
        }

        if (isShown) {
            logger.trace(decryptString(409724820 - 6664, -409724820 - 2692, stringKey))
            return
        }

        // Only a tracker whose component exists and is invisible stops the show; a null tracker or
        // null component passes this check.
        if (tracker?.component?.isVisible?.not() == true) {
            logger.trace(decryptString(409724820 - 6661, -409724820 - -1196, stringKey))
            return
        }

        // beforeShown is fired before any state changes, so listeners see the balloon not yet
        // shown.
        fireBeforeShown()
        isShown = true
        // The project comes from the tracker component's data context; with no tracker or
        // component, getInstance gets null.
        showingContainer = ShowingContainer.getInstance(tracker?.component?.let { DataManager.getInstance().getDataContext(it).getProject() })
        showingContainer?.add(settings.content)

        // The content is converted in the POPUP context against this balloon's lifetime, so the
        // converted model's subscriptions end when the balloon hides.
        val beBalloon = BeBalloon(BeBehaviorControl(settings.content.toBeModel(TrackOptions(session, context = BeConversionContext.POPUP), lifetime)), settings.toBeModel())
        // May leave the context unset, e.g. when the tracker or its recalculated location is null.
        beBalloon.enrichContext(tracker, preferredPosition)
        balloonBeModel = beBalloon

        // The Boolean sent by the model becomes the isOk passed to onClosed listeners.
        beBalloon.hideWithResult.advise(lifetime) { result ->
            val hideKey = 42627212199361L.toInt()
            logger.trace { decryptString(338160600 + 46313, -338291670 + 61188, hideKey) + result }
            hideAndDispose(result)
        }

        // The handler sees adds and removes of every key in the shared map, not just this
        // balloon's, so only removal of balloonRdMapId hides it. hideAndDispose ends the lifetime
        // before removing its own key, so that removal does not reach this handler; the isNotAlive
        // check would stop a repeat anyway.
        beBalloons.adviseAddRemove(lifetime) { operation, key, balloon ->
            val adviseKey = 130661090698704L.toInt()
            logger.trace { decryptString(404350950 + 22775, 404350950 + 9589, adviseKey) + operation + decryptString(404350950 + 22774, -404350950 - 7834, adviseKey) + key }
            if(key == balloonRdMapId && operation == AddRemove.Remove) {
                logger.trace { decryptString(404350950 + 22773, -404350950 - 37592, adviseKey) + key }
                hideAndDispose(false)
            } else {
                logger.trace(decryptString(404350950 + 22772, -404350950 - 10231, adviseKey))
            }
        }

        logger.trace { decryptString(409724820 - 6675, -409724820 - 3631, stringKey) + balloonRdMapId + decryptString(409724820 - 6676, 409724820 - 23171, stringKey) }
        // Written after both subscriptions exist, so a removal of this key made at any point
        // afterwards is caught by the handler above.
        beBalloons[balloonRdMapId] = beBalloon
        // A layout pass is requested only once the balloon is in the map.
        beBalloon.updateLayout.fire(Unit)

        // Published on the application message bus, after the model is in place.
        getBalloonListener().balloonShown(this)
    }

    private fun getBalloonListener(): BalloonListener {
        return ApplicationManager.getApplication().messageBus.syncPublisher(BalloonListener.TOPIC)
    }

    /**
     * Sets at most one positioning context on the balloon; every branch returns without setting
     * one when a required piece is missing.
     */
    private fun BeBalloon.enrichContext(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
        val pointTracker = tracker?.recalculateLocation(this@RdBalloon) ?: return
        val bePreferredPosition = BeUtil.toBePosition(preferredPosition)
        // For a static tracker the component comes from the recalculated RelativePoint rather than
        // from the tracker.
        val component = if(tracker is PositionTracker.Static<*>) pointTracker.originalComponent else tracker.component

        when(component) {
            is EditorComponentImpl -> {
                // The generic provider is tried first; its result is used only when it is already
                // an editor context, otherwise one is built from the editor below.
                val context = BeBackendContextProvider.getPointContext(session, pointTracker, null)

                if(context is BePopupPositionEditorContext) {
                    this.context.set(context)
                    return
                } else {
                    val editor = component.editor
                    // Without a text control id no context is set.
                    val controlId = editor.getTextControlId() ?: return

                    // When the editor holds an anchor position, its visual position is turned into
                    // a logical line, column and leansForward; otherwise a plain editor context is
                    // used.
                    val popupPositionContext = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)?.let {
                        val editorAnchor = editor.visualToLogicalPosition(it).let { logicalPosition -> BeEditorAnchor(logicalPosition.line, logicalPosition.column, logicalPosition.leansForward) }
                        BePopupPositionEditorAnchorContext(editorAnchor, controlId, bePreferredPosition)
                    } ?: BePopupPositionEditorContext(controlId, bePreferredPosition)

                    this.context.set(popupPositionContext)
                    return
                }
            }
            is EditorGutterComponentEx -> {
                // A gutter context needs an EditorImpl, its synchronizer and that synchronizer's
                // text control id; any missing one leaves the context unset.
                val editor = component.editor as? EditorImpl ?: return
                val synchronizer = BackendEditorHost.getSynchronizer(editor) ?: return
                val controlId = synchronizer.textControlId ?: return
                // The gutter line is the logical line under the tracked point.
                val line = editor.xyToLogicalPosition(pointTracker.originalPoint).line

                val context = BePopupPositionEditorGutterContext(line, textControlId = controlId, preferredPosition = bePreferredPosition)
                this.context.set(context)
                return
            }
            else -> {
                // Any other component relies on the provider, which may return null and leave the
                // context unset.
                val context = BeBackendContextProvider.getPointContext(session, pointTracker, preferredPosition = bePreferredPosition) ?: return
                this.context.set(context)
                return
            }
        }
    }

    /**
     * Position comes from the context sent with the model, so bounds passed here are ignored.
     */
    override fun setBounds(bounds: Rectangle?) {
    }

    override fun addListener(listener: JBPopupListener) {
        myPopupListeners.add(listener)
    }

    /**
     * Each listener gets its own event object.
     */
    private fun fireBeforeShown() {
        for (handler in myPopupListeners) {
            val evt = LightweightWindowEvent(this)
            handler.beforeShown(evt)
        }
    }

    private fun fireOnClosed(isOk: Boolean) {
        for (handler in myPopupListeners) {
            val evt = LightweightWindowEvent(this, isOk)
            handler.onClosed(evt)
        }
    }

    override fun hide() {
        logger.trace(decryptString(220197600 - 62496, -220066530 - 39606, 105050384964570L.toInt()))
        hideAndDispose(false)
    }

    override fun hide(ok: Boolean) {
        val stringKey = 81914004640688L.toInt()
        logger.trace(decryptString(-388360410 - 8317, -388360410 - 27915, stringKey) + ok + decryptString(-388360410 - 8318, 388360410 + 30198, stringKey))
        hideAndDispose(ok)
    }

    /**
     * Runs for hide, dispose and model-initiated hides. Order: clear isShown, detach the content,
     * end the lifetime (dropping the subscriptions and converted content model), tell onClosed
     * listeners, remove the map key, then dispose. A hide before show still ends the lifetime and
     * fires onClosed.
     */
    private fun hideAndDispose(isOk: Boolean) {
        val stringKey = 109114289537954L.toInt()
        logger.trace(decryptString(-645388680 - -45, 645388680 - 4409, stringKey) + isOk)

        // Makes repeat calls no-ops, such as the one that follows from Disposer.dispose(this)
        // calling dispose(), which comes back here.
        if (lifetimeDefinition.isNotAlive) {
            logger.trace(decryptString(-645388680 - -44, -645388680 - -17029, stringKey))
            return
        }

        logger.trace(decryptString(-645388680 - -47, -645388680 - -649, stringKey))
        isShown = false
        showingContainer?.remove(settings.content)
        logger.trace(decryptString(-645388680 - -46, -645388680 - 4614, stringKey))
        lifetimeDefinition.terminate()
        fireOnClosed(isOk)

        logger.trace(decryptString(-645388680 - -41, 645388680 + 9545, stringKey) + balloonRdMapId + decryptString(-645388680 - -40, -645388680 - -20809, stringKey))
        beBalloons.remove(balloonRdMapId)

        Disposer.dispose(this)
    }

    override fun setAnimationEnabled(enabled: Boolean) {
    }

    /**
     * Nothing is laid out locally, so the size reported is zero.
     */
    override fun getPreferredSize(): Dimension {
        return Dimension(0, 0)
    }

    override fun wasFadedIn(): Boolean {
        return isShown
    }

    /**
     * Becomes true only once hideAndDispose has ended the lifetime, whether or not the balloon was
     * ever shown.
     */
    override fun wasFadedOut(): Boolean {
        return lifetime.isNotAlive
    }

    override fun isDisposed(): Boolean {
        return lifetime.isNotAlive
    }

    /**
     * Stored in settings, which show turns into the model through settings.toBeModel.
     */
    override fun setTitle(value: String?) {
        settings.title = value
    }

    override fun dispose() = hideAndDispose(false)

    override fun revalidate() {
        balloonBeModel?.updateLayout?.fire(Unit)
    }

    /**
     * The tracker argument is ignored; as in revalidate(), only a layout pass is requested.
     */
    override fun revalidate(tracker: PositionTracker<Balloon>) {
        balloonBeModel?.updateLayout?.fire(Unit)
    }

    fun setOnClickListener(onClickListener: ActionListener?) {
        myOnClickListener = onClickListener
    }

    companion object {
        // Per-position masks applied to the packed string blocks
        private val ENTRY_MASKS = intArrayOf(95, 99, 67, 120, 22, 76, 96)

        // Substitution table selected by the first character of an entry
        private val OFFSET_TABLE = intArrayOf(
            70, 145, 89, 31, 40, 213, 151, 71, 7, 228,
            141, 142, 98, 109, 199, 243, 181, 84, 234, 51,
            128, 14, 27, 200, 131, 13, 21, 242, 25, 237,
            6, 218, 74, 34, 33, 23, 9, 187, 87, 226,
            35, 134, 117, 97, 81, 66, 83, 93, 77, 48,
            20, 225, 108, 24, 186, 166, 220, 59, 192, 190,
            143, 188, 153, 115, 136, 227, 193, 154, 244, 73,
            57, 163, 133, 194, 132, 123, 172, 52, 69, 222,
            236, 62, 138, 246, 37, 147, 10, 56, 196, 212,
            5, 114, 121, 72, 88, 156, 47, 144, 26, 95,
            250, 65, 105, 28, 229, 8, 150, 240, 170, 125,
            36, 245, 207, 86, 54, 29, 168, 104, 135, 183,
            195, 217, 110, 255, 94, 174, 12, 232, 159, 248,
            124, 82, 253, 76, 178, 102, 2, 39, 96, 53,
            182, 169, 205, 78, 30, 180, 249, 92, 148, 216,
            171, 22, 224, 175, 221, 18, 90, 46, 16, 118,
            197, 167, 201, 140, 223, 231, 254, 160, 185, 116,
            15, 55, 0, 233, 67, 173, 111, 130, 214, 215,
            206, 126, 184, 239, 157, 208, 179, 241, 211, 113,
            252, 19, 38, 44, 158, 75, 122, 79, 189, 202,
            112, 176, 45, 49, 106, 230, 103, 139, 107, 155,
            165, 58, 101, 191, 85, 219, 177, 127, 63, 43,
            119, 209, 120, 149, 80, 210, 60, 129, 4, 251,
            99, 146, 42, 198, 161, 137, 238, 50, 247, 164,
            68, 91, 152, 1, 61, 203, 100, 41, 11, 32,
            235, 162, 3, 64, 204, 17
        )

        /**
         * Filled once when the companion is initialised; decryptString reads entries by slot and
         * keeps its results in decodedStrings.
         */
        private val encodedStrings: Array<String?> = unpackStrings()
        /**
         * Cache of finished messages, indexed by the same slot as encodedStrings.
         */
        private val decodedStrings = arrayOfNulls<String>(31)

        private val logger = logger<RdBalloon>()
        private val idCounter = AtomicInteger()

        // Splits two packed blocks of length-prefixed entries and unmasks each entry with its block key
        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(31)
            var count = 0
            for ((packed, firstLength, blockKey) in listOf(Triple("", 7, 113), Triple("", 28, 90))) {
                if (packed.isEmpty()) continue
                var length = firstLength
                var start = 0
                while (true) {
                    val chars = packed.substring(start, start + length).toCharArray()
                    for (i in chars.indices) {
                        // Each character is XORed with the block key combined with the mask for
                        // its position modulo 7, so the mask sequence repeats every seven
                        // characters.
                        chars[i] = (chars[i].code xor (blockKey xor ENTRY_MASKS[i % 7])).toChar()
                    }
                    strings[count++] = String(chars).intern()
                    val next = start + length
                    if (next >= packed.length) break
                    length = packed[next].code
                    start = next + 1
                }
            }
            return strings
        }

        /**
         * Maps index and salt to a slot in the low 16 bits, which must fall inside the 31 entries,
         * and decodes that entry once, caching it. Two rolling 8-bit keys start from the low and
         * second bytes of key xor salt, each reduced by a table offset chosen by the first
         * character, wrapping below zero: 10 minus 200 gives -190, then 66.
         */
        private fun decryptString(index: Int, key: Int, salt: Int): String {
            val slot = (index xor salt xor 0xffffe517L.toInt()) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                val offset = OFFSET_TABLE[chars[0].code and 0xff]
                val mixed = key xor salt
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    // Even positions use one key and odd positions the other; after each character
                    // its key is rotated right by three bits within a byte (1 becomes 32) and
                    // XORed with the character just produced.
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
