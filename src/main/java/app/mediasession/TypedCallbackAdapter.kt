package app.mediasession

import android.content.ClipData
import android.media.session.MediaController
import android.media.session.MediaSession
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.RemoteException
import android.util.Log
import android.view.Surface
import android.view.View

import com.norrivo.kotlinaudio.players.components.MediaFactory

import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

import G0.A_2
import G0.v_2

import o.V0

import y1.L1_2
import y1.M0_2
import y1.Q1_2
import y1.U1_2
import y1.W1_2
import y1.X0_2
import y1.X1_2
import y1.a2_2

// One instance serves a single callback; [kind] selects the behaviour and [target] holds the object it works on.
class TypedCallbackAdapter(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) :
    J0.p_2<J0.h_2>,
    V0,
    com.facebook.react.uimanager.Z_2,
    n2.f<Any?>,
    m5.i_2,
    O0.g_2,
    androidx.media3.exoplayer.mediacodec.y_2<Any?>,
    J.b_2<Any?>,
    q0.g_2,
    n0.j<Any?>,
    s0.i_2<s0.j>,
    n0.o_2,
    o0.t_2,
    y1.p0_2,
    X0_2 {

    /**
     * Only the payload is kept; invoke reads it in its final branch, since kind 21 has no branch
     * of its own.
     */
    constructor(event: u0.b_2?, info: v_2?, payload: A_2?, error: IOException?, canceled: Boolean) : this(21, payload)

    constructor(event: u0.b_2?, payload: Any?, timeMs: Long) : this(20, payload)

    constructor(event: u0.b_2?, counters: t0.f?) : this(19, counters)

    override fun a(rendererIndex: Int, group: k0.j0_2, support: IntArray?): y5.g0_2<J0.h_2> {
        val params = target as J0.k
        val builder = y5.O_2.k<J0.h_2>()
        for (trackIndex in 0 until group.a) {
            // support must hold at least group.a entries, one per track index.
            builder.a(J0.h_2(rendererIndex, group, trackIndex, params, support!![trackIndex]))
        }
        return builder.f()
    }

    @Suppress("UNCHECKED_CAST")
    override fun accept(value: Any?) {
        when (kind) {
            12 -> {
                val decoder = target as l1.h_2
                val cue = value as l1.a_2
                val timed = l1.g_2(cue.b, P2.h_2.e(cue.a, cue.c))
                decoder.c.add(timed)
                val threshold = decoder.j
                // Every cue is stored in decoder.c. It is passed on only when j holds this value
                // or the cue's d reaches j.
                if (threshold == -9223372036854775807L || cue.d >= threshold) {
                    decoder.a(timed)
                }
            }
            // Every kind except 12 and 13 sets the video surface, and target may be null here.
            13 ->
                (target as y5.L_2<Any?>).a(value as l1.a_2)
            else ->
                (value as Q1_2).setVideoSurface(target as Surface?)
        }
    }

    override fun apply(value: Any?): Boolean {
        val uri = target as Uri
        val key = value as i2.a_2
        return key.a(uri)
    }

    override fun b(time: Long, input: n0.v_2?) {
        when (kind) {
            // Kind 24 uses e; every other kind uses f on the same data.
            24 ->
                O0.b_2.e(time, input, (target as v1.B_2).c)
            else ->
                O0.b_2.f(time, input, (target as v1.B_2).c)
        }
    }

    override fun c(buffer: s0.j?) {
        val decoder = target as m1.i_2
        val outputBuffer: l1.j = buffer as m1.h_2
        // Cleared before going back into decoder.b, so a reused buffer starts empty.
        outputBuffer.clear()
        decoder.b.add(outputBuffer)
    }

    override fun d(time: Long): Long {
        val seekMap = target as O0.v_2
        // Scales by e over 1,000,000 and clamps to 0..j-1. For example, time 2,500,000 with e
        // 48,000 gives 120,000.
        return n0.C_2.j(time * seekMap.e / 1000000L, 0L, seekMap.j - 1L)
    }

    override fun e(value: Any?): Int {
        val format = target as k0.o_2
        val codecInfo = value as androidx.media3.exoplayer.mediacodec.r_2
        val codecType = codecInfo.b
        // The codec must match either format.n or the type z_2.b derives. Both c and d must also
        // accept the format for a result of 1.
        if (codecType != format.n && codecType != androidx.media3.exoplayer.mediacodec.z_2.b(format)) {
            return 0
        }
        if (codecInfo.c(format, false) && codecInfo.d(format)) {
            return 1
        }
        return 0
    }

    @Suppress("UNCHECKED_CAST")
    override fun f(): Boolean {
        when (kind) {
            2 -> {
                val owner = target as M5.b_2
                val callback: V0? = owner.x0
                // A null x0 counts as not handled. The pending entries are cancelled whatever the
                // callback returns.
                val handled = callback?.f() ?: false
                val state = owner.z0
                if (state.b) {
                    for (cancellable in (state.e as M5.a_2).b as CopyOnWriteArrayList<c.c_2>) {
                        cancellable.cancel()
                    }
                    state.b = false
                }
                return handled
            }
            else -> {
                M5.j0_2.r(target as M5.j0_2)
                return false
            }
        }
    }

    override fun g(controller: y1.d0_2) {
        when (kind) {
            26 -> {
                val update = target as X1_2
                // The update applies only when d() holds and k is empty, and only if its c is
                // newer than the current one and L1_2.a accepts it.
                if (controller.d() && controller.k.isEmpty()) {
                    val current: X1_2 = controller.p.c
                    if (current.c < update.c && L1_2.a(update, current)) {
                        controller.p = controller.p.j(update)
                    }
                }
            }
            else -> {
                val connection = target as y1.i_2
                val sessionInfo: a2_2 = controller.e
                // A second connection result releases the controller instead of overwriting state.
                if (controller.D != null) {
                    n0.b_2.f(
                        "MCImplBase",
                        "Cannot be notified about the connection result many times. Probably a bug or malicious app.",
                    )
                    controller.n().release()
                } else {
                    val binder = connection.c
                    val buttons = connection.n
                    val extras: Bundle = connection.i
                    controller.D = binder
                    controller.q = connection.d
                    controller.v = connection.e
                    val firstCommands = connection.f
                    val secondCommands = connection.g
                    controller.w = firstCommands
                    controller.x = secondCommands
                    val commands: k0.U_2 = y1.d0_2.h(firstCommands, secondCommands)
                    controller.y = commands
                    val layout: y5.O_2 = connection.k
                    controller.r = layout
                    val otherButtons = connection.l
                    controller.s = otherButtons
                    // This must come after v and y are set, since it reads controller.v; B below
                    // also reads r, v and y.
                    val resolved = y1.d0_2.C(otherButtons, layout, controller.v, commands, extras)
                    controller.t = resolved
                    controller.u = y1.d0_2.B(resolved, controller.r, extras, controller.v, controller.y)
                    val mapBuilder = E.d_2(4)
                    for (index in 0 until buttons.size) {
                        val button = buttons.get(index) as y1.b_2
                        val command: U1_2? = button.a
                        // Only buttons whose command has a equal to 0 are keyed by b.
                        if (command != null && command.a == 0) {
                            mapBuilder.w(command.b, button)
                        }
                    }
                    mapBuilder.c()
                    controller.p = connection.j
                    val connectionToken: MediaSession.Token? = connection.m
                    // Without a token from either source, no MediaController is created.
                    val token: MediaSession.Token? = connectionToken ?: sessionInfo.a.i()
                    if (token != null) {
                        controller.E = MediaController(controller.d, token)
                    }
                    try {
                        connection.c.asBinder().linkToDeath(controller.g, 0)
                    } catch (e: RemoteException) {
                        controller.n().release()
                        return
                    }
                    controller.m = a2_2(
                        sessionInfo.a.a(),
                        connection.a,
                        connection.b,
                        sessionInfo.a.g(),
                        connection.c,
                        connection.h,
                        token,
                    )
                    controller.I = extras
                    controller.n().b()
                }
            }
        }
    }

    override fun h(): q0.h_2 =
        MediaFactory.a(target as q0.B_2)

    override fun i(manager: com.facebook.react.uimanager.s_2?) {
        val node: com.facebook.react.uimanager.K_2 = target as M5.a0_2
        // With no manager nothing happens; only views of type M5.t_2 receive g().
        if (manager != null) {
            val view: View? = manager.j(node.a)
            if (view is M5.t_2) {
                view.g()
            }
        }
    }

    override fun invoke(value: Any?) {
        when (kind) {
            15 ->
                (value as k0.W_2).onCues(target as m0.c_2?)
            16 ->
                (value as k0.W_2).onMediaMetadataChanged((target as t0.D_2).n.i0)
            17 ->
                (value as k0.W_2).onMetadata(target as k0.M_2?)
            19 -> {
                val counters = target as t0.f
                val listener = value as u0.m_2
                listener.y += counters.g
                listener.z += counters.e
            }
            20 -> {
                // The listener takes no action for this event.
            }
            else -> {
                val payload = target as A_2
                val listener = value as u0.m_2
                listener.w = payload.a
            }
        }
    }

    @Throws(RemoteException::class)
    override fun j(session: M0_2, sequence: Int) {
        session.D(sequence, target as W1_2?)
    }

    fun k(content: P2.p_2, flags: Int, extras: Bundle?): Boolean {
        val view = target as o.u_2
        val sdk = Build.VERSION.SDK_INT
        var options = extras
        // On API 25 and above, flag bit 1 requests permission first. A failed request returns
        // false without inserting anything.
        if (sdk >= 25 && (flags and 1) != 0) {
            try {
                (content.o as P.g_2).g()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val wrapped = (content.o as P.g_2).k() as Parcelable?
            options = if (options == null) Bundle() else Bundle(options)
            options.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", wrapped)
        }
        val info = content.o as P.g_2
        val data = ClipData(info.getDescription(), ClipData.Item(info.f()))
        val builder: N.c_2
        // API 31 and above use p_2; older versions fill the compat builder with the same data and
        // source 2.
        if (sdk >= 31) {
            builder = P2.p_2(data, 2)
        } else {
            val compatBuilder = N.d_2()
            builder = compatBuilder
            compatBuilder.o = data
            compatBuilder.p = 2
        }
        builder.d(info.h())
        builder.setExtras(options)
        // A null result from N.O_2.k counts as success.
        return N.O_2.k(view, builder.build()) == null
    }

    override fun onCancel() {
        (target as app.task.V_2).a()
    }
}
