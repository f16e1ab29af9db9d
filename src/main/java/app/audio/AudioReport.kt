/*
 * Gathers audio diagnostics into a text report and a one-line summary. appContext must be set
 * before buildReport or summary can reach the audio and USB services. Until then, buildReport
 * prints only the header, an unavailable line and the log, and summary is empty. pickOutputDevice
 * and describeDevice choose and name the output the report treats as active, and the name helpers
 * turn platform constants into labels. log keeps a bounded history of timestamped lines under the
 * logLines lock, which buildReport copies out at its end. Each platform query is guarded on its
 * own, so a failure shows as "?", "none" or "unavailable" and the rest of the report is still
 * built.
 */
package app.audio

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.util.Log
import app.activity.DiagLog
import app.volume.VolumeState
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/** Diagnostics: a text report of the audio output setup and a buffer of recent log lines. */
object AudioReport {
    /** Context used to reach the audio and USB services; null until set. */
    @Volatile
    var appContext: Context? = null

    /** True when the device is a USB output (device, headset or accessory). */
    fun isUsbDevice(device: AudioDeviceInfo): Boolean =
            device.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                    device.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                    device.type == AudioDeviceInfo.TYPE_USB_ACCESSORY

    /**
     * Pick the output device music is routed to, or null when no output is attached.
     *
     * From API 33 the first device `getAudioDevicesForAttributes` returns for music is used.
     * Otherwise, or when that yields nothing, the connected outputs are searched by a fixed
     * priority: USB headset, USB device, USB accessory, wired headphones, wired headset,
     * Bluetooth A2DP, built-in speaker; failing those, the first output.
     */
    fun pickOutputDevice(audio: AudioManager): AudioDeviceInfo? {
        // An empty device array falls through every search below and yields null; this elvis
        // return only covers a null array.
        val outputs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS) ?: return null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                val preferred = audio.getAudioDevicesForAttributes(MUSIC_ATTRS).firstOrNull()
                if (preferred != null) return preferred
            } catch (t: Throwable) {
                // A failing routing query is logged, and the fixed-priority search below takes
                // over, just as it does when the query returns an empty list.
                DiagLog.log("getAudioDevicesForAttributes failed: ", t.message, "Diagnostics")
            }
        }
        for (t in arrayOf(AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).asList()) {
            // Each type is tried against all outputs before the next type is tried, so a speaker
            // listed ahead of a USB headset still loses to it.
            outputs.firstOrNull { it.type == t }?.let { return it }
        }
        return outputs.firstOrNull()
    }

    /**
     * Example: productName " DAC " of TYPE_USB_DEVICE gives "DAC (USB device, USB)". A null or
     * blank name becomes "unnamed", and an unlisted type shows its number as "type N".
     */
    fun describeDevice(device: AudioDeviceInfo): String {
        val name = device.productName?.toString()?.trim().orEmpty().ifEmpty { "unnamed" }
        val type = when (device.type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "built-in speaker"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired headphones"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired headset"
            AudioDeviceInfo.TYPE_LINE_ANALOG -> "line out"
            AudioDeviceInfo.TYPE_LINE_DIGITAL -> "digital line out"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB device"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB headset"
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB accessory"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP"
            AudioDeviceInfo.TYPE_HDMI -> "HDMI"
            AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI ARC"
            AudioDeviceInfo.TYPE_DOCK -> "dock"
            AudioDeviceInfo.TYPE_HEARING_AID -> "hearing aid"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "BLE headset"
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> "BLE speaker"
            AudioDeviceInfo.TYPE_BLE_BROADCAST -> "BLE broadcast"
            AudioDeviceInfo.TYPE_TELEPHONY -> "telephony"
            AudioDeviceInfo.TYPE_BUS -> "bus"
            AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> "remote submix"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth SCO"
            else -> "type ${device.type}"
        }
        // The trailing USB tag uses the same test as isUsbDevice, so a USB output carries it even
        // when its type label already says USB.
        return "$name ($type${if (isUsbDevice(device)) ", USB" else ""})"
    }

    /**
     * The API 33 routing query and the direct-profile query both use these attributes, so both ask
     * about the same media/music usage. As an object property it is built during object
     * initialization, before any method here can run.
     */
    val MUSIC_ATTRS = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

    /** Human name for an output channel mask. */
    fun channelMaskName(mask: Int): String = when (mask) {
        // Only exact matches get a layout name. Any other mask, such as one combining speaker bits
        // not listed here, is printed in lowercase hex without leading zeros.
        AudioFormat.CHANNEL_OUT_MONO -> "mono"
        AudioFormat.CHANNEL_OUT_STEREO -> "stereo"
        AudioFormat.CHANNEL_OUT_QUAD -> "quad"
        AudioFormat.CHANNEL_OUT_5POINT1 -> "5.1"
        AudioFormat.CHANNEL_OUT_7POINT1_SURROUND -> "7.1"
        AudioFormat.CHANNEL_INVALID -> "unset"
        else -> "mask 0x${Integer.toHexString(mask)}"
    }

    /** Human name for an `AudioFormat.ENCODING_*` constant. */
    fun encodingName(encoding: Int): String = when (encoding) {
        // The first equal constant wins, and an unlisted value is printed as its decimal number,
        // as "encoding N".
        AudioFormat.ENCODING_PCM_8BIT -> "PCM 8-bit"
        AudioFormat.ENCODING_PCM_16BIT -> "PCM 16-bit"
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> "PCM 24-bit packed"
        AudioFormat.ENCODING_PCM_32BIT -> "PCM 32-bit"
        AudioFormat.ENCODING_PCM_FLOAT -> "PCM float"
        AudioFormat.ENCODING_AC3 -> "AC3"
        AudioFormat.ENCODING_E_AC3 -> "E-AC3"
        AudioFormat.ENCODING_E_AC3_JOC -> "E-AC3-JOC"
        AudioFormat.ENCODING_AC4 -> "AC4"
        AudioFormat.ENCODING_MPEGH_BL_L3 -> "MPEG-H BL L3"
        AudioFormat.ENCODING_MPEGH_BL_L4 -> "MPEG-H BL L4"
        AudioFormat.ENCODING_MPEGH_LC_L3 -> "MPEG-H LC L3"
        AudioFormat.ENCODING_MPEGH_LC_L4 -> "MPEG-H LC L4"
        AudioFormat.ENCODING_DTS -> "DTS"
        AudioFormat.ENCODING_DTS_HD -> "DTS-HD"
        AudioFormat.ENCODING_DTS_HD_MA -> "DTS-HD MA"
        AudioFormat.ENCODING_DTS_UHD_P1 -> "DTS-UHD P1"
        AudioFormat.ENCODING_DTS_UHD_P2 -> "DTS-UHD P2"
        AudioFormat.ENCODING_MP3 -> "MP3"
        AudioFormat.ENCODING_AAC_LC -> "AAC-LC"
        AudioFormat.ENCODING_AAC_HE_V1 -> "AAC-HE v1"
        AudioFormat.ENCODING_AAC_HE_V2 -> "AAC-HE v2"
        AudioFormat.ENCODING_AAC_ELD -> "AAC-ELD"
        AudioFormat.ENCODING_AAC_XHE -> "xHE-AAC"
        AudioFormat.ENCODING_DOLBY_TRUEHD -> "Dolby TrueHD"
        AudioFormat.ENCODING_DOLBY_MAT -> "Dolby MAT"
        AudioFormat.ENCODING_IEC61937 -> "IEC61937"
        AudioFormat.ENCODING_DRA -> "DRA"
        AudioFormat.ENCODING_DSD -> "DSD"
        AudioFormat.ENCODING_OPUS -> "Opus"
        AudioFormat.ENCODING_DEFAULT -> "default"
        AudioFormat.ENCODING_INVALID -> "invalid"
        else -> "encoding $encoding"
    }

    /** Lines recorded by [log], oldest first, at most 400. */
    @JvmField
    val logLines = ArrayDeque<String>(400)
    /**
     * The formatter is used only inside synchronized(logLines), which serializes access to a
     * SimpleDateFormat that is not thread-safe. Locale.US keeps the digits ASCII, and times are in
     * the device's default time zone.
     */
    val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /** Record a diagnostic line: written to Logcat and kept for the report. */
    @JvmStatic
    fun log(tag: String?, message: String) {
        // Removing before adding keeps at most 400 entries: the 401st line pushes out the oldest.
        // The same lock guards the copy in buildReport.
        synchronized(logLines) {
            if (logLines.size >= 400) logLines.removeFirst()
            logLines.addLast("${timestampFormat.format(Date())} [$tag] $message")
        }
        // The Logcat write happens outside the lock, so it does not hold up report building. A
        // null tag prints as "null" in both places.
        Log.d("Diagnostics", "$tag: $message")
    }

    /**
     * Full text report: app and device, the audio output state, connected USB devices and the
     * recorded log lines.
     */
    fun buildReport(): String {
        val report = StringBuilder()
        val version: String? = try {
            "1.31.1 (189)"
        } catch (t: Throwable) {
            null
        }
        report.append("PrideNex ")
        report.append(version)
        report.append('\n')
        report.append(Build.MANUFACTURER)
        report.append(' ')
        report.append(Build.MODEL)
        report.append(", Android ")
        report.append(Build.VERSION.RELEASE)
        report.append(" (SDK ")
        report.append(Build.VERSION.SDK_INT)
        report.append(")\nKernel ")
        // The kernel release comes from the JVM's os.version property, and a missing property
        // prints "?".
        report.append(System.getProperty("os.version") ?: "?")
        // Build.SOC_MANUFACTURER and SOC_MODEL exist only from API 31, so on older devices the
        // line ends after the kernel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            report.append(", SoC ")
            report.append(Build.SOC_MANUFACTURER)
            report.append(' ')
            report.append(Build.SOC_MODEL)
        }
        report.append('\n')

        // appContext is read once, so a change made while the report is being built cannot mix two
        // contexts into one report.
        val context = appContext
        // The as? cast turns a missing or unexpected service into null, which takes the
        // unavailable branch.
        val am = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (am == null) {
            report.append("AudioManager: unavailable\n")
        } else {
            // Each property query is guarded separately, and a null or a throw prints "?" in its
            // place.
            val sampleRate = try {
                am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
            } catch (t: Throwable) {
                null
            }
            val framesPerBuffer = try {
                am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
            } catch (t: Throwable) {
                null
            }
            // This rate and buffer size describe the low-latency path, which may differ from the
            // device that music is routed to, hence the label.
            report.append("Low-latency output (not necessarily the active device): ")
            report.append(sampleRate ?: "?")
            report.append(" Hz, ")
            report.append(framesPerBuffer ?: "?")
            report.append(" frames\nMusic output (Android's pick for music, a hint): ")
            val musicRate = try {
                // A rate of zero or below is treated as unknown and printed as "?".
                AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC).takeIf { it > 0 }
            } catch (t: Throwable) {
                null
            }
            report.append(musicRate?.toString() ?: "?")
            report.append(" Hz\n")

            val output = try {
                // A throw during device selection is reported as "none" instead of ending the
                // report.
                pickOutputDevice(am)
            } catch (t: Throwable) {
                null
            }
            report.append("Active output: ")
            report.append(if (output == null) "none" else describeDevice(output))
            report.append('\n')
            if (output != null) {
                report.append("Active output profiles: ")
                // audioProfiles needs API 31. The unavailable text embeds the Throwable's
                // toString, which is its class name plus message.
                val profiles = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        val list = output.audioProfiles
                        AudioDescriptions.describeProfiles(list, list)
                    } catch (t: Throwable) {
                        "unavailable ($t)"
                    }
                } else {
                    "needs Android 12"
                }
                report.append(profiles)
                report.append('\n')
                // On API 34 and up, mixer attributes are listed for any output. Older systems add
                // a note only for a USB output and print nothing for other outputs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    val mixers = try {
                        AudioDescriptions.joinDescriptions(am.getSupportedMixerAttributes(output)
                                .map { AudioDescriptions.describeMixerAttributes(it) })
                    } catch (t: Throwable) {
                        "unavailable ($t)"
                    }
                    report.append("Mixer formats Android offers for this output: ")
                    report.append(mixers)
                    report.append('\n')
                } else if (isUsbDevice(output)) {
                    report.append("Mixer formats for this output: need Android 14 (no bit-perfect path below it)\n")
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    // The query uses MUSIC_ATTRS, the same usage as the routing lookup. A single
                    // throw replaces both lines with one unavailable line.
                    val direct = AudioDescriptions.directProfiles(am, MUSIC_ATTRS)
                    report.append("Direct PCM profiles for media (usually none on stock Android): ")
                    report.append(direct.pcm)
                    report.append('\n')
                    report.append("Direct compressed profiles for media (offload or passthrough): ")
                    report.append(direct.compressed)
                    report.append('\n')
                } catch (t: Throwable) {
                    report.append("Direct profiles for media: unavailable (")
                    report.append(t)
                    report.append(")\n")
                }
            } else {
                report.append("Direct profiles for media: needs Android 13\n")
            }

            // The volume, its maximum and the fixed-volume flag are read together. Any throw
            // prints "?" and also suppresses the hint below.
            val mediaVolume = try {
                VolumeState(am.getStreamVolume(AudioManager.STREAM_MUSIC),
                        am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                        am.isVolumeFixed)
            } catch (t: Throwable) {
                null
            }
            report.append("Media volume: ")
            report.append(mediaVolume ?: "?")
            // The hint needs a readable, non-fixed volume below its maximum on a USB output. For
            // example, step 12 of 15 on a USB headset adds it, while 15 of 15 or a fixed volume
            // does not.
            if (mediaVolume != null && !mediaVolume.isFixed &&
                    mediaVolume.volume < mediaVolume.maxVolume &&
                    output != null && isUsbDevice(output)) {
                report.append(" (below max: software attenuation in Android's mixer on most devices)")
            }
            report.append('\n')
        }

        // Without a context, the USB section is left out entirely. It is built in its own buffer,
        // so lines written before a failure are kept and the unavailable line follows them.
        if (context != null) {
            val usb = StringBuilder()
            try {
                val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
                // Sorting by deviceName keeps the order the same between reports. A missing
                // UsbManager gives an empty list and so the "none" line.
                val devices = usbManager?.deviceList?.values?.sortedBy { it.deviceName }
                        ?: emptyList()
                if (devices.isEmpty()) {
                    val hasUsbHost = context.packageManager
                            .hasSystemFeature(PackageManager.FEATURE_USB_HOST)
                    usb.append("USB devices: none")
                    // The host-support note appears only when no device is listed, where it
                    // explains the empty list.
                    usb.append(if (hasUsbHost) "" else " (no USB host support)")
                    usb.append('\n')
                } else {
                    // Audio devices: audio device class, or at least one audio interface.
                    val audioDevices = devices.mapNotNull { device ->
                        val interfaces = try {
                            // A device whose interfaces can't be read, through null or a throw, is
                            // dropped from the audio list and is therefore counted among the other
                            // devices below.
                            AudioDescriptions.usbInterfaces(device)
                        } catch (t: Throwable) {
                            null
                        } ?: return@mapNotNull null
                        // A device counts as audio if its device class is audio, or failing that,
                        // if any interface's second part has the audio class.
                        if (device.deviceClass != UsbConstants.USB_CLASS_AUDIO &&
                                interfaces.none { it.second.interfaceClass == UsbConstants.USB_CLASS_AUDIO }) {
                            return@mapNotNull null
                        }
                        device to interfaces
                    }
                    // Example: with three devices of which one is audio, this prints "USB devices:
                    // 3 (1 audio)", and the line below reports 2 other devices.
                    usb.append("USB devices: ")
                    usb.append(devices.size)
                    usb.append(" (")
                    usb.append(audioDevices.size)
                    usb.append(" audio)\n")
                    for ((device, interfaces) in audioDevices) {
                        try {
                            AudioDescriptions.appendUsbDevice(usb, device, interfaces)
                        } catch (t: Throwable) {
                            // If appendUsbDevice throws partway through a line, this newline makes
                            // the unreadable note start on its own line. The buffer is never empty
                            // here, because the header was appended above.
                            if (usb.last() != '\n') usb.append('\n')
                            usb.append("    unreadable ($t)\n")
                        }
                    }
                    // Non-audio and unreadable devices are only counted, never described.
                    val others = devices.size - audioDevices.size
                    if (others > 0) {
                        usb.append("  ")
                        usb.append(others)
                        usb.append(" other USB device(s)\n")
                    }
                }
            } catch (t: Throwable) {
                usb.append("USB devices: unavailable ($t)\n")
            }
            report.append(usb.toString())
        }

        // A blank line separates the log lines. Because the lock is held while copying, any log()
        // call waits, so the copy is a consistent snapshot of at most 400 lines.
        report.append('\n')
        synchronized(logLines) {
            for (line in logLines) {
                report.append(line)
                report.append('\n')
            }
        }
        return report.toString()
    }

    /** One-line output summary: Android's music output rate and the media volume. */
    val summary: String get() = runCatching {
        // runCatching is inline, so this return leaves the getter with "" when no audio manager is
        // reachable. Any other throw also yields "" through getOrDefault.
        val am = appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                ?: return ""
        // Each part is added only when its query succeeds. With a 48000 Hz rate and a failed
        // volume read the result is "Android music output 48000 Hz", and with neither part it is
        // empty.
        buildList {
            runCatching { AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC) }
                    .getOrNull()?.takeIf { it > 0 }?.let { add("Android music output $it Hz") }
            runCatching {
                VolumeState(am.getStreamVolume(AudioManager.STREAM_MUSIC),
                        am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                        am.isVolumeFixed)
            }.getOrNull()?.let { add("media volume $it") }
        }.joinToString(", ")
    }.getOrDefault("")
}
