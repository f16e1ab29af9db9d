package app.audio

import java.util.HashSet

// Switches the alternate settings of a USB audio interface and sends the control requests for
// sample rate, clock source and Feature Unit volume. A rate change goes back to setting 0 first.
class AltSettingController(
    val connection: UsbDacSession,
    val descriptors: AudioConfig,
    val logger: (String) -> Unit
) {
    // The device's quirk flags: first looked up in the (vendorId, productId, flags) triples,
    // then, without 0x40000000, ORed with the flags found for the vendorId
    val flags: Int = run {
        val vendorId = descriptors.vendorId
        val productId = descriptors.productId
        var result = 0
        // Triples run i = 0, 3, …, 336, so the last one reads indexes 336 to 338.
        for (i in 0 until 339 - 2 step 3) {
            if (AudioSupport.quirkEntries[i] == vendorId &&
                AudioSupport.quirkEntries[i + 1] == productId) {
                result = AudioSupport.quirkEntries[i + 2]
                break
            }
        }
        var i = 0
        // Pairs run i = 0, 2, …, 54. Whatever the vendor table gives is ORed into the value found
        // above, not used in its place.
        while (i + 1 < 56 && result and 0x40000000 == 0) {
            if (AudioSupport.vendorQuirkEntries[i] == vendorId) {
                result = result or AudioSupport.vendorQuirkEntries[i + 1]
                break
            }
            i += 2
        }
        result
    }

    // The wait after each control request, in milliseconds, set by the quirk flags
    val settleDelay: Long = when {
        flags and 0x10 != 0 -> 20L
        flags and 0x40 != 0 -> 5L
        flags and 0x20 != 0 -> 1L
        else -> 0L
    }

    companion object {
        // Little-endian reads
        @JvmStatic
        fun readU16(d: ByteArray, o: Int): Int =
            (d[o].toInt() and 0xFF) or ((d[o + 1].toInt() and 0xFF) shl 8)

        /**
         * For example, bytes 44 AC 00 00 read as 44100.
         */
        @JvmStatic
        fun readU32(d: ByteArray, o: Int): Int =
            readU16(d, o) or (readU16(d, o + 2) shl 16)
    }

    // The clock entity of this alternate setting; else the first clock source, else -1
    fun findClockEntity(alt: AltSetting): Int {
        // A positive clockSource from the first input terminal with the same channel count is taken as the
        // entity id. Zero or no match falls back.
        val clockSource = descriptors.inputTerminals.firstOrNull {
            it.channels == alt.channels
        }?.clockSource ?: 0
        if (clockSource > 0) return clockSource
        return descriptors.clockSources.firstOrNull()?.id ?: -1
    }

    fun readCurrentRate(entity: Int): Int {
        val d = ByteArray(4)
        val n = controlTransfer(0xA1, 0x01, 1 shl 8, entityAddress(entity), 4, d)
        return if (n >= 4) readU32(d, 0) else 0
    }

    // GET_RANGE returns wNumSubRanges, then that many (MIN, MAX, RES) u32 triples. RES 1 with
    // MAX > MIN is a continuous range; the others are stepped through as discrete rates (at most 1024).
    fun readRateRanges(entity: Int): FrequencyRanges? {
        val len = ByteArray(2)
        val n = controlTransfer(0xA1, 0x02, 1 shl 8, entityAddress(entity), 2, len)
        if (n < 2) return null
        val count = readU16(len, 0)
        if (count == 0) return FrequencyRanges.EMPTY
        // The first request read only wNumSubRanges. The second is sized for at most 1024 records,
        // for example 3 records need 2 + 3 * 12 = 38 bytes.
        val real = minOf(count, 1024)
        val buf = ByteArray(2 + real * 12)
        val total = controlTransfer(0xA1, 0x02, 1 shl 8, entityAddress(entity), buf.size, buf)
        // Fewer than 14 bytes cannot hold even one record.
        if (total < 14) return null
        val records = minOf(count, (total - 2) / 12)
        val discrete = ArrayList<Int>()
        val spans = ArrayList<IntArray>()
        for (i in 0 until records) {
            val off = 2 + i * 12
            val min = readU32(buf, off)
            val max = readU32(buf, off + 4)
            val res = readU32(buf, off + 8)
            // readU32 returns an Int, so values at or above 2^31 come back negative and are
            // skipped.
            if (min < 0 || max < min || res < 0) continue
            if (res == 1 && max > min) {
                spans.add(intArrayOf(min, max))
                continue
            }
            // RES 0 gives MIN alone, as the loop would not move on
            var f = min.toLong()
            while (f <= max && discrete.size < 1024) {
                val v = f.toInt()
                if (v !in discrete) discrete.add(v)
                if (res == 0) break
                f += res
            }
        }
        discrete.sort()
        return FrequencyRanges(discrete.toIntArray(), spans)
    }

    // Follows the entity through clock selectors and other units back to a clock source.
    // -1 means no clock source, -2 a clock source that is there but not usable.
    // With validateFrequency the clock must be valid, and a selector is moved to another input if need be.
    fun findClockSource(
        entity: Int, validateFrequency: Boolean, visited: HashSet<Int>
    ): Int {
        // The visited set stops cycles in the descriptors. It is shared across the whole walk, so
        // an entity already tried, including the active input, returns -1 when met again.
        if (!visited.add(entity)) return -1
        val source = descriptors.clockSources.firstOrNull { it.id == entity }
        if (source != null) {
            return if (validateFrequency && !isClockValid(source)) -2 else source.id
        }
        val selector = descriptors.selectorUnits.firstOrNull { it.id == entity }
        if (selector != null) {
            val sources = selector.sources
            if (sources.isEmpty()) return -1
            // A selector with one input is not read: input 1 counts as selected
            var active: Int
            if (sources.size > 1) {
                val d = ByteArray(1)
                val n = controlTransfer(0xA1, 0x01, 1 shl 8, entityAddress(entity), 1, d)
                // A failed read leaves active at 0. That is out of range, so the code skips
                // straight to the search of the other inputs.
                active = if (n >= 1) d[0].toInt() and 0xFF else 0
            } else {
                active = 1
            }
            if (active in 1..sources.size) {
                val sub = findClockSource(sources[active - 1], validateFrequency, visited)
                // Without validation the active input's result, even a negative one, is final. No
                // input is switched.
                if (sub >= 0 || !validateFrequency) return sub
            }
            if (flags and 0x02 != 0 || sources.isEmpty()) {
                return -2
            }
            for (index in 1..sources.size) {
                if (index == active) continue
                val sub = findClockSource(sources[index - 1], true, visited)
                if (sub < 0) continue
                // SET_CUR on the selector, with the 1-based input index as its single data byte.
                if (controlTransfer(0x21, 0x01, 1 shl 8,
                        entityAddress(entity), 1, byteArrayOf(index.toByte())) >= 0) {
                    logger("clock selector $entity moved to input $index (clock source $sub)")
                    return sub
                }
            }
            return -2
        }
        val assignment = descriptors.clockMultipliers.firstOrNull { it.id == entity }
        if (assignment != null) return findClockSource(assignment.source, validateFrequency, visited)
        return -1
    }

    fun isClockValid(source: ClockSource): Boolean {
        // When bit 0x04 is clear the clock is treated as valid without asking the device.
        if (source.attributes and 0x04 == 0) return true
        val d = ByteArray(1)
        val n = controlTransfer(0xA1, 0x01, 2 shl 8, entityAddress(source.id), 1, d)
        return n >= 1 && d[0].toInt() != 0
    }

    /**
     * Goes back to setting 0, sets the sample rate, then opens the setting. Null on success, else the error.
     * @param alt the alternate setting to open
     * @param rate the sample rate to set, in Hz
     * @param dsd where the DAC's mode is switched: true asks for DSD mode, false for PCM
     */
    fun setSampleRate(alt: AltSetting, rate: Int, dsd: Boolean): String? {
        val attrs = alt.controlFlags
        val protocol = alt.protocol
        val altSetting = alt.alternate
        val label = "interface ${alt.interfaceNumber}"

        if (!setAltSetting(alt, 0)) return "$label would not go back to setting 0"
        // With protocol 0 or the 0x200 flag the setting is opened before the rate is set
        var opened = protocol == 0 || flags and 0x200 != 0
        if (opened && !setAltSetting(alt, altSetting)) return "$label refused setting $altSetting"
        if (protocol == 0 && attrs and 0x02 != 0) {
            if (controlTransfer(0x22, 0x01, 2 shl 8, alt.endpoint, 1, byteArrayOf(1)) < 0) {
                logger("pitch control could not be enabled")
            }
        }
        val error = run {
            if (protocol == 0) {
                if (attrs and 0x01 != 0) {
                    // Sets the rate on the endpoint (3 bytes, little-endian)
                    val d = byteArrayOf(rate.toByte(), (rate shr 8).toByte(), (rate shr 16).toByte())
                    val n = controlTransfer(0x22, 0x01, 1 shl 8, alt.endpoint, 3, d)
                    if (n < 0) return@run "endpoint refused $rate Hz (error $n)"

                    // Reads the endpoint's rate back, logged only when it differs
                    if (flags and 0x01 == 0) {
                        val r = ByteArray(3)
                        val g = controlTransfer(0xA2, 0x81, 1 shl 8, alt.endpoint, 3, r)
                        if (g >= 3) {
                            val actual = readU16(r, 0) or ((r[2].toInt() and 0xFF) shl 16)
                            if (actual != 0 && actual != rate) {
                                logger("the endpoint reports $actual Hz after being set to $rate")
                            }
                        }
                    }
                }
                return@run null
            }
            val entity = findClockEntity(alt)
            // First look for a clock that is valid. Failing that, accept any clock reached, so a
            // present but invalid clock still gets the rate set.
            var source = findClockSource(entity, true, HashSet())
            if (source < 0) source = findClockSource(entity, false, HashSet())
            if (source < 0) {
                if (flags and 0x04 != 0) return@run null
                return@run "no clock source behind entity $entity"
            }
            // findClockSource returns only ids taken from clockSources or a negative value, so
            // this lookup cannot miss.
            val clock = descriptors.clockSources.first { it.id == source }
            val clockAttributes = clock.attributes
            val current = readCurrentRate(source)
            if (current != rate) {
                // SET_CUR only when the rate control is writable
                if (clockAttributes and 0x03 == 0x03) {
                    val d = byteArrayOf(rate.toByte(), (rate shr 8).toByte(),
                        (rate shr 16).toByte(), (rate shr 24).toByte())
                    val n = controlTransfer(0x21, 0x01, 1 shl 8, entityAddress(source), 4, d)
                    if (n < 0) return@run "clock $source refused $rate Hz (error $n)"
                }
                // Reads up to 10 times, 20 ms apart, while the clock moves to the new rate
                var applied = current
                for (attempt in 0 until 10) {
                    applied = readCurrentRate(source)
                    if (applied <= 0) applied = current
                    if (applied == rate || applied <= 0 || clockAttributes and 0x03 != 0x03) break
                    connection.sleep(20)
                }
                // A rate of 0 or below means unknown and is not treated as an error. Only a known
                // rate that differs from the target fails.
                if (applied > 0 && applied != rate) {
                    val hint = if (clockAttributes and 0x03 == 0x03) "" else " (its rate cannot be set)"
                    return@run "clock $source runs at $applied Hz, not $rate$hint"
                }
            }
            if (clockAttributes and 0x04 != 0) {
                var valid = false
                for (attempt in 0 until 10) {
                    valid = isClockValid(clock)
                    if (valid) break
                    connection.sleep(20)
                }
                if (!valid) return@run "clock $source is not valid at $rate Hz"
            }
            null
        }
        if (error != null) return error
        // With the 0x08 flag: back to setting 0, a vendor request for DSD/PCM mode, then the setting again
        if (flags and 0x08 != 0) {
            if (!setAltSetting(alt, 0)) return "$label would not go back to setting 0"
            connection.sleep(20)
            val armed = connection.controlTransfer(0x41, 0x00, if (dsd) 1 else 0, 1, 0, null)
            if (armed < 0) {
                return "the DAC refused the ${if (dsd) "DSD" else "PCM"} mode switch (error $armed)"
            }
            connection.sleep(20)
            opened = false
        }
        if (!opened && !setAltSetting(alt, altSetting)) return "$label refused setting $altSetting"
        return null
    }

    // Puts the interface back to setting 0
    fun resetAltSetting(alt: AltSetting) {
        setAltSetting(alt, 0)
    }

    /**
     * wIndex carries the entity in the high byte and the interface in the low byte, for example
     * entity 0x28 on interface 1 gives 0x2801.
     */
    fun entityAddress(entityId: Int): Int =
        (entityId shl 8) or descriptors.controlInterface

    /**
     * The sample rates that the device offers in this alternate setting
     */
    fun getSampleRates(alt: AltSetting): FrequencyRanges {
        val maxRate = alt.rangeMax
        val rates = alt.rates
        val protocol = alt.protocol

        if (protocol == 32) {
            val clock = findClockSource(findClockEntity(alt), false, HashSet())
            if (clock < 0) return FrequencyRanges.EMPTY
            val range = readRateRanges(clock)
            if (range != null && (range.exactFrequencies.isNotEmpty() || range.ranges.isNotEmpty())) {
                return range
            }
            // Without a readable range, the clock's current rate
            val current = readCurrentRate(clock)
            return if (current > 0) FrequencyRanges(intArrayOf(current), emptyList()) else FrequencyRanges.EMPTY
        }
        if (rates.isEmpty()) {
            // Without a list of rates, the continuous range that the descriptor gives
            if (maxRate <= 0) return FrequencyRanges.EMPTY
            return FrequencyRanges(IntArray(0), listOf(intArrayOf(alt.rangeMin, maxRate)))
        }
        // The rates are copied, so sorting never reorders alt.rates.
        val ascending = rates.copyOf()
        if (ascending.size > 1) ascending.sort()
        return FrequencyRanges(ascending, emptyList())
    }

    /**
     * Every request is followed by settleDelay, even one that fails. The raw count, or a negative
     * error, is passed through.
     */
    fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, length: Int, buffer: ByteArray?
    ): Int {
        val n = connection.controlTransfer(requestType, request, value, index, length, buffer)
        if (settleDelay > 0) connection.sleep(settleDelay)
        return n
    }

    /**
     * Returns false when the connection is closed, the interface is not found, or setInterface
     * throws. The 0x80 delay applies even on failure.
     */
    fun setAltSetting(alt: AltSetting, setting: Int): Boolean {
        val ok = if (!connection.closed) {
            val usbInterface = connection.findInterface(alt.interfaceNumber, setting)
            if (usbInterface != null) {
                try {
                    connection.connection.setInterface(usbInterface)
                } catch (e: Throwable) {
                    false
                }
            } else {
                false
            }
        } else {
            false
        }
        if (flags and 0x80 != 0) connection.sleep(50)
        return ok
    }

    /** Sets the volume of one channel of a Feature Unit (2 bytes, little-endian) */
    fun setControlValue(feature: Int, channel: Int, value: Int): Boolean {
        // Only the low 16 bits are sent, for example -256 goes out as 00 FF. wValue holds selector
        // 2 in the high byte and the channel in the low byte.
        val d = byteArrayOf(value.toByte(), (value shr 8).toByte())
        val n = controlTransfer(0x21, 0x01,
            0x200 or channel, entityAddress(feature), 2, d)
        return n >= 0
    }

    fun readSignedControl(feature: Int, channel: Int): Int? {
        val request = if (descriptors.protocol == 32) 0x01 else 0x81
        val d = ByteArray(2)
        val n = controlTransfer(0xA1, request,
            0x200 or channel, entityAddress(feature), 2, d)
        // Sign-extends 16 bits, so raw 0xFF00 gives -256. A short read gives null.
        return if (n >= 2) readU16(d, 0).toShort().toInt() else null
    }

    /**
     * Reads (MIN, MAX, RES) of the volume of one channel of a Feature Unit: one GET_RANGE when
     * protocol is 32 (UAC2), otherwise GET_MIN, GET_MAX and GET_RES;
     * RES is 1 when GET_RES fails.
     */
    fun readControlRange(feature: Int, channel: Int): VolumeControl? {
        val selector = 0x200 or channel
        if (descriptors.protocol == 32) {
            val buf = ByteArray(8)
            val n = controlTransfer(0xA1, 0x02, selector,
                entityAddress(feature), 8, buf)
            // Only the first subrange is used, and it needs at least one. Otherwise this falls
            // through to null.
            if (n >= 8 && readU16(buf, 0) >= 1) {
                return VolumeControl(
                    readU16(buf, 2).toShort(), readU16(buf, 4).toShort(), readU16(buf, 6)
                )
            }
        } else {
            val buf = ByteArray(2)
            val n1 = controlTransfer(0xA1, 0x82, selector,
                entityAddress(feature), 2, buf)
            if (n1 < 2) return null
            val min = readU16(buf, 0).toShort()
            val n2 = controlTransfer(0xA1, 0x83, selector,
                entityAddress(feature), 2, buf)
            if (n2 < 2) return null
            val max = readU16(buf, 0).toShort()
            val n3 = controlTransfer(0xA1, 0x84, selector,
                entityAddress(feature), 2, buf)
            val res = if (n3 >= 2) readU16(buf, 0) else 1
            return VolumeControl(min, max, res)
        }
        return null
    }
}
