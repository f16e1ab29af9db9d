/*
 * Holds the one USB DAC the app can take over from Android, and drives playback to it through a
 * single session and stream. Callers ask `pcmFormat`, `dsdFormat` or `supportedRate` what the DAC
 * takes, which first claims the device through `refreshStatus` and `acquire`, then call
 * `openOutput` to get a `PcmOutput` on a running stream that `openStream` builds. Session, stream,
 * output and volume state are shared fields guarded by `lock`. `stop`, `stopNow` and
 * `releaseSession` hand the device back. `updateVolume` maps the phone's media volume or the fine
 * volume to either the DAC's own control or a software gain that is copied into the active PCM
 * output.
 */
package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import app.format.AudioFormat
import app.task.DispatchRunnable
import com.pridenex.UsbFsNative
import java.util.Locale

object UsbOutput {
    /**
     * Guards the session, stream, output, rate and volume fields; releaseSession, openStream,
     * refreshStatus and acquire take no lock themselves, and every caller of them shown here
     * already holds it.
     */
    val lock = Any()
    var appContext: Context? = null
    var started = false
    var receiversRegistered = false
    @Volatile
    var attaching = false
    var lastAttachTime = 0L
    /**
     * Non-null exactly while a DAC is claimed; isOpen and recentStatus test it, and acquire keeps
     * it when the same device is still attached.
     */
    var session: UsbDacSession? = null
    var deviceLabel: String? = null
    var deviceProduct: String? = null
    /**
     * Set together with streamFormat in openStream and cleared together with it in openStream and
     * releaseSession; openOutput compares a new format against streamFormat through sameStream to
     * decide whether the stream can be reused.
     */
    var stream: UsbAudioStream? = null
    var streamFormat: AudioFormat? = null

    var activeOutput: PcmOutput? = null
    // An output whose track ended with nothing queued behind it: the next
    // open either follows it on the same stream (gapless) or waits for it to
    // drain before the stream is touched.
    var pendingOutput: PcmOutput? = null
    /**
     * The feature unit id, its channels and the range of the volume control that acquire found;
     * volumeControl stays null when the DAC offers none.
     */
    var volumeInterface = 0
    var volumeControl: VolumeControl? = null
    var volumeChannels = intArrayOf()
    @Volatile
    var softwareGain = 1f
    /**
     * -1 forces the next updateVolume to recompute and write the volume; fine-volume levels are
     * stored with 1000 added, to keep them apart from the phone's volume steps.
     */
    var lastVolumeLevel = -1

    // The volume mode ("auto" or "digital"; anything else leaves the volume
    // to the DAC) and the bit-perfect switch. Read by the audio thread, so
    // they stay volatile.
    @Volatile
    var volumeMode = "auto"
    @Volatile
    var bitPerfect = false

    /**
     * Filled per alt setting in acquire, cleared and rebuilt for each new session; the format
     * pickers only offer rates found here.
     */
    val ratesByAlt = HashMap<AltSetting, FrequencyRanges>()
    var lastStatus: String? = null
    /**
     * Elapsed-realtime stamp of the last failed attempt, used both for the 3 s retry window and
     * the 10 s window in recentStatus.
     */
    var lastFailureTime = 0L

    @Volatile
    var errorListener: ((String) -> Unit)? = null

    @Volatile
    var errorReported = false

    /**
     * All three tasks below are posted to this dedicated thread; retryTask and timeoutTask are
     * cancelled before a stream is opened or the DAC is let go.
     */
    val handler = Handler(HandlerThread("PrideNexUsbOutput").also { it.start() }.looper)

    val retryTask = UsbOutputTask(2)
    val volumeTask = UsbOutputTask(3)
    val timeoutTask = UsbOutputTask(4)

    /**
     * Tears down in a fixed order: the stream stops first, then the alt setting it used is reset,
     * then the session closes. Failures from the reset and the close are swallowed, so the fields
     * are cleared even when the device has already gone.
     */
    fun releaseSession(reason: String, stopped: PcmOutput?) {
        // With no session this returns before touching anything, so a second call is harmless.
        val open = session ?: return
        // The stopped output itself stays registered; any other one is
        // withdrawn from the stream.
        if (stopped == null || activeOutput !== stopped) {
            activeOutput?.release()
            activeOutput = null
        }
        stream?.let { stats ->
            log("the stream ran ${stats.describeStats()}")
        }
        stream?.release()
        stream = null
        streamFormat?.let {
            runCatching { open.controller.resetAltSetting(it.alt) }
        }
        streamFormat = null
        runCatching { open.close() }
        session = null
        handler.post(volumeTask)
        log("gave ${deviceLabel ?: "the DAC"} back to Android: $reason")
        deviceLabel = null
        deviceProduct = null
        // Unity gain and a level of -1 make the next session compute its volume from scratch.
        softwareGain = 1f
        lastVolumeLevel = -1
    }

    // Only the first error after the DAC was taken reaches the listener.
    fun reportError(why: String) {
        // The flag is set under the lock, but the listener runs outside it, so a listener that
        // calls back into this object does not block on lock.
        synchronized(lock) {
            if (errorReported) return
            errorReported = true
        }
        errorListener?.invoke(why)
    }

    fun isOpen(): Boolean {
        synchronized(lock) { return session != null }
    }

    fun log(message: String) {
        AudioReport.log("UsbOutput", message)
    }

    // Software volume applies unless output is bit-perfect: always in the
    // digital mode, and in auto when the DAC has no control of its own.
    fun usesSoftwareVolume(): Boolean =
        !bitPerfect && (volumeMode == "digital" || (volumeMode == "auto" && volumeControl == null))

    /**
     * A nonzero quirk, looked up from the device identity, the alt setting, its interface's sync
     * type (0 when none is recorded), packet size and controller flags, keeps that setting out of
     * pcmAltSettings and native DSD.
     */
    fun altQuirks(open: UsbDacSession, alt: AltSetting): Int {
        val config = open.audioConfig
        return AudioSupport.quirkFor(
            config.vendorId,
            config.productId,
            config.deviceVersion,
            alt.alternate,
            config.syncTypes[alt.interfaceNumber] ?: 0,
            alt.maxPacketSize,
            open.controller.flags
        )
    }

    // The alt settings that carry plain PCM the driver can send: format type
    // I, 2 to 4 byte slots, 16 to 32 bits, and no known quirk.
    fun pcmAltSettings(open: UsbDacSession): ArrayList<AltSetting> =
        open.audioConfig.altSettings.filterTo(ArrayList()) { alt ->
            alt.formatType == 1 && (alt.formats and 1L) != 0L && !alt.excluded &&
                alt.subslotSize in 2..4 && alt.bitResolution in 16..32 && altQuirks(open, alt) == 0
        }

    /**
     * refreshStatus runs first, so asking for a format may attach or re-attach the DAC; any status
     * text means it is not usable and null is returned.
     */
    fun pcmFormat(context: Context, rate: Int, channels: Int): AudioFormat? {
        synchronized(lock) {
            val status = refreshStatus(context)
            if (status != null) {
                log("PCM $rate Hz: $status")
                return null
            }
            val open = session ?: return null
            val candidates = pcmAltSettings(open).filter { alt ->
                ratesByAlt[alt]?.containsFrequency(rate) == true && AudioSupport.fitsBandwidth(alt, rate, open.highSpeed)
            }
            // Matching channel count ranks first, then higher resolution: for 2 channels at 96000
            // Hz with 2ch/24-bit, 2ch/16-bit and 8ch/32-bit all fitting, the keys are (0,-24),
            // (0,-16), (1,-32), so 2ch/24-bit wins.
            val best = candidates.sortedWith(
                compareBy<AltSetting>({ if (it.channels == channels) 0 else 1 }, { -it.bitResolution })
            ).firstOrNull()
            if (best == null) log("PCM $rate Hz: $deviceLabel does not take that rate")
            // The returned format is mode 0, plain PCM.
            return best?.let { AudioFormat(it, rate, 0, 0) }
        }
    }

    /**
     * How the DAC takes DSD of [dsdRate] bits a second on two channels: native DSD (mode 2: a
     * setting for raw data, bmFormats bit 31, in 4-byte slots, at the DSD rate / 32) before DoP
     * (mode 1: a PCM setting of 24 bits or more, at the DSD rate / 16); null when it takes neither.
     */
    fun dsdFormat(context: Context, dsdRate: Int): AudioFormat? {
        synchronized(lock) {
            val status = refreshStatus(context)
            if (status != null) {
                log("DSD $dsdRate Hz: $status")
                return null
            }
            val open = session ?: return null
            // Both paths need at least two channels, the exact rate in the alt's rate list, and
            // room in the bus bandwidth.
            fun takes(alt: AltSetting, rate: Int) = alt.channels >= 2 && ratesByAlt[alt]?.containsFrequency(rate) == true &&
                AudioSupport.fitsBandwidth(alt, rate, open.highSpeed)
            // Example: a DSD bit rate of 2822400 asks for native frames at 2822400 / 32 = 88200
            // Hz; failing that, DoP at 2822400 / 16 = 176400 Hz.
            open.audioConfig.altSettings.firstOrNull { alt ->
                alt.formatType == 1 && (alt.formats and 0x80000000L) != 0L && !alt.excluded && alt.subslotSize == 4 &&
                    altQuirks(open, alt) == 0 && takes(alt, dsdRate / 32)
            }?.let { return AudioFormat(it, dsdRate / 32, 2, 0) }
            // DoP takes the first qualifying PCM setting in declaration order, not the deepest
            // one.
            pcmAltSettings(open).firstOrNull { it.bitResolution >= 24 && takes(it, dsdRate / 16) }
                ?.let { return AudioFormat(it, dsdRate / 16, 1, 0) }
            log("DSD $dsdRate Hz: $deviceLabel takes neither native DSD nor DoP at that rate")
            return null
        }
    }

    // The highest rate the DAC takes, halving from the given one while it
    // stays even and at least 44100 Hz; 0 when none fits.
    fun supportedRate(context: Context, rate: Int): Int {
        // Example: 352800 tries 352800, 176400, 88200 and 44100, then stops at 22050 and returns
        // 0; 192000 tries 192000, 96000 and 48000 only. The lock is taken once per step, so each
        // step may itself try to claim the DAC.
        var candidate = rate
        while (candidate >= 44100) {
            val supported = synchronized(lock) {
                val open = if (refreshStatus(context) == null) session else null
                open != null && pcmAltSettings(open).any { alt ->
                    ratesByAlt[alt]?.containsFrequency(candidate) == true &&
                        AudioSupport.fitsBandwidth(alt, candidate, open.highSpeed)
                }
            }
            if (supported) return candidate
            // An odd rate cannot be halved exactly, so the search ends there.
            if (candidate % 2 != 0) break
            candidate /= 2
        }
        return 0
    }

    fun watch(context: Context, receiver: BroadcastReceiver, action: String) {
        try {
            val filter = IntentFilter(action)
            // From API 33, registration goes through ApiWrappers.registerReceiver. Failures are logged, never
            // thrown.
            if (Build.VERSION.SDK_INT >= 33) {
                ApiWrappers.registerReceiver(context, receiver, filter)
                return
            }
            context.registerReceiver(receiver, filter)
        } catch (e: Throwable) {
            log("could not watch $action: $e")
        }
    }

    /**
     * The AudioManager is read outside the lock; only the DAC write and the gain update happen
     * under it.
     */
    fun updateVolume() {
        val ctx = appContext ?: return
        val manager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return
        // If AudioManager throws, 15 steps at full volume are assumed; coerceAtLeast(1) keeps the
        // ratio below from dividing by zero.
        val phoneMax = runCatching { manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }
            .getOrDefault(15)
            .coerceAtLeast(1)
        val phoneLevel = runCatching { manager.getStreamVolume(AudioManager.STREAM_MUSIC) }
            .getOrDefault(phoneMax)
            .coerceIn(0, phoneMax)
        val fineDb = if (FineVolume.enabled) FineVolume.levelToDb(FineVolume.level) else null
        val level = if (fineDb != null) FineVolume.level + 1000 else phoneLevel
        val notice = if (fineDb != null) "level ${FineVolume.level}/100"
            else "media volume $phoneLevel/$phoneMax"
        synchronized(lock) {
            val open = session ?: return
            // An unchanged level skips the DAC write but still copies the gain into the current
            // PCM output, which may be newer than the last computation.
            if (level == lastVolumeLevel) {
                activeOutput?.takeIf { it.format.mode == 0 }?.let {
                    it.volume = softwareGain
                }
                return
            }
            lastVolumeLevel = level
            // The phone's steps on a log curve: the top step is 0 dB, the
            // bottom one silence.
            val realDb = fineDb ?: if (phoneLevel >= phoneMax) 0.0
                else if (phoneLevel <= 0) Double.NEGATIVE_INFINITY
                else Math.log10(phoneLevel.toDouble() / phoneMax) * 50.0
            val control = volumeControl
            val digital = usesSoftwareVolume()
            val setDacVolume = { wanted: VolumeControl, db: Double -> open.setVolume(wanted, db) }
            if (control != null && !digital) {
                // applied is in 1/256 dB units, as the division for the log shows; accepted false
                // means the DAC refused the value.
                val (applied, accepted) = setDacVolume(control, realDb)
                softwareGain = 1f
                log("volume: $notice, the DAC's own control at ${"%.2f".format(Locale.US, applied / 256.0)} dB" +
                    (if (accepted) "" else " (refused)"))
            } else if (digital) {
                // The DAC's own control, if any, stays at 0 dB so the
                // software gain alone sets the level.
                val dacNote = if (control != null) {
                    val (applied, accepted) = setDacVolume(control, 0.0)
                    "; the DAC's own control at ${"%.2f".format(Locale.US, applied / 256.0)} dB" +
                        (if (accepted) "" else " (refused)")
                } else ""
                // Example: -16.55 dB becomes 10^(-16.55/20) ≈ 0.149; silence becomes 0 and any
                // level at or above 0 dB becomes 1.
                softwareGain = when {
                    realDb >= 0.0 -> 1f
                    realDb.isInfinite() -> 0f
                    else -> Math.pow(10.0, realDb / 20).toFloat()
                }
                log("volume: $notice, " + (if (softwareGain >= 1f) "PCM at full scale (samples unchanged)"
                    else "PCM ${"%.1f".format(Locale.US, realDb)} dB in software; DSD stays at full level (set it on the DAC)") +
                    dacNote)
            } else {
                softwareGain = 1f
                log("volume: $notice not applied: the DAC has no volume control of its own and " +
                    (if (bitPerfect) "bit-perfect output never scales the samples" else "the volume mode is DAC only") +
                    "; PCM and DSD at full level (set it on the DAC or amplifier)")
            }
            // Only mode 0 outputs are scaled; DoP and native DSD outputs keep their level.
            activeOutput?.takeIf { it.format.mode == 0 }?.let {
                it.volume = softwareGain
            }
        }
    }

    /**
     * The session is released only when there is no output or it has stopped playing; a stopped
     * output is marked lostDevice and passed along, so releaseSession leaves it registered. While
     * an output is still playing, nothing is released here.
     */
    fun stop(reason: String) {
        handler.removeCallbacks(timeoutTask)
        synchronized(lock) {
            val output = activeOutput
            if (output == null || !output.playing) {
                if (output != null) output.lostDevice = true
                releaseSession(reason, output)
                return
            }
        }
    }

    /**
     * Waits (two seconds at most, or until [giveUp]) for the DAC to play what [output] queued, as a
     * track's end lets its last frames out before the stream is stopped.
     */
    fun drain(output: PcmOutput, giveUp: () -> Boolean) {
        // Setting finishing lets the player run out its queue; the loop polls every 5 ms until it
        // is drained, fails, giveUp returns true or 2 s pass.
        val player = output.player
        player.finishing = true
        val deadline = System.currentTimeMillis() + 2000L
        while (!player.isDrained() && player.failure == null && !giveUp() && System.currentTimeMillis() < deadline) Thread.sleep(5L)
    }

    /**
     * Unlike stop, this cancels retryTask too and releases unconditionally, the active output
     * included.
     */
    fun stopNow(reason: String) {
        handler.removeCallbacks(retryTask)
        handler.removeCallbacks(timeoutTask)
        synchronized(lock) { releaseSession(reason, null) }
    }

    /**
     * Works in two locked phases with an unlocked wait between them, so draining an old output
     * does not hold the lock while it sleeps; updateVolume then runs after the lock is released.
     */
    fun openOutput(context: Context, format: AudioFormat, channels: Int, bitDepth: Int, label: String): PcmOutput? {
        val (follower, stale) = synchronized(lock) {
            // pendingOutput is consumed here whatever happens, and only counts while it is still
            // the active output.
            val pending = pendingOutput?.takeIf { it === activeOutput }
            pendingOutput = null
            if (pending != null && stream?.failure == null && format.sameStream(streamFormat)) {
                Pair<PcmOutput?, PcmOutput?>(pending, null)
            } else {
                Pair<PcmOutput?, PcmOutput?>(null, pending)
            }
        }
        // A pending output that cannot be followed gets a short grace to play
        // out what it queued.
        if (stale != null) {
            stale.player.finishing = true
            val deadline = System.currentTimeMillis() + 1500L
            while (!stale.player.isDrained() && stale.player.failure == null &&
                System.currentTimeMillis() < deadline) Thread.sleep(5L)
        }
        val output = synchronized(lock) {
            handler.removeCallbacks(retryTask)
            handler.removeCallbacks(timeoutTask)
            // The state is checked again, because another thread may have changed the session or
            // stream while the lock was free.
            val status = refreshStatus(context)
            if (status != null) {
                log("$label: $status")
                return null
            }
            val running = stream
            val gapless = follower != null && follower === activeOutput && running != null &&
                running.failure == null && format.sameStream(streamFormat)
            if (gapless) {
                if (follower != null) {
                    // The followed output is kept, not released, so what it already queued plays
                    // on into the new track.
                    follower.continued = true
                    follower.playing = false
                }
            } else {
                activeOutput?.release()
            }
            activeOutput = null
            // A running stream of the same shape is reused even without gapless; in that case
            // reset discards what was queued on it before the new output starts.
            val active: UsbAudioStream = if (running != null && running.failure == null && format.sameStream(streamFormat)) {
                if (!gapless) running.reset()
                running.finishing = false
                log("$label: ${format.describe()} " +
                    (if (gapless) "follows the last track on the running stream (gapless)" else "continues on the running stream"))
                running
            } else {
                // Any other format gets a fresh stream; a failure there returns null from
                // openOutput as a whole.
                openStream(format, label) ?: return null
            }
            PcmOutput(active, format, channels, bitDepth).also { created ->
                if (format.mode == 0 && created.mixMatrix != null) {
                    log("$label: $channels channels folded down to stereo for the DAC")
                }
                // PCM outputs start at the current software gain, DSD modes at 1, before
                // updateVolume refreshes the value.
                created.volume = if (format.mode == 0) softwareGain else 1f
                created.gapless = gapless
                activeOutput = created
            }
        }
        updateVolume()
        return output
    }

    /**
     * Any old stream is released and its alt setting reset before the new rate is set, so the
     * interface is never asked to switch formats while transfers are still running on it.
     */
    fun openStream(format: AudioFormat, label: String): UsbAudioStream? {
        val open = session ?: return null
        stream?.let { running ->
            log("$label: the last stream ran ${running.describeStats()}")
            running.release()
            streamFormat?.let {
                runCatching { open.controller.resetAltSetting(it.alt) }
            }
        }
        stream = null
        streamFormat = null
        val alt = format.alt
        val rate = format.rate
        val mode = format.mode
        // setSampleRate returns an error text or null; the third argument is true for native DSD
        // only.
        open.controller.setSampleRate(alt, rate, mode == 2)?.let {
            log("$label: $it")
            return null
        }
        // One frame of silence to prime the queue: 0x69 is DSD silence, and
        // with DoP the top byte of each slot is left for the marker.
        val silence: ByteArray = when (mode) {
            // Example with 4-byte slots and 2 channels: bytes 1, 2, 5 and 6 hold 0x69, bytes 3 and
            // 7 are the marker offsets, and bytes 0 and 4 stay zero.
            1 -> ByteArray(alt.frameSize()).also { bytes ->
                val slot = alt.subslotSize
                for (channel in 0 until alt.channels) {
                    val end = channel * slot + slot
                    bytes[end - 2] = 0x69.toByte()
                    bytes[end - 3] = 0x69.toByte()
                }
            }
            2 -> ByteArray(alt.frameSize()) { 0x69.toByte() }
            else -> ByteArray(alt.frameSize())
        }
        val markerOffsets = if (mode == 1) {
            IntArray(alt.channels) { channel -> channel * alt.subslotSize + alt.subslotSize - 1 }
        } else null
        val newStream = open.openStream(alt, rate, silence, markerOffsets)
        // Each failure after the rate is set resets that alt setting before returning null.
        if (newStream == null) {
            log("$label: usbfs would not open a transfer queue")
            runCatching { open.controller.resetAltSetting(alt) }
            return null
        }
        newStream.start()?.let { error ->
            newStream.release()
            runCatching { open.controller.resetAltSetting(alt) }
            log("$label: $error")
            return null
        }
        // A feedback endpoint needs its own worker thread; it is started once, and only when the
        // stream has none yet.
        if (newStream.hasFeedback && newStream.worker == null) {
            val thread = Thread(DispatchRunnable(2, newStream), "PrideNexUsbAudio")
            newStream.worker = thread
            thread.start()
        }
        stream = newStream
        streamFormat = format
        log("$label: ${format.describe()} to $deviceLabel (alt ${alt.alternate}): ${newStream.describeStream()}")
        return newStream
    }

    // Why the DAC is not open; a retry is allowed once the last failure is
    // more than 3 seconds old.
    fun refreshStatus(context: Context): String? {
        // lastFailureTime only moves on failure. The first attempt after 3 quiet seconds may retry,
        // while repeated failures within 3 s get a single try.
        val status = acquire(context, SystemClock.elapsedRealtime() - lastFailureTime > 3000L)
        // lastStatus always holds the outcome of the latest attempt, so a success clears it, while
        // lastFailureTime keeps the time of the last failure.
        lastStatus = status
        if (status != null) lastFailureTime = SystemClock.elapsedRealtime()
        return status
    }

    fun recentStatus(): String? {
        synchronized(lock) {
            val status = lastStatus
            // A failure is reported only while no session is held and for 10 s after it happened.
            return if (status == null || session != null || SystemClock.elapsedRealtime() - lastFailureTime >= 10000L) null
                else status
        }
    }

    /**
     * Returns null when a DAC is usable and an explanation otherwise; with retry set, one failure
     * is logged and the whole attempt repeats once after 500 ms with retry off, so it recurses at
     * most one level.
     */
    fun acquire(context: Context, retry: Boolean): String? {
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: return "this phone has no USB host service"
        // Only the first audio device in the list is considered.
        val device = AudioSupport.listAudioDevices(manager).firstOrNull()
            ?: return "no USB DAC is attached"
        session?.let { open ->
            if (open.device.deviceName == device.deviceName) return null
            releaseSession("another DAC was attached", null)
        }
        if (!UsbFsNative.available) return "the USB driver's native library did not load"
        if (!manager.hasPermission(device)) {
            return "PrideNex is not allowed to use ${AudioSupport.describeDevice(device)} yet"
        }
        val (_, opened, openError) = AudioSupport.openSession(manager, device) { log(it) }
        val error: String? = if (opened == null) {
            openError ?: "the DAC could not be opened"
        } else {
            val problem: String? = try {
                var found: String? = when {
                    // Protocol 48 with no legacy configuration is refused. Otherwise a legacy
                    // configuration is selected, and savedConfiguration is recorded only when
                    // selection returned no error.
                    opened.audioConfig.protocol == 48 && opened.otherConfiguration() == 0 ->
                        "the DAC only has a USB Audio Class 3 configuration, which the driver does not speak yet"
                    opened.audioConfig.protocol == 48 -> {
                        val other = opened.otherConfiguration()
                        if (other == 0) {
                            "the DAC has no USB Audio Class 1 or 2 configuration"
                        } else {
                            val configuration = opened.audioConfig.configurationValue
                            opened.switchConfiguration(configuration, other).also {
                                if (it == null) opened.savedConfiguration = configuration
                            }
                        }
                    }
                    else -> null
                }
                if (found == null) {
                    val config = opened.audioConfig
                    val protocol = config.protocol
                    // Only protocols 0 and 32, USB Audio Class 1 and 2, get past this point.
                    found = if (protocol != 0 && protocol != 32) {
                        "${config.protocolName()} devices are not supported yet"
                    } else if (config.altSettings.isEmpty()) {
                        "the DAC declares no playback format"
                    } else if ((opened.controller.flags and 0x400) != 0) {
                        "this DAC wants a packet layout the driver does not send"
                    } else {
                        // claimInterfaces returns an error text or null; a failure here is worded
                        // as a possible conflict with another app.
                        opened.claimInterfaces()?.let { "$it (is another app using the DAC?)" }
                    }
                }
                found
            } catch (e: Throwable) {
                "opening the DAC failed: ${e.message ?: e}"
            }
            if (problem == null) {
                SystemClock.sleep(200L)
                session = opened
                errorReported = false
                deviceLabel = AudioSupport.describeDevice(device)
                deviceProduct = AudioSupport.productName(device)
                ratesByAlt.clear()
                // UAC2 alt settings on the same clock share one rate list.
                val byClock = HashMap<Int?, FrequencyRanges>()
                for (alt in opened.audioConfig.altSettings) {
                    ratesByAlt[alt] = if (alt.protocol == 32) {
                        // UAC2 alts are keyed by the clock source found for them, so two alt
                        // settings on the same clock cost one rate request; other alts are queried
                        // one by one.
                        byClock.getOrPut(opened.controller.run { findClockSource(findClockEntity(alt), false, HashSet()) }) {
                            opened.controller.getSampleRates(alt)
                        }
                    } else {
                        opened.controller.getSampleRates(alt)
                    }
                }
                volumeInterface = 0
                volumeChannels = IntArray(0)
                volumeControl = null
                val config = opened.audioConfig
                // The first feature unit with a usable volume control: its
                // master channel, or else every channel that has one.
                search@ for (terminal in config.altSettings.map { it.terminalLink }.distinct()) {
                    for (unit in config.featureUnitsFor(terminal)) {
                        val channels = if (unit.hasControl(0, 8)) {
                            intArrayOf(0)
                        } else {
                            unit.controls.indices.filter { it > 0 && unit.hasControl(it, 8) }.toIntArray()
                        }
                        if (channels.isEmpty()) continue
                        // The range is read from the first chosen channel, and a range whose max
                        // does not exceed its min counts as no control.
                        val control = opened.controller.readControlRange(unit.id, channels[0])
                        if (control == null || control.max <= control.min) continue
                        volumeInterface = unit.id
                        volumeChannels = channels
                        volumeControl = control
                        break@search
                    }
                }
                // Resetting the level and posting volumeTask make the volume be worked out again
                // for the new DAC.
                lastVolumeLevel = -1
                handler.post(volumeTask)
                val dacVolume = volumeControl?.let { "volume on the DAC's own control ($volumeInterface, ${it.describe()})" }
                    ?: "no volume control in the DAC: software volume on PCM, DSD at full level"
                log("took $deviceLabel on ${device.deviceName} from Android for music: " +
                    "${opened.audioConfig.protocolName()}, ${if (opened.highSpeed) "high" else "full"} speed; $dacVolume")
            } else {
                // On any problem the opened session is closed and the fields stay as they were.
                runCatching { opened.close() }
            }
            problem
        }
        if (error != null) {
            if (!retry) return error
            log("could not take ${AudioSupport.describeDevice(device)}: $error; trying once more")
            SystemClock.sleep(500L)
            return acquire(context, false)
        }
        return null
    }

}
