package app.audio

/** Shared audio helpers that many parts of the app call. */
object AudioSupport {
    // EQ graph colours, ReplayGain and the output trim
    /** The output trim in dB (0 or below) that FineVolume sets and the PCM processors apply. */
    @Volatile
    var outputTrimDb: Double = 0.0

    /** The last PCM format that the ExoPlayer path configured (bit depth 33 = float). */
    @Volatile
    var lastPcmRate: Int = 0
    @Volatile
    var lastPcmChannels: Int = 0
    @Volatile
    var lastPcmBitDepth: Int = 0

    /** Parses a colour string such as "#RRGGBB", "#AARRGGBB" or "red"; null or unparseable gives [fallback]. */
    fun parseColorOr(fallback: Int, color: String?): Int =
        if (color == null) fallback else try { android.graphics.Color.parseColor(color.trim()) } catch (e: IllegalArgumentException) { fallback }

    // USB DAC: devices, descriptors, sessions and quirks
    /** Device quirks as (vendor id, product id, flags) triples. No quirk is known, so all are 0. */
    val quirkEntries = IntArray(339)

    /** Vendor-wide quirks as (vendor id, flags) pairs. No quirk is known, so all are 0. */
    val vendorQuirkEntries = IntArray(56)

    /** The attached USB devices with an audio interface, in device-name order. */
    fun listAudioDevices(manager: android.hardware.usb.UsbManager): List<android.hardware.usb.UsbDevice> =
        manager.deviceList.values.filter { device ->
            device.deviceClass == android.hardware.usb.UsbConstants.USB_CLASS_AUDIO ||
                (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == android.hardware.usb.UsbConstants.USB_CLASS_AUDIO }
        }.sortedBy { it.deviceName }

    /** The product name the device reports, or null when it gives none. */
    fun productName(device: android.hardware.usb.UsbDevice): String? = device.productName?.trim()?.takeIf { it.isNotEmpty() }

    /** For example "Stand-in DAC (1209:5dac)". */
    fun describeDevice(device: android.hardware.usb.UsbDevice): String =
        String.format(java.util.Locale.US, "%s (%04x:%04x)", productName(device) ?: "USB audio device", device.vendorId, device.productId)

    /**
     * Opens [device], reads its descriptors in its current configuration and works out its speed.
     * Gives the audio layout, the session, and why it failed when the session is null.
     */
    fun openSession(
        manager: android.hardware.usb.UsbManager, device: android.hardware.usb.UsbDevice,
        log: (String) -> Unit,
    ): Triple<AudioConfig?, UsbDacSession?, String?> {
        val connection = manager.openDevice(device) ?: return Triple(null, null, "Android would not open the DAC")
        val raw = connection.rawDescriptors
        if (raw == null || raw.size < 18) {
            connection.close()
            return Triple(null, null, "the DAC's descriptors could not be read")
        }
        // GET_CONFIGURATION; 0 (no answer) reads the first configuration.
        val answer = ByteArray(1)
        val current = if (connection.controlTransfer(0x80, 8, 0, 0, answer, 1, 1000) == 1) answer[0].toInt() and 0xFF else 0
        val config = parseAudioDescriptors(raw, current)
        if (config == null) {
            connection.close()
            return Triple(null, null, "the DAC has no audio control interface")
        }
        val session = UsbDacSession(device, connection, raw, config, log)
        session.detectSpeed(raw)
        log("${describeDevice(device)}: ${config.protocolName()}, configuration ${config.configurationValue}, " +
            "${config.altSettings.size} playback setting(s), ${session.speedNote}")
        return Triple(config, session, null)
    }

    /**
     * The quirk flags that rule out one alternate setting of a device. No such quirk is known, so
     * every setting is usable.
     */
    @Suppress("UNUSED_PARAMETER")
    fun quirkFor(vendorId: Int, productId: Int, deviceVersion: Int, alternate: Int, syncType: Int, maxPacket: Int, quirks: Int): Int = 0

    /** True when [rate] fits in the packets of [alt] at the link's speed (one packet per 2^(interval-1) microframes). */
    fun fitsBandwidth(alt: AltSetting, rate: Int, highSpeed: Boolean): Boolean {
        val shift = if (highSpeed && alt.interval in 1..4) alt.interval - 1 else 0
        val packetsPerSecond = (if (highSpeed) 8000 else 1000) shr shift
        val frameSize = alt.frameSize()
        return frameSize > 0 && rate > 0 && (rate + packetsPerSecond - 1) / packetsPerSecond <= alt.maxPacketBytes / frameSize
    }

    // Tags and DSD information

    /**
     * Reads the ID3v2 tag (versions 2.2 to 2.4) that starts at [offset]: USLT texts are lyrics, text
     * frames give their values under the frame id, TXXX under its description, and the first frame
     * of an id wins. Null when no tag starts there.
     */
    fun readId3Metadata(stream: java.io.FileInputStream, offset: Long): Id3Tag? {
        val head = ByteArray(10)
        if (LyricsExtractor.readFully(stream, offset, head, head.size) < 10 || String(head, 0, 3, Charsets.ISO_8859_1) != "ID3") return null
        val major = head[3].toInt()
        if (major !in 2..4) return null
        val flags = head[5].toInt()
        var tag = ByteArray(synchsafe(head, 6))
        tag = tag.copyOf(maxOf(0, LyricsExtractor.readFully(stream, offset + 10, tag, tag.size)))
        // Before 2.4 unsynchronisation covers the whole tag; 2.4 marks it per frame.
        if (major < 4 && (flags and 0x80) != 0) tag = unsynchronise(tag)
        var pos = when {
            (flags and 0x40) == 0 || major == 2 -> 0
            major == 3 -> 4 + bigEndian(tag, 0, 4)
            else -> synchsafe(tag, 0)
        }
        val idLen = if (major == 2) 3 else 4
        val headLen = if (major == 2) 6 else 10
        val lyrics = ArrayList<String>()
        val pairs = LinkedHashMap<String, String>()
        while (pos in 0..tag.size - headLen && tag[pos] != 0.toByte()) {
            val id = String(tag, pos, idLen, Charsets.ISO_8859_1)
            val len = when (major) {
                2 -> bigEndian(tag, pos + 3, 3)
                3 -> bigEndian(tag, pos + 4, 4)
                else -> synchsafe(tag, pos + 4)
            }
            val frameFlags = if (major == 2) 0 else tag[pos + 9].toInt() and 0xFF
            val start = pos + headLen
            if (len < 0 || start + len > tag.size) break
            pos = start + len
            var body = tag.copyOfRange(start, start + len)
            if (major == 3) {
                // Compressed or encrypted frames are skipped; a group id byte comes first.
                if ((frameFlags and 0xC0) != 0) continue
                if ((frameFlags and 0x20) != 0) body = body.copyOfRange(minOf(1, body.size), body.size)
            } else if (major == 4) {
                if ((frameFlags and 0x0C) != 0) continue
                val skip = (if ((frameFlags and 0x40) != 0) 1 else 0) + (if ((frameFlags and 0x01) != 0) 4 else 0)
                body = body.copyOfRange(minOf(skip, body.size), body.size)
                if ((frameFlags and 0x02) != 0) body = unsynchronise(body)
            }
            if (body.isEmpty()) continue
            val enc = body[0].toInt()
            when {
                id == "USLT" || id == "ULT" -> if (body.size > 4) {
                    lyrics += id3Text(body, textEnd(body, 4, enc) + id3Width(enc), body.size, enc)
                }
                id == "TXXX" || id == "TXX" -> {
                    val descEnd = textEnd(body, 1, enc)
                    pairs.putIfAbsent(id3Text(body, 1, descEnd, enc), id3Text(body, descEnd + id3Width(enc), body.size, enc))
                }
                id[0] == 'T' -> pairs.putIfAbsent(id, id3Text(body, 1, body.size, enc))
            }
        }
        return Id3Tag(lyrics, pairs)
    }

    /**
     * Reads the tag of a DSF file (the ID3v2 tag its header points to) or of a DFF file (its "ID3 "
     * chunk). Null when the file has none.
     */
    fun readDsdTag(stream: java.io.FileInputStream): Id3Tag? {
        val head = ByteArray(28)
        if (LyricsExtractor.readFully(stream, 0L, head, head.size) < 28) return null
        return when (String(head, 0, 4, Charsets.ISO_8859_1)) {
            "DSD " -> {
                val metadata = java.nio.ByteBuffer.wrap(head, 20, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN).long
                if (metadata > 0L) readId3Metadata(stream, metadata) else null
            }
            "FRM8" -> {
                // FRM8 has a 64-bit big-endian size, a form type, then chunks with 12-byte headers.
                val end = 12 + java.nio.ByteBuffer.wrap(head, 4, 8).long
                var pos = 16L
                val chunk = ByteArray(12)
                while (pos + 12 <= end && LyricsExtractor.readFully(stream, pos, chunk, chunk.size) == 12) {
                    val size = java.nio.ByteBuffer.wrap(chunk, 4, 8).long
                    if (String(chunk, 0, 4, Charsets.ISO_8859_1) == "ID3 ") return readId3Metadata(stream, pos + 12)
                    if (size < 0L) break
                    pos += 12 + size + (size and 1L)
                }
                null
            }
            else -> null
        }
    }

    private fun synchsafe(b: ByteArray, at: Int): Int =
        (0 until 4).fold(0) { acc, i -> (acc shl 7) or (b[at + i].toInt() and 0x7F) }

    private fun bigEndian(b: ByteArray, at: Int, n: Int): Int =
        (0 until n).fold(0) { acc, i -> (acc shl 8) or (b[at + i].toInt() and 0xFF) }

    // Drops the 0x00 that unsynchronisation puts after every 0xFF.
    private fun unsynchronise(b: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream(b.size)
        for (i in b.indices) {
            if (i > 0 && b[i] == 0.toByte() && b[i - 1] == 0xFF.toByte()) continue
            out.write(b[i].toInt())
        }
        return out.toByteArray()
    }

    // Encodings 1 and 2 (UTF-16) end a string with two zero bytes, the others with one.
    private fun id3Width(enc: Int) = if (enc == 1 || enc == 2) 2 else 1

    private fun textEnd(b: ByteArray, from: Int, enc: Int): Int {
        val width = id3Width(enc)
        var i = from
        while (i + width <= b.size) {
            if (b[i] == 0.toByte() && (width == 1 || b[i + 1] == 0.toByte())) return i
            i += width
        }
        return b.size
    }

    // Several values in one frame are joined with "; ".
    private fun id3Text(b: ByteArray, from: Int, to: Int, enc: Int): String {
        if (from >= to) return ""
        val charset = when (enc) {
            0 -> Charsets.ISO_8859_1
            1 -> Charsets.UTF_16
            2 -> Charsets.UTF_16BE
            else -> Charsets.UTF_8
        }
        return String(b, from, to - from, charset).trimEnd('\u0000').replace("\u0000", "; ").replace("\uFEFF", "")
    }

    // Native playback notification
    /** The playback notification's tap: SessionTapActivity, which routes to the lock screen or the app. */
    fun buildLockScreenIntent(context: android.content.Context): android.app.PendingIntent =
        android.app.PendingIntent.getActivity(
            context, 0, android.content.Intent(context, com.pridenex.SessionTapActivity::class.java),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

    // Lock screen
    /** Stores the lock-screen preference; throws when it cannot be saved. */
    fun setLockScreenEnabled(context: android.content.Context, enabled: Boolean) {
        check(context.getSharedPreferences("pridenex_lock_screen", android.content.Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", enabled).commit()) { "the lock-screen preference was not saved" }
    }

    // Telegram new-music alerts: the job's check and the relay identity
    /** Held while the relay identity (prefs `pridenex_telegram_relay`) is read, made or cleared. */
    val prefsLock = Any()

    /** The Telegram job's work, on its own thread: one check, then the job is finished (it is periodic, so no reschedule). */
    fun runTelegramCheck(context: android.content.Context, service: android.app.job.JobService, params: android.app.job.JobParameters) {
        try {
            TelegramNotifier.checkForNewMusic(context)
        } finally {
            service.jobFinished(params, false)
        }
    }

    /** The saved relay identity (install id, secret), or null when there is none. */
    fun loadTelegramCredentials(context: android.content.Context): Pair<String, String>? = synchronized(prefsLock) {
        val p = context.getSharedPreferences("pridenex_telegram_relay", android.content.Context.MODE_PRIVATE)
        val installId = p.getString("installId", null)
        val secret = p.getString("secret", null)
        if (installId.isNullOrEmpty() || secret.isNullOrEmpty()) null else Pair(installId, secret)
    }

    /** The saved relay identity; the first call makes one (a random UUID and 32 random bytes in hex) and saves it. */
    fun getOrCreateTelegramCredentials(context: android.content.Context): Pair<String, String> = synchronized(prefsLock) {
        loadTelegramCredentials(context) ?: run {
            val bytes = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
            val made = Pair(java.util.UUID.randomUUID().toString(), bytes.joinToString("") { "%02x".format(it) })
            val saved = context.getSharedPreferences("pridenex_telegram_relay", android.content.Context.MODE_PRIVATE).edit()
                .putString("installId", made.first).putString("secret", made.second).commit()
            check(saved) { "the relay identity could not be saved" }
            made
        }
    }

    // Output gain and the signal path
    /**
     * The native playback path's output as signalStatus reports it: the route ("via"), its sample
     * rate, channels and encoding, as NativeAudioDecoderModule.publishTrack sets them; null and 0
     * before any playback.
     */
    @Volatile
    var outputRoute: String? = null
    @Volatile
    var outputSampleRate: Int = 0
    @Volatile
    var outputChannels: Int = 0
    @Volatile
    var outputEncoding: String? = null

    // The DoP test (DopTestRunner)
    /** Set to stop the DoP test that runs; cleared when one starts. */
    @Volatile
    var dopTestStopRequested = false

    /** A DoP test that could not run: logged, and handed to [callback] as its error. */
    fun reportFailure(message: String, callback: app.callback.ResultCallback) {
        AudioReport.log("DopTest", "failed: $message")
        callback.invoke(message, false)
    }

    fun createAudioTrack(rate: Int, encoding: Int): AudioSink = TrackSink.open(rate, encoding)

    fun openAudioOutput(context: android.content.Context, rate: Int, encoding: Int): AudioSink =
        AAudioStreamSink(com.pridenex.NativeAudioDecoderModule.openAAudio(rate, 2, encoding)
            ?: throw DopException("AAudio would not open $rate Hz"), encoding)

    /** The hardware format behind the output [deviceId] (0: Android's choice), as AAudio reports it; null without AAudio. */
    fun probeAAudioHardware(deviceId: Int): HardwareFormat? {
        if (!com.pridenex.AAudioNative.available) return null
        val result = IntArray(2)
        val handle = com.pridenex.AAudioNative.nativeOpen(deviceId, 48000, 2, 2, 0, 0, result)
        if (handle == 0L) return null
        try {
            val hardware = IntArray(3)
            return if (com.pridenex.AAudioNative.nativeHardware(handle, hardware)) HardwareFormat(hardware[0], hardware[1], hardware[2]) else null
        } finally {
            com.pridenex.AAudioNative.nativeClose(handle)
        }
    }
}
