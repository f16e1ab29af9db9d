package app.media

import G0.Z_2
import G0.i0_2
import G0.u0_2
import N.Y_2
import android.app.Notification
import android.content.Context
import android.graphics.RectF
import android.media.browse.MediaBrowser
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.SystemClock
import android.service.media.MediaBrowserService
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.Choreographer
import android.view.MenuItem
import androidx.appcompat.widget.ActionMenuView
import app.audio.q1_2
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.EventDispatcher
import java.util.concurrent.CopyOnWriteArrayList
import k0.j0_2
import n.D_2
import n.w_2
import o.F0_2
import o.X_2
import o.i1_2
import p4.A_2
import t0.I
import v0.F_2
import y1.M0_2
import y1.O0_2
import y1.Y1_2
import y1.r0_2
import y1.y0_2
import z1.C_2

/**
 * Which interface methods make sense depends on kind, because each method casts target to the type
 * it expects; calling one that doesn't match kind throws ClassCastException.
 */
open class DispatchingAdapter : n.j,
    F0_2,
    w_2,
    X_2,
    v0.n_2,
    w0.h_2,
    M0_2,
    O0_2,
    i0_2 {
    @JvmField
    val kind: Int
    @JvmField
    var target: Any?

    constructor(kind: Int) {
        this.kind = kind
        // Kinds without a case here get an empty SparseIntArray; kind 10 gets one null slot per
        // A_2 value.
        when (kind) {
            18 -> target = Choreographer.getInstance()
            10 -> target = Array<Float?>(A_2.values().size) { null }
            25 -> target = q1_2(5, 1f, false, 1)
            27 -> target = SparseArray<Any>()
            else -> target = SparseIntArray()
        }
    }
    constructor(target: Notification) {
        this.kind = 22
        this.target = target
    }
    /**
     * The Boolean is ignored and only picks this overload; target starts as null.
     */
    constructor(kind: Int, _unused: Boolean) {
        this.kind = kind
        this.target = null
    }
    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * Both paths require a non-null parentId. A null options, or an options whose a is null, is
     * passed on as a null bundle.
     */
    override fun r(i: Int, parentId: String?, options: r0_2?) {
        val service = this.target as y0_2
        if (options == null || options.a == null) {
            if (parentId == null) {
                throw IllegalArgumentException("parentId cannot be null in notifyChildrenChanged")
            }
            val impl = service.n
            impl.r(null, parentId)
            (impl.o as C_2).t.post(K.n_2(impl, parentId, null, 4))
            return
        }
        val bundle = options.a
        n0.C_2.a
        if (parentId == null) {
            throw IllegalArgumentException("parentId cannot be null in notifyChildrenChanged")
        }
        val impl = service.n
        impl.r(bundle, parentId)
        (impl.o as C_2).t.post(K.n_2(impl, parentId, bundle, 4))
    }

    override fun I(): Boolean { return true }

    override fun G(format: v0.k) {
        val eventDispatcher = (this.target as F_2).eventDispatcher
        eventDispatcher.a?.post(v0.h_2(eventDispatcher, format, 0))
    }

    override fun u(format: v0.k) {
        val eventDispatcher = (this.target as F_2).eventDispatcher
        eventDispatcher.a?.post(v0.h_2(eventDispatcher, format, 1))
    }

    override fun M(first: Long, second: Long, i: Int) {
        val eventDispatcher = (this.target as F_2).eventDispatcher
        eventDispatcher.a?.post(v0.h_2(eventDispatcher, i, first, second))
    }

    /**
     * This is one above Long.MIN_VALUE.
     */
    override fun o(first: Long, second: Long): Long { return -9223372036854775807L }
    override fun h(first: Long, second: Long): Long { return second }
    override fun k(first: Long, second: Long): Long { return 0L }
    override fun Q(value: Long): Long { return 1L }
    override fun R(first: Long, second: Long): Long { return 1L }
    override fun e(value: Long) {
        val eventDispatcher = (this.target as F_2).eventDispatcher
        eventDispatcher.a?.post(v0.h_2(eventDispatcher, value))
    }

    override fun P() {
        val wakeupListener = (this.target as F_2).getWakeupListener()
        if (wakeupListener != null) {
            (wakeupListener as I).a()
        }
    }

    override fun S(i: Int, value: Float) {}

    override fun w(source: G0.j0_2) {
        val period = this.target as z0.j
        period.D.w(period)
    }

    override fun A() {
        val renderer = this.target as F_2
        renderer.onRendererCapabilitiesChanged()
    }

    /**
     * A D_2 first closes the menu reached through z, then the optional callback gets the event.
     */
    override fun a(menu: n.l_2, closeAllMenus: Boolean) {
        if (menu is D_2) {
            menu.z.k().c(false)
        }
        val callback = (this.target as o.k).r
        callback?.a(menu, closeAllMenus)
    }

    override fun H() {
        val renderer = this.target as F_2
        renderer.onPositionDiscontinuity()
    }

    override fun x(first: Long, second: Long): Long {
        return 0L
    }

    override fun c(value: Long): Long {
        return 0L
    }

    override fun O(i: Int) {}
    override fun B(i: Int) {}
    override fun q() {
        val wakeupListener = (this.target as F_2).getWakeupListener()
        if (wakeupListener != null) {
            (wakeupListener as I).a.d0 = true
        }
    }

    override fun onAudioSessionIdChanged(i: Int) {
        val renderer = this.target as F_2
        // The loudness controller exists only on API 35 and up, and may still be null there.
        if (Build.VERSION.SDK_INT >= 35 && (renderer.loudnessCodecController != null)) {
            renderer.loudnessCodecController.b(i)
        }
        val eventDispatcher = renderer.eventDispatcher
        eventDispatcher.a?.post(A3.b_2(i, 7, eventDispatcher))
    }

    override fun E(exc: Exception) {
        n0.b_2.g("MediaCodecAudioRenderer", "Audio sink error", exc)
        val eventDispatcher = (this.target as F_2).eventDispatcher
        eventDispatcher.a?.post(v0.h_2(eventDispatcher, exc, 3))
    }

    /**
     * Kind 3 ignores this.
     */
    override fun J(menu: n.l_2) {
        when (this.kind) {
            3 -> {}
            else -> {
                val callback = (this.target as ActionMenuView).I ?: return
                callback.J(menu)
            }
        }
    }

    /**
     * Kind 3 dispatches the tab-selected event but always returns false. A tab with no key is
     * reported as "undefined".
     */
    override fun t(menu: n.l_2, menuItem: MenuItem): Boolean {
        when (this.kind) {
            3 -> {
                val listener = (this.target as a5.e_2).r
                if (listener != null) {
                    val bottomBarContentView = (listener as Z_2).o as S5.k
                    val screen = g6.h_2.g0(menuItem.itemId, bottomBarContentView.u)
                    var name: String? = null
                    val bottomTabsAccessoryContentView = screen as S5.e_2?
                    if (bottomTabsAccessoryContentView != null) {
                        if (bottomTabsAccessoryContentView.h0 != null) {
                            name = bottomTabsAccessoryContentView.h0?.getTabKey()
                        }
                    }
                    if (name == null) {
                        name = "undefined"
                    }
                    val eventEmitter = bottomBarContentView.`getEventEmitter$react_native_screens_release`()
                    (eventEmitter.c as EventDispatcher).dispatchEvent(
                        T5.b_2(W6.l_2.v(eventEmitter.b as ReactContext), eventEmitter.a, name)
                    )
                }
                return false
            }
            else -> {
                // Without N the item is left unhandled.
                val actionMenuView = (this.target as ActionMenuView).N ?: return false
                val toolbar = (actionMenuView as i1_2).n
                // menu providers get the first chance to handle the item
                val iterator = (toolbar.T.p as CopyOnWriteArrayList<*>).iterator()
                while (iterator.hasNext()) {
                    if ((iterator.next() as c0.A_2).a.o()) {
                        return true
                    }
                }
                // If no menu provider handled the item, it goes to V; with no V it is unhandled.
                val menuCallback = toolbar.V
                return if (menuCallback != null) (menuCallback as i.D_2).n.f.onMenuItemSelected(0, menuItem) else false
            }
        }
    }

    override fun i(menu: n.l_2, menuItem: MenuItem) {
        (this.target as n.f).s.removeCallbacksAndMessages(menu)
    }

    override fun onSkipSilenceEnabledChanged(enabled: Boolean) {
        val eventDispatcher = (this.target as F_2).eventDispatcher
        eventDispatcher.a?.post(J3.g_2(eventDispatcher, enabled, 6))
    }

    override fun n(menu: n.l_2): Boolean {
        val presenter = this.target as o.k
        // The presenter's own menu p is never forwarded; only other menus set L and reach r.
        if (menu === presenter.p) {
            return false
        }
        presenter.L = (menu as D_2).A.a
        return presenter.r?.n(menu) == true
    }

    override fun j() {
        (this.target as F_2).hasPendingReportedSkippedSilence = true
    }

    override fun p(value: Long): x0.j {
        return this.target as x0.j
    }

    override fun K(): Long {
        return 0L
    }

    /**
     * All pending callbacks are cleared first. The new one uses menu as its token, so i() can
     * cancel just this menu's callback.
     */
    override fun L(menu: n.l_2, item: n.n_2) {
        var path: n.e_2? = null
        val popup = this.target as n.f
        val handler = popup.s
        handler.removeCallbacksAndMessages(null)
        val eventList = popup.u
        val indexOf = eventList.indexOfFirst { (it as n.e_2).b === menu }
        // A menu not in u gets nothing posted, though the earlier callbacks stay cleared.
        if (indexOf == -1) {
            return
        }
        // path is the entry after menu, or null when menu is the last entry.
        if (indexOf < eventList.size - 1) {
            path = eventList[indexOf + 1] as n.e_2
        }
        handler.postAtTime(Y_2(this, path, item, menu, 1), menu, SystemClock.uptimeMillis() + 200L)
    }

    /**
     * Only the call that brings E down to 0 builds the groups; earlier calls just count down. The
     * first pass sizes the array and the second fills it in wrapper order, so wrappers with 2 and
     * 3 groups give 5 slots: the first wrapper's 2, then the other's 3.
     */
    open fun V() {
        val mediaPeriod = this.target as z0.j
        val period = mediaPeriod
        val remaining = --period.E
        if (remaining > 0) {
            return
        }
        var total = 0
        for (wrapper in period.G) {
            wrapper.g()
            total += wrapper.V.a
        }
        val groups = arrayOfNulls<j0_2>(total)
        var index = 0
        // g() runs before every read of V, in both passes.
        for (wrapper in mediaPeriod.G) {
            wrapper.g()
            val count = wrapper.V.a
            for (groupIndex in 0 until count) {
                wrapper.g()
                groups[index++] = wrapper.V.a(groupIndex)
            }
        }
        val trackGroups = u0_2(*groups)
        val updatedPeriod = mediaPeriod
        updatedPeriod.F = trackGroups
        val callback = mediaPeriod.D
        callback.F(mediaPeriod)
    }

    private fun U(menu: n.l_2) { }

    /**
     * The copy keeps later changes to the caller's bundle out of what k receives.
     */
    open fun T(bundle: Bundle) {
        val subscriptionCallback: Any? = this.target
        val parsedArgumentLists = subscriptionCallback as C5.F_2
        val bundle2 = Bundle(Bundle.EMPTY)
        bundle2.putAll(bundle)
        parsedArgumentLists.k(Y1_2(-1, bundle2))
    }

    /**
     * Only 0 and 1 are accepted; any other direction throws. Example: with only edges[0] set to
     * 4f, all four sides come out 4f.
     */
    open fun W(context: Context, layoutDirection: Int): RectF {
        @Suppress("UNCHECKED_CAST")
        val edges = this.target as Array<Float?>
        // each edge falls back to more general entries, then to 0
        return when (layoutDirection) {
            0 -> {
                RectF(
                    edges[5] ?: edges[1] ?: edges[7] ?: edges[0] ?: 0f,
                    edges[9] ?: edges[3] ?: edges[11] ?: edges[8] ?: edges[0] ?: 0f,
                    edges[6] ?: edges[2] ?: edges[7] ?: edges[0] ?: 0f,
                    edges[10] ?: edges[4] ?: edges[11] ?: edges[8] ?: edges[0] ?: 0f
                )
            }
            // The preference is read on every call and defaults to true. When true, the whole left
            // and right chains swap. When false, only slots 5 and 6 swap, while slots 1 and 2 stay
            // on their own sides.
            1 -> {
                if (context.getSharedPreferences("com.facebook.react.modules.i18nmanager.I18nUtil", 0)
                        .getBoolean("RCTI18nUtil_makeRTLFlipLeftAndRightStyles", true)
                ) {
                    RectF(
                        edges[6] ?: edges[2] ?: edges[7] ?: edges[0] ?: 0f,
                        edges[9] ?: edges[3] ?: edges[11] ?: edges[8] ?: edges[0] ?: 0f,
                        edges[5] ?: edges[1] ?: edges[7] ?: edges[0] ?: 0f,
                        edges[10] ?: edges[4] ?: edges[11] ?: edges[8] ?: edges[0] ?: 0f
                    )
                } else {
                    RectF(
                        edges[6] ?: edges[1] ?: edges[7] ?: edges[0] ?: 0f,
                        edges[9] ?: edges[3] ?: edges[11] ?: edges[8] ?: edges[0] ?: 0f,
                        edges[5] ?: edges[2] ?: edges[7] ?: edges[0] ?: 0f,
                        edges[10] ?: edges[4] ?: edges[11] ?: edges[8] ?: edges[0] ?: 0f
                    )
                }
            }
            else -> {
                throw IllegalArgumentException("Expected resolved layout direction")
            }
        }
    }

    /**
     * A List of Parcels and a single Parcel are both rewound before reading and recycled after.
     * Any other value, including null, sends a null result.
     */
    @Suppress("UNCHECKED_CAST")
    open fun X(list: Any?) {
        val result = this.target as MediaBrowserService.Result<Any?>
        if (list is List<*>) {
            val parcels = list as List<Parcel>
            // Each parcel is recycled as soon as its item is built, before the list is sent.
            val mediaItems = parcels.map { parcel ->
                parcel.setDataPosition(0)
                val item = MediaBrowser.MediaItem.CREATOR.createFromParcel(parcel)
                parcel.recycle()
                item
            }
            result.sendResult(mediaItems)
            return
        }

        if (list is Parcel) {
            list.setDataPosition(0)
            val item = MediaBrowser.MediaItem.CREATOR.createFromParcel(list)
            result.sendResult(item)
            list.recycle()
        } else {
            result.sendResult(null)
        }
    }
}
