package app.audio

import java.util.HashSet

// USB 音频接口的替代设置切换，以及采样率、时钟源和 Feature Unit 音量的控制请求。
// 切换采样率时先回到设置 0，设好采样率后再开启目标设置。
class AltSettingController(
    val connection: UsbDacSession,
    val descriptors: AudioConfig,
    val logger: (String) -> Unit
) {
    // 设备怪癖标志：先按 (vendorId, productId, flags) 三元组查表，
    // 未带 0x40000000 时再并入按 vendorId 查到的标志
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
            if (AudioSupport.altQuirkEntries[i] == vendorId) {
                result = result or AudioSupport.altQuirkEntries[i + 1]
                break
            }
            i += 2
        }
        result
    }

    // 每条控制请求之后的等待时间（毫秒），由怪癖标志决定
    val settleDelay: Long = when {
        flags and 0x10 != 0 -> 20L
        flags and 0x40 != 0 -> 5L
        flags and 0x20 != 0 -> 1L
        else -> 0L
    }

    companion object {
        // 小端读取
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

    // 该替代设置对应的时钟实体；找不到时退回第一个时钟源，仍没有则返回 -1
    fun findClockEntity(alt: AltSetting): Int {
        // A positive depth from the first rate entry with the same channel count is taken as the
        // entity id. Zero or no match falls back.
        val depth = descriptors.rateEntries.firstOrNull {
            it.channels == alt.channels
        }?.depth ?: 0
        if (depth > 0) return depth
        return descriptors.clockSources.firstOrNull()?.id ?: -1
    }

    fun readCurrentRate(entity: Int): Int {
        val d = ByteArray(4)
        val n = controlTransfer(0xA1, 0x01, 1 shl 8, entityAddress(entity), 4, d)
        return if (n >= 4) readU32(d, 0) else 0
    }

    // GET_RANGE 返回 wNumSubRanges，后跟若干 (MIN, MAX, RES) 的 u32 三元组。
    // RES 为 1 且 MAX > MIN 时记为连续区间，其余按步进展开为离散频率（最多 1024 个）。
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
            // RES 为 0 时只取 MIN 一个频率，否则不会前进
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

    // 从实体沿时钟选择器和其他单元追溯到时钟源。
    // 返回 -1 表示没有时钟源，-2 表示时钟源存在但不可用。
    // validateFrequency 为真时要求时钟有效，必要时把选择器切到其他输入。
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
            // 只有一个输入时不读选择器，视为选中输入 1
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
        val assignment = descriptors.clockAssignments.firstOrNull { it.id == entity }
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
     * 回到设置 0、设定采样率、再开启目标设置。返回 null 表示成功，否则返回错误说明。
     * @param alt 要开启的替代设置
     * @param rate 目标采样率（Hz）
     * @param hasVolume 需要切换 DAC 模式时，为真请求 DSD 模式，否则请求 PCM 模式
     */
    fun setSampleRate(alt: AltSetting, rate: Int, hasVolume: Boolean): String? {
        val attrs = alt.controlFlags
        val format = alt.protocol
        val altSetting = alt.alternate
        val label = "interface ${alt.interfaceNumber}"

        if (!setAltSetting(alt, 0)) return "$label would not go back to setting 0"
        // format 为 0 或带 0x200 标志时，先开启目标设置再设采样率
        var playing = format == 0 || flags and 0x200 != 0
        if (playing && !setAltSetting(alt, altSetting)) return "$label refused setting $altSetting"
        if (format == 0 && attrs and 0x02 != 0) {
            if (controlTransfer(0x22, 0x01, 2 shl 8, alt.endpoint, 1, byteArrayOf(1)) < 0) {
                logger("pitch control could not be enabled")
            }
        }
        val error = run {
            if (format == 0) {
                if (attrs and 0x01 != 0) {
                    // 在端点上设采样率（3 字节小端）
                    val d = byteArrayOf(rate.toByte(), (rate shr 8).toByte(), (rate shr 16).toByte())
                    val n = controlTransfer(0x22, 0x01, 1 shl 8, alt.endpoint, 3, d)
                    if (n < 0) return@run "endpoint refused $rate Hz (error $n)"

                    // 读回端点的实际采样率，仅在不一致时记录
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
                // 只有采样率控制可写时才发 SET_CUR
                if (clockAttributes and 0x03 == 0x03) {
                    val d = byteArrayOf(rate.toByte(), (rate shr 8).toByte(),
                        (rate shr 16).toByte(), (rate shr 24).toByte())
                    val n = controlTransfer(0x21, 0x01, 1 shl 8, entityAddress(source), 4, d)
                    if (n < 0) return@run "clock $source refused $rate Hz (error $n)"
                }
                // 最多读 10 次，每次间隔 20 毫秒，等时钟换到新采样率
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
        // 带 0x08 标志时，回到设置 0，用厂商请求切换 DSD/PCM 模式，之后重新开启目标设置
        if (flags and 0x08 != 0) {
            if (!setAltSetting(alt, 0)) return "$label would not go back to setting 0"
            connection.sleep(20)
            val armed = connection.controlTransfer(0x41, 0x00, if (hasVolume) 1 else 0, 1, 0, null)
            if (armed < 0) {
                return "the DAC refused the ${if (hasVolume) "DSD" else "PCM"} mode switch (error $armed)"
            }
            connection.sleep(20)
            playing = false
        }
        if (!playing && !setAltSetting(alt, altSetting)) return "$label refused setting $altSetting"
        return null
    }

    // 把接口切回设置 0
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
     * 这台设备在该替代设置下可用的采样率
     */
    fun getSampleRates(alt: AltSetting): FrequencyRanges {
        val maxRate = alt.rangeMax
        val rates = alt.rates
        val format = alt.protocol

        if (format == 32) {
            val clock = findClockSource(findClockEntity(alt), false, HashSet())
            if (clock < 0) return FrequencyRanges.EMPTY
            val range = readRateRanges(clock)
            if (range != null && (range.exactFrequencies.isNotEmpty() || range.ranges.isNotEmpty())) {
                return range
            }
            // 读不到范围时退回时钟的当前采样率
            val current = readCurrentRate(clock)
            return if (current > 0) FrequencyRanges(intArrayOf(current), emptyList()) else FrequencyRanges.EMPTY
        }
        if (rates.isEmpty()) {
            // 没有离散采样率表时，用描述符给出的连续范围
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

    /** 设 Feature Unit 上某通道的音量（2 字节小端） */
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
     * 读 Feature Unit 某通道音量的 (MIN, MAX, RES)。
     * protocol 为 32 (UAC2) 时用一次 GET_RANGE，否则分别用 GET_MIN、GET_MAX、GET_RES；
     * GET_RES 失败时 RES 取 1。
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
