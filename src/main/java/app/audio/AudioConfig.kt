package app.audio

/**
 * One streaming alternate setting of a USB audio interface that plays (its data endpoint is OUT),
 * read from the class-specific descriptors. Rates are those the UAC1 format descriptor lists;
 * UAC2 rates come from the clock (AltSettingController.getSampleRates).
 */
data class AltSetting(
    val interfaceNumber: Int,
    val alternate: Int,
    /** The interface protocol: 0 for UAC1, 0x20 for UAC2. */
    val protocol: Int,
    val terminalLink: Int = 0,
    val formatType: Int = 0,
    /** Format bits as UAC2's bmFormats (bit 0 PCM); UAC1's wFormatTag n becomes bit n - 1. */
    val formats: Long = 0L,
    val channels: Int = 0,
    val subslotSize: Int = 0,
    val bitResolution: Int = 0,
    val rates: IntArray = IntArray(0),
    val rangeMin: Int = 0,
    val rangeMax: Int = 0,
    val endpoint: Int = 0,
    /** The data endpoint's bmAttributes (bits 2-3: synchronisation type). */
    val attributes: Int = 0,
    /** wMaxPacketSize bits 0-10, and the transactions per microframe from bits 11-12. */
    val maxPacketSize: Int = 0,
    val packetsPerMicroframe: Int = 1,
    val interval: Int = 0,
    val feedbackEndpoint: Int = 0,
    /** The feedback endpoint's bInterval. */
    val feedbackInterval: Int = 0,
    val implicitFeedback: Boolean = false,
    /** The class-specific endpoint's bmAttributes (UAC1: 0x01 rate, 0x02 pitch; 0x80 MaxPacketsOnly). */
    val controlFlags: Int = 0,
    /** The data endpoint is not isochronous, so the driver cannot stream to it. */
    val excluded: Boolean = false,
) {
    /** The most bytes one (micro)frame's packet can carry. */
    val maxPacketBytes: Int get() = maxPacketSize * packetsPerMicroframe

    fun frameSize(): Int = subslotSize * channels
}

/** A UAC2 clock source: its id and bmControls (0x03 rate writable, 0x04 validity readable). */
data class ClockSource(val id: Int, val attributes: Int)

/** A UAC2 clock selector and the clock entities on its input pins (pin 1 first). */
data class ClockSelector(val id: Int, val sources: List<Int>)

/** A UAC2 clock multiplier, which takes its clock from [source]. */
data class ClockAssignment(val id: Int, val source: Int)

/** A USB streaming input terminal: its channel count and, in [clockSource], its clock entity (UAC2 bCSourceID). */
data class TerminalEntry(val id: Int, val channels: Int, val clockSource: Int)

/**
 * A feature unit. [controls] holds one bitmap per channel (0 is the master) in UAC2's layout of
 * two bits per control; UAC1's single bits are widened to it, so 0x08 is a settable volume.
 */
class FeatureUnit(val id: Int, val source: Int, val controls: IntArray) {
    fun hasControl(channel: Int, mask: Int): Boolean = channel in controls.indices && (controls[channel] and mask) != 0
}

/** The audio layout of one configuration of a USB Audio Class device. */
class AudioConfig(
    val vendorId: Int,
    val productId: Int,
    val deviceVersion: Int,
    val configurationValue: Int,
    val controlInterface: Int,
    val protocol: Int,
    val altSettings: List<AltSetting>,
    /** The data endpoint's synchronisation type, by interface number. */
    val syncTypes: Map<Int, Int>,
    val clockSources: List<ClockSource>,
    val selectorUnits: List<ClockSelector>,
    val clockMultipliers: List<ClockAssignment>,
    val inputTerminals: List<TerminalEntry>,
    private val featureUnits: List<FeatureUnit>,
    /** For every unit and output terminal, the ids it takes its signal from. */
    private val unitSources: Map<Int, List<Int>>,
) {
    fun protocolName(): String = when (protocol) {
        0 -> "USB Audio Class 1"
        0x20 -> "USB Audio Class 2"
        0x30 -> "USB Audio Class 3"
        else -> "audio protocol $protocol"
    }

    /** The feature units that the signal of input terminal [terminal] passes through. */
    fun featureUnitsFor(terminal: Int): List<FeatureUnit> = featureUnits.filter { reaches(it.id, terminal, HashSet()) }

    private fun reaches(from: Int, terminal: Int, seen: HashSet<Int>): Boolean {
        if (!seen.add(from)) return false
        return unitSources[from].orEmpty().any { it == terminal || reaches(it, terminal, seen) }
    }
}

private fun u8(d: ByteArray, o: Int) = if (o < d.size) d[o].toInt() and 0xFF else 0
private fun u16(d: ByteArray, o: Int) = u8(d, o) or (u8(d, o + 1) shl 8)
private fun u24(d: ByteArray, o: Int) = u16(d, o) or (u8(d, o + 2) shl 16)
private fun u32(d: ByteArray, o: Int) = u24(d, o) or (u8(d, o + 3) shl 24)

/** Calls [visit] with the offset, length and type of each descriptor after the device descriptor. */
private inline fun walkDescriptors(raw: ByteArray, visit: (Int, Int, Int) -> Unit) {
    var offset = if (raw.size >= 18 && u8(raw, 1) == 1) u8(raw, 0) else 0
    while (offset + 2 <= raw.size) {
        val length = u8(raw, offset)
        if (length < 2 || offset + length > raw.size) break
        visit(offset, length, u8(raw, offset + 1))
        offset += length
    }
}

/** The bConfigurationValue of every configuration in the raw descriptors, in order. */
fun findConfigurationValues(raw: ByteArray): List<Int> {
    val values = ArrayList<Int>()
    walkDescriptors(raw) { offset, length, type -> if (type == 2 && length >= 6) values.add(u8(raw, offset + 5)) }
    return values
}

/**
 * Reads the audio layout of configuration [configuration] (the first one when it is 0 or below)
 * from a device's raw descriptors, UAC1 and UAC2 alike. Null when that configuration has no audio
 * control interface.
 */
fun parseAudioDescriptors(raw: ByteArray, configuration: Int): AudioConfig? {
    val hasDevice = raw.size >= 18 && u8(raw, 1) == 1
    val wanted = if (configuration > 0) configuration else findConfigurationValues(raw).firstOrNull() ?: return null
    var current = -1
    var controlInterface = -1
    var protocol = 0
    // What the interface being read is: 1 audio control, 2 audio streaming, 0 anything else.
    var section = 0
    var alt: AltSetting? = null
    var inEndpoints = ArrayList<IntArray>()
    val alts = ArrayList<AltSetting>()
    val syncTypes = HashMap<Int, Int>()
    val clocks = ArrayList<ClockSource>()
    val selectors = ArrayList<ClockSelector>()
    val multipliers = ArrayList<ClockAssignment>()
    val terminals = ArrayList<TerminalEntry>()
    val features = ArrayList<FeatureUnit>()
    val sources = HashMap<Int, List<Int>>()

    // An alternate setting counts once its interface ends: it needs an OUT data endpoint, and an
    // IN endpoint beside it is its feedback (or, with usage type 2, implicit feedback).
    fun finishAlt() {
        val done = alt ?: return
        alt = null
        if (done.endpoint == 0) return
        var result = done
        for ((address, attributes, interval) in inEndpoints) {
            result = if ((attributes shr 4 and 3) == 2) result.copy(implicitFeedback = true)
                else result.copy(feedbackEndpoint = address, feedbackInterval = interval)
        }
        alts.add(result)
    }

    walkDescriptors(raw) { o, length, type ->
        when (type) {
            2 -> { finishAlt(); current = if (length >= 6) u8(raw, o + 5) else -1; section = 0 }
            4 -> if (current == wanted && length >= 9) {
                finishAlt()
                inEndpoints = ArrayList()
                val number = u8(raw, o + 2)
                val setting = u8(raw, o + 3)
                section = if (u8(raw, o + 5) == 1) u8(raw, o + 6) else 0
                if (section == 1 && controlInterface < 0) {
                    controlInterface = number
                    protocol = u8(raw, o + 7)
                } else if (section == 2 && setting != 0) {
                    alt = AltSetting(number, setting, u8(raw, o + 7))
                }
            }
            0x24 -> if (current == wanted && section == 1 && length >= 4) {
                val id = u8(raw, o + 3)
                val uac2 = protocol != 0
                when (u8(raw, o + 2)) {
                    2 -> terminals.add(if (uac2) TerminalEntry(id, u8(raw, o + 8), u8(raw, o + 7))
                        else TerminalEntry(id, u8(raw, o + 7), 0))
                    3 -> sources[id] = listOf(u8(raw, o + 7))
                    4, 5 -> sources[id] = (0 until u8(raw, o + 4)).map { u8(raw, o + 5 + it) }
                    6 -> {
                        val controls = if (uac2) IntArray((length - 6) / 4) { u32(raw, o + 5 + it * 4) }
                        else {
                            val size = u8(raw, o + 5).coerceAtLeast(1)
                            IntArray((length - 7) / size) { channel ->
                                var bits = 0
                                for (b in 0 until size) bits = bits or (u8(raw, o + 6 + channel * size + b) shl (8 * b))
                                // Each UAC1 control bit n becomes the settable pair at bits 2n, 2n+1.
                                var widened = 0
                                for (n in 0 until 16) if (bits and (1 shl n) != 0) widened = widened or (3 shl (2 * n))
                                widened
                            }
                        }
                        features.add(FeatureUnit(id, u8(raw, o + 4), controls))
                        sources[id] = listOf(u8(raw, o + 4))
                    }
                    0x0A -> if (uac2) clocks.add(ClockSource(id, u8(raw, o + 5)))
                    0x0B -> if (uac2) selectors.add(ClockSelector(id, (0 until u8(raw, o + 4)).map { u8(raw, o + 5 + it) }))
                    0x0C -> if (uac2) multipliers.add(ClockAssignment(id, u8(raw, o + 4)))
                }
            }
        }
        val a = alt
        if (current == wanted && section == 2 && a != null) when (type) {
            0x24 -> when (u8(raw, o + 2)) {
                1 -> alt = if (a.protocol == 0) {
                    val tag = u16(raw, o + 5)
                    a.copy(terminalLink = u8(raw, o + 3), formats = if (tag in 1..5) 1L shl (tag - 1) else 0L)
                } else {
                    a.copy(terminalLink = u8(raw, o + 3), formatType = u8(raw, o + 5),
                        formats = u32(raw, o + 6).toLong() and 0xFFFFFFFFL, channels = u8(raw, o + 10))
                }
                2 -> alt = if (a.protocol == 0) {
                    val count = u8(raw, o + 7)
                    val rates = IntArray(count) { u24(raw, o + 8 + it * 3) }
                    a.copy(formatType = u8(raw, o + 3), channels = u8(raw, o + 4), subslotSize = u8(raw, o + 5),
                        bitResolution = u8(raw, o + 6), rates = rates,
                        rangeMin = if (count == 0) u24(raw, o + 8) else 0, rangeMax = if (count == 0) u24(raw, o + 11) else 0)
                } else {
                    a.copy(formatType = u8(raw, o + 3), subslotSize = u8(raw, o + 4), bitResolution = u8(raw, o + 5))
                }
            }
            5 -> if (length >= 7) {
                val address = u8(raw, o + 2)
                val attributes = u8(raw, o + 3)
                val packet = u16(raw, o + 4)
                if (address and 0x80 != 0) {
                    inEndpoints.add(intArrayOf(address, attributes, u8(raw, o + 6)))
                } else {
                    syncTypes[a.interfaceNumber] = attributes shr 2 and 3
                    alt = a.copy(endpoint = address, attributes = attributes, maxPacketSize = packet and 0x7FF,
                        packetsPerMicroframe = (packet shr 11 and 3) + 1, interval = u8(raw, o + 6),
                        excluded = (attributes and 3) != 1)
                }
            }
            0x25 -> if (u8(raw, o + 2) == 1) alt = a.copy(controlFlags = u8(raw, o + 3))
        }
    }
    finishAlt()
    if (controlInterface < 0) return null
    return AudioConfig(
        if (hasDevice) u16(raw, 8) else 0, if (hasDevice) u16(raw, 10) else 0, if (hasDevice) u16(raw, 12) else 0,
        wanted, controlInterface, protocol, alts, syncTypes, clocks, selectors, multipliers, terminals, features, sources,
    )
}
