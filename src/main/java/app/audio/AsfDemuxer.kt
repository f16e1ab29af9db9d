package app.audio

import android.util.Log
import source.ByteArraySource
import java.io.Closeable
import java.io.InputStream

/**
 * Minimal ASF demuxer: reads the data packets of an ASF container and
 * emits the media objects of the selected audio stream as [AsfFrame]s.
 */
internal class AsfDemuxer(
    private val reader: ByteArraySource,
) : Closeable {

    private val queue = ArrayDeque<AsfFrame>()
    lateinit var info: WmaStreamInfo
    var packetSize = 0
    var dataOffset = 0L
    var packetCount = 0L
    private var nextPacketIndex = 0L
    private var baseTime = -1L
    private var pendingPayload: ByteArray? = null
    private var pendingFilled = 0
    private var pendingTimestamp = 0L
    private var pendingKeyframe = false
    private var skipPending = false
    private var pendingObjectNumber = -1

    /**
     * Reads packets until a sample is queued or packets run out; null means no sample. A call
     * gives up after 4097 packets yield nothing, even if packets remain.
     */
    fun nextSample(): AsfFrame? {
        var safety = 0
        while (queue.isEmpty() && nextPacketIndex < packetCount && safety++ <= 4096) {
            val pi = nextPacketIndex++
            readDataPacket(pi)
        }
        return queue.removeFirstOrNull()
    }

    /**
     * [seconds] is clamped to 0..durationSec. Example: dur 200, packetCount
     * 1000, seconds 50 gives packet 250 and returns 50.0. The packet index rounds down, so the
     * returned time can be earlier than requested. Returns 0.0 without moving when duration or
     * packet count is unknown.
     */
    fun seekTo(seconds: Double): Double {
        val dur = info.durationSec
        if (dur <= 0.0 || packetCount <= 0L) return 0.0
        val targetSeconds = seconds.coerceIn(0.0, dur)
        val targetRatio = targetSeconds / dur
        val targetPacket = (targetRatio * packetCount).toLong()
            .coerceIn(0L, (packetCount - 1).coerceAtLeast(0L))
        nextPacketIndex = targetPacket
        queue.clear()
        pendingPayload = null
        // Continuation fragments are ignored until a new object starts, because fragments from
        // before the seek cannot complete.
        skipPending = true
        return (targetPacket.toDouble() / packetCount) * dur
    }

    private fun readDataPacket(packetIndex: Long) {
        val pktOffset = dataOffset + packetIndex * packetSize
        if (packetSize + pktOffset > reader.data.size) return
        val pktData = ByteArray(packetSize)
        val read = reader.read(pktOffset, pktData, packetSize)
        // Fewer than 8 bytes cannot hold the packet header.
        if (read < 8) return

        try {
            var pos = 0

            // Reads a 0/1/2/4-byte little-endian field whose size is given by a 2-bit length type.
            fun readVariableLength(type: Int): Long {
                val size = when (type) { 1 -> 1; 2 -> 2; 3 -> 4; else -> 0 }
                if (size == 0 || pos + size > read) return 0L
                val value = when (size) {
                    1 -> (pktData[pos].toInt() and 0xFF).toLong()
                    2 -> readLe16(pktData, pos).toLong()
                    else -> readLe32(pktData, pos)
                }
                pos += size
                return value
            }

            val flags = pktData[pos].toInt()
            // With bit 7 set, this byte and the (flags and 0x0F) bytes after it are skipped.
            // Otherwise this byte is itself the length-type byte.
            if ((flags and 0x80) != 0) pos += (flags and 0x0F) + 1
            if (pos + 2 > read) return
            val lengthTypeFlags = pktData[pos++].toInt() and 0xFF
            val propertyFlags = pktData[pos++].toInt() and 0xFF
            // Bit 0 flags multiple payloads; bits 1-2, 3-4 and 5-6 give field sizes for sequence,
            // padding and packet length.
            val multiPayload = (lengthTypeFlags and 0x01) != 0
            val sequenceType = (lengthTypeFlags shr 1) and 0x03
            val paddingLengthType = (lengthTypeFlags shr 3) and 0x03
            val packetLenType = (lengthTypeFlags shr 5) and 0x03
            val packetLength = readVariableLength(packetLenType)
            // An absent or zero packet length means the whole read is usable.
            val dataLength = if (packetLength > 0L) packetLength.toInt() else read
            readVariableLength(sequenceType) // value unused
            val paddingLength = readVariableLength(paddingLengthType).toInt()
            if (pos + 6 > read) return
            val packetSendTime = readLe32(pktData, pos)
            // Skips the 4-byte send time and the 2-byte duration after it.
            pos += 6
            val replicatedLengthType = propertyFlags and 0x03
            val offsetLengthType = (propertyFlags shr 2) and 0x03
            val objectNumberLengthType = (propertyFlags shr 4) and 0x03
            val effectiveLen = minOf(read, dataLength) - paddingLength
            if (effectiveLen <= pos) return
            val payloadCount: Int
            val payloadLenType: Int
            if (multiPayload) {
                if (pos >= effectiveLen) return
                val b = pktData[pos++].toInt() and 0xFF
                payloadCount = b and 0x3F
                payloadLenType = (b shr 6) and 0x03
            } else {
                payloadCount = 1
                payloadLenType = 0
            }

            for (p in 0 until payloadCount) {
                if (pos >= effectiveLen) break
                val streamByte = pktData[pos++].toInt() and 0xFF
                val isKeyframe = (streamByte and 0x80) != 0
                val streamNumber = streamByte and 0x7F
                // Field sizes come from propertyFlags bits 4-5, 2-3 and 0-1 respectively.
                val objectNumber = readVariableLength(objectNumberLengthType).toInt()
                val objOffset = readVariableLength(offsetLengthType).toInt()
                val replicatedLen = readVariableLength(replicatedLengthType).toInt()
                val mediaSize: Int
                val presentationTime: Long
                val isCompressed: Boolean
                val timeStep: Int

                when {
                    // The first 8 replicated bytes are the object size and its timestamp in ms;
                    // the rest are skipped.
                    replicatedLen >= 8 -> {
                        if (pos + replicatedLen > effectiveLen) break
                        mediaSize = readLe32(pktData, pos).toInt()
                        presentationTime = readLe32(pktData, pos + 4)
                        pos += replicatedLen
                        isCompressed = false
                        timeStep = 0
                    }
                    // Length 1 marks a compressed payload. The byte is the time step between its
                    // sub-payloads.
                    replicatedLen == 1 -> {
                        if (pos >= effectiveLen) break
                        timeStep = pktData[pos].toInt() and 0xFF
                        pos++
                        // For compressed payloads the offset field holds the presentation time
                        presentationTime = objOffset.toLong()
                        isCompressed = true
                        mediaSize = 0
                    }
                    else -> {
                        pos += replicatedLen
                        presentationTime = packetSendTime
                        isCompressed = false
                        mediaSize = 0
                        timeStep = 0
                    }
                }

                var payloadDataLen = if (multiPayload) {
                    val bytes = when (payloadLenType) { 1 -> 1; 2 -> 2; 3 -> 4; else -> 0 }
                    if (bytes != 0 && pos + bytes <= effectiveLen) {
                        val dl = if (bytes == 1) pktData[pos].toInt() and 0xFF else readLe16(pktData, pos)
                        pos += bytes
                        dl
                    } else {
                        effectiveLen - pos
                    }
                } else {
                    effectiveLen - pos
                }
                // A missing or oversized length is clamped to the rest of the packet, and parsing
                // stops when nothing is left.
                if (payloadDataLen <= 0 || pos + payloadDataLen > effectiveLen) {
                    payloadDataLen = effectiveLen - pos
                    if (payloadDataLen <= 0) break
                }

                val payloadStart = pos
                val payloadEnd = pos + payloadDataLen
                pos = payloadEnd

                // Other streams' payloads are still consumed so pos lands on the next payload
                // header.
                if (streamNumber != info.streamNumber) continue
                val isNewObject = objOffset == 0

                // Compressed payloads: each sub-payload is prefixed by a 1-byte length.
                if (isCompressed) {
                    var sp = payloadStart
                    var subIndex = 0
                    while (sp < payloadEnd) {
                        val sz = pktData[sp].toInt() and 0xFF
                        sp++
                        if (sz <= 0) break
                        val subEnd = sz + sp
                        if (subEnd > payloadEnd) break
                        // Example: timeStep 23 and time 1000 give sub-payloads at 1000, 1023 and
                        // 1046 ms.
                        enqueuePacket(pktData.copyOfRange(sp, subEnd), subIndex * timeStep + presentationTime, isKeyframe)
                        subIndex++
                        sp = subEnd
                    }
                    continue
                }

                // Normal payloads: full or fragmented
                if (isNewObject && (mediaSize == 0 || payloadDataLen >= mediaSize)) {
                    skipPending = false
                    pendingPayload = null
                    enqueuePacket(pktData.copyOfRange(payloadStart, payloadEnd), presentationTime, isKeyframe)
                    continue
                }

                if (isNewObject) {
                    // Objects of size 0 or larger than 4 MiB are not buffered, which bounds the
                    // allocation.
                    if (mediaSize in 1..4194304) {
                        pendingPayload = ByteArray(mediaSize)
                        pendingObjectNumber = objectNumber
                        pendingFilled = 0
                        pendingTimestamp = presentationTime
                        pendingKeyframe = isKeyframe
                        skipPending = false
                    } else continue
                } else {
                    // A fragment is kept only if it has the pending object's number and no seek
                    // has intervened.
                    if (skipPending || pendingPayload == null || objectNumber != pendingObjectNumber) continue
                }
                val pb = pendingPayload ?: continue
                // A fragment reaching past the object's end abandons the whole object.
                if (objOffset + payloadDataLen > pb.size) {
                    pendingPayload = null; continue
                }
                System.arraycopy(pktData, payloadStart, pb, objOffset, payloadDataLen)
                pendingFilled += payloadDataLen
                // Completion is judged by the count of bytes received.
                if (pendingFilled >= pb.size) {
                    enqueuePacket(pb, pendingTimestamp, pendingKeyframe)
                    pendingPayload = null
                }
            }
        } catch (e: Exception) {
            // A malformed packet loses only what it had not yet queued; earlier samples stay
            // queued.
            Log.w("AsfDemuxer", "Skipping bad ASF packet $packetIndex: ${e.message}")
        }
    }

    private fun enqueuePacket(frameData: ByteArray, timestampMs: Long, isKeyframe: Boolean) {
        // The first emitted sample fixes the base, which is never reset, even by a seek. Example:
        // preroll 3000, first timestamp 3100 gives base 3000, so 3100 ms becomes 100000 µs.
        // Earlier timestamps clamp to 0.
        if (baseTime < 0L) baseTime = minOf(info.prerollMs, timestampMs)
        val ts = maxOf(0L, timestampMs - baseTime) * 1_000L
        queue.addLast(AsfFrame(frameData, ts, isKeyframe))
    }

    override fun close() {
        reader.close()
        queue.clear()
        pendingPayload = null
    }

    companion object {
        // ASF GUIDs store their first three fields little-endian.
        fun guidBytes(text: String): ByteArray {
            val hex = text.replace("-", "")
            // Each output byte comes from two hex digits, high nibble first, after the dashes are dropped,
            // so the text must hold 32 hex digits.
            val raw = ByteArray(16) { ((Character.digit(hex[it * 2], 16) shl 4) or Character.digit(hex[it * 2 + 1], 16)).toByte() }
            fun swap(a: Int, b: Int) { val t = raw[a]; raw[a] = raw[b]; raw[b] = t }
            // Reversing bytes 0..3 and swapping bytes 4/5 and 6/7 turns text order into on-disk order:
            // text starting "00112233-4455-6677" yields bytes 33 22 11 00 55 44 77 66, and the last eight
            // bytes stay as written.
            swap(0, 3); swap(1, 2); swap(4, 5); swap(6, 7)
            return raw
        }

        /**
         * Each byte is masked to 0..255 before combining, so bytes 0x34, 0xFF read as 0xFF34 rather than
         * a negative value.
         */
        fun readLe16(bytes: ByteArray, offset: Int): Int = (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)
        /**
         * Wider values are built from two halves, with the low half at the lower offset, and readLe32
         * results always fall in 0..0xFFFFFFFF.
         */
        fun readLe32(bytes: ByteArray, offset: Int): Long = (readLe16(bytes, offset).toLong() and 0xffff) or (readLe16(bytes, offset + 2).toLong() shl 16)
        fun readLe64(bytes: ByteArray, offset: Int): Long = (readLe32(bytes, offset) and 0xffffffffL) or (readLe32(bytes, offset + 4) shl 32)

        fun ByteArray.matchesGuidAt(expected: ByteArray, index: Int): Boolean {
            // An index that would run past the array returns false instead of throwing, so the header
            // walks can probe near their limits.
            if (index < 0 || index + 16 > size) return false
            for (i in 0 until 16) if (this[index + i] != expected[i]) return false
            return true
        }

        /**
         * Reads the whole ASF file into memory and validates its header before returning a demuxer set
         * up with packet geometry and stream info, throwing AsfException on every structural failure.
         */
        fun parseAsf(openStream: () -> InputStream?, size: Long): AsfDemuxer {
            val bytes = openStream()?.use { input ->
                if (size in 1..(128L shl 20)) {
                    val buffer = ByteArray(size.toInt())
                    var offset = 0
                    while (offset < buffer.size) {
                        val read = input.read(buffer, offset, buffer.size - offset)
                        if (read <= 0) break
                        offset += read
                    }
                    if (offset == buffer.size) buffer else buffer.copyOf(offset)
                } else {
                    input.readBytes()
                }
            } ?: throw AsfException("cannot open file")
            if (bytes.size < 64) throw AsfException("file too small to be ASF")

            val source = ByteArraySource(bytes)
            val demuxer = AsfDemuxer(source)
            val head = ByteArray(30)
            var minPacketSize = 0L
            // The header object's first 30 bytes are its GUID, a 64-bit size at 16, an object count and
            // two reserved bytes, and the size also gives the offset of the next top-level object.
            if (source.read(0L, head, 30) < 30) throw AsfException("truncated header")
            if (!head.matchesGuidAt(AsfDemuxer.headerGuid, 0)) throw AsfException("not an ASF file")
            var objectStart = readLe64(head, 16)
            // The header size must cover those 30 bytes and fit inside the file before the header buffer
            // is allocated.
            if (objectStart < 30L || objectStart > bytes.size) throw AsfException("bad header size")
            val headerLength = objectStart.toInt()
            val header = ByteArray(headerLength)
            if (source.read(0L, header, headerLength) < headerLength) throw AsfException("truncated header body")

            var codecData = ByteArray(0)
            var byteRate = 0
            var broadcast = false
            var channels = 0
            var sampleRate = 0
            var formatTag = 0
            var blockAlign = 0
            var bitsPerSample = 0
            var maxPacketSize = 0L
            var filePacketCount = 0L
            var playDuration100ns = 0L
            var prerollMs = 0L
            var streamNumber = -1
            var offset = 30
            var isProtected = false
            // Walks the header's child objects, each starting with a 16-byte GUID and a 64-bit size. The
            // walk stops at the first object that is too small or runs past the header, so a damaged tail
            // is ignored rather than rejected.
            while (true) {
                val guidEnd = offset + 24
                if (guidEnd > headerLength) break
                val objectSize = readLe64(header, offset + 16)
                if (objectSize < 24L) break
                val objectEnd = offset + objectSize
                val headerLimit = headerLength.toLong()
                if (objectEnd > headerLimit) break
                if (header.matchesGuidAt(AsfDemuxer.filePropertiesGuid, offset)) {
                    // The file properties object holds the packet count at 56, the play duration in 100 ns
                    // units at 64, the preroll in ms at 80, flags at 88 (bit 0 marks broadcast), and the
                    // minimum and maximum packet sizes at 92 and 96.
                    filePacketCount = readLe64(header, offset + 56)
                    playDuration100ns = readLe64(header, offset + 64)
                    prerollMs = readLe64(header, offset + 80)
                    broadcast = (readLe32(header, offset + 88) and 1L) != 0L
                    minPacketSize = readLe32(header, offset + 92)
                    maxPacketSize = readLe32(header, offset + 96)
                } else if (header.matchesGuidAt(AsfDemuxer.streamPropertiesGuid, offset)) {
                    // Only the first audio stream is taken, and its stream type GUID directly follows the
                    // object's own GUID and size.
                    if (header.matchesGuidAt(AsfDemuxer.audioMediaGuid, guidEnd) && streamNumber < 0) {
                        // The flags at 72 hold the stream number in their low seven bits and an encrypted bit at
                        // 0x8000.
                        val flags = readLe16(header, offset + 72)
                        streamNumber = flags and 0x7f
                        if ((flags and 0x8000) != 0) isProtected = true
                        // The type-specific data at 78 is a WAVEFORMATEX: tag, channels, rate, byte rate, block
                        // align, bits per sample and an extra-data size at 94, with the extra bytes from 96 kept
                        // as codec data when they fit inside the header.
                        val formatStart = offset + 78
                        val formatEnd = offset + 96
                        if (formatEnd <= headerLength) {
                            formatTag = readLe16(header, formatStart)
                            channels = readLe16(header, offset + 80)
                            sampleRate = readLe32(header, offset + 82).toInt()
                            byteRate = readLe32(header, offset + 86).toInt()
                            blockAlign = readLe16(header, offset + 90)
                            bitsPerSample = readLe16(header, offset + 92)
                            val codecDataSize = readLe16(header, offset + 94)
                            if (codecDataSize > 0) {
                                val codecDataEnd = codecDataSize + formatEnd
                                if (codecDataEnd <= headerLength) {
                                    codecData = header.copyOfRange(formatEnd, codecDataEnd)
                                }
                            }
                        }
                    }
                } else if (!header.matchesGuidAt(AsfDemuxer.contentEncryptionGuid, offset) &&
                    !header.matchesGuidAt(AsfDemuxer.extendedContentEncryptionGuid, offset)) {
                    // A header extension is searched for nested audio stream properties only while no audio
                    // stream has been found.
                    if (header.matchesGuidAt(AsfDemuxer.headerExtensionGuid, offset) && streamNumber < 0) {
                        // Nested objects start after the extension's own 46-byte header.
                        var inner = offset + 46
                        // Nested objects are bounded by both the extension's end and the header's end.
                        val innerLimit = minOf(objectEnd, headerLimit).toInt()
                        while (true) {
                            val innerGuidEnd = inner + 24
                            if (innerGuidEnd > innerLimit) break
                            val innerSize = readLe64(header, inner + 16)
                            if (innerSize < 24L) break
                            if (inner + innerSize > innerLimit) break
                            if (header.matchesGuidAt(AsfDemuxer.streamPropertiesGuid, inner) &&
                                header.matchesGuidAt(AsfDemuxer.audioMediaGuid, innerGuidEnd)) {
                                // The nested stream properties object uses the same field offsets as a top-level
                                // one.
                                streamNumber = readLe16(header, inner + 72) and 0x7f
                                val formatStart = inner + 78
                                val formatEnd = inner + 96
                                if (formatEnd <= headerLength) {
                                    formatTag = readLe16(header, formatStart)
                                    channels = readLe16(header, inner + 80)
                                    sampleRate = readLe32(header, inner + 82).toInt()
                                    byteRate = readLe32(header, inner + 86).toInt()
                                    blockAlign = readLe16(header, inner + 90)
                                    bitsPerSample = readLe16(header, inner + 92)
                                    val codecDataSize = readLe16(header, inner + 94)
                                    if (codecDataSize > 0) {
                                        val codecDataEnd = codecDataSize + formatEnd
                                        if (codecDataEnd <= headerLength) {
                                            codecData = header.copyOfRange(formatEnd, codecDataEnd)
                                        }
                                    }
                                }
                            }
                            inner += innerSize.toInt()
                        }
                    }
                } else {
                    // Either content encryption object marks the file as protected.
                    isProtected = true
                }
                // objectSize is at least 24 here, so the walk always moves forward.
                offset += objectSize.toInt()
            }

            // Protection is checked only after the full walk, so a protected file fails even when its
            // audio stream was parsed.
            if (isProtected) throw AsfException("file is DRM protected")
            if (streamNumber < 0 || sampleRate <= 0 || channels <= 0) throw AsfException("no usable audio stream in ASF header")

            // Starting at the header's end, the search hops object by object, reading each 50-byte block
            // until the data object's GUID appears. It makes at most 16 hops, and a size below 24 stops
            // it.
            val blockBuffer = ByteArray(50)
            var attempts = 0
            var payloadStart = objectStart + 50
            while (payloadStart <= bytes.size) {
                if (attempts >= 16 || source.read(objectStart, blockBuffer, 50) < 50 ||
                    blockBuffer.matchesGuidAt(AsfDemuxer.dataGuid, 0)) break
                val blockSize = readLe64(blockBuffer, 16)
                if (blockSize < 24L) break
                objectStart += blockSize
                payloadStart = objectStart + 50
                attempts++
            }
            // The data object's 50-byte header is a GUID, size, file id, packet count and two reserved
            // bytes, so packets begin at objectStart + 50.
            if (payloadStart > bytes.size || source.read(objectStart, blockBuffer, 50) < 50 ||
                !blockBuffer.matchesGuidAt(AsfDemuxer.dataGuid, 0)) throw AsfException("ASF data object not found")
            var dataObjectSize = readLe64(blockBuffer, 16)
            // A size of 50 or less, or one that runs past the file's end, is replaced by the bytes
            // actually remaining from the data object.
            if (dataObjectSize <= 50L || objectStart + dataObjectSize > bytes.size) dataObjectSize = bytes.size - objectStart

            val packetSize = minPacketSize.toInt()
            demuxer.packetSize = packetSize
            // Only fixed-size packets are accepted, meaning the minimum and maximum packet sizes from file
            // properties must match.
            if (packetSize <= 0 || minPacketSize != maxPacketSize) throw AsfException("variable-size ASF packets are not supported")
            demuxer.dataOffset = payloadStart
            val dataPayloadSize = dataObjectSize - 50
            // Broadcast files, or a missing or non-positive count, fall back to payload bytes divided by
            // packet size: 3,200,000 / 3200 = 1000 packets.
            demuxer.packetCount = if (broadcast || filePacketCount <= 0L) dataPayloadSize / packetSize else filePacketCount
            if (demuxer.packetCount <= 0L) demuxer.packetCount = dataPayloadSize / packetSize
            var durationSeconds = 0.0
            // Duration prefers play duration minus preroll, floored at zero: 2,000,000,000 units is 200 s,
            // less a 3000 ms preroll gives 197 s. Otherwise payload size is divided by byte rate, as in
            // 1,600,000 / 16,000 = 100 s, and with neither the duration stays 0.
            if (!broadcast && playDuration100ns > 0L) {
                durationSeconds = maxOf(0.0, playDuration100ns / 10_000_000.0 - prerollMs / 1000.0)
            } else if (byteRate > 0) {
                durationSeconds = dataPayloadSize.toDouble() / byteRate
            }

            demuxer.info = WmaStreamInfo(
                formatTag,
                channels,
                sampleRate,
                byteRate,
                blockAlign,
                bitsPerSample,
                codecData,
                streamNumber,
                durationSeconds,
                prerollMs,
            )
            Log.d("AsfDemuxer", "ASF: tag=0x${formatTag.toString(16)} ${sampleRate}Hz ${channels}ch blockAlign=$blockAlign csd=${codecData.size}B packets=${demuxer.packetCount} pkt=${demuxer.packetSize} preroll=${prerollMs}ms dur=${"%.2f".format(durationSeconds)}s")
            return demuxer
        }

        val headerGuid = guidBytes("75B22630-668E-11CF-A6D9-00AA0062CE6C")
        val dataGuid = guidBytes("75B22636-668E-11CF-A6D9-00AA0062CE6C")
        val filePropertiesGuid = guidBytes("8CABDCA1-A947-11CF-8EE4-00C00C205365")
        val streamPropertiesGuid = guidBytes("B7DC0791-A9B7-11CF-8EE6-00C00C205365")
        val headerExtensionGuid = guidBytes("5FBF03B5-A92E-11CF-8EE3-00C00C205365")

        init {
            guidBytes("14E6A5CB-C672-4332-8399-A96952065B5A")
        }

        val audioMediaGuid = guidBytes("F8699E40-5B4D-11CF-A8FD-00805F5C442B")
        val contentEncryptionGuid = guidBytes("2211B3FB-BD23-11D2-B4B7-00A0C955FC6E")
        val extendedContentEncryptionGuid = guidBytes("298AE614-2622-4C17-B935-DAE07EE9289C")
    }
}
