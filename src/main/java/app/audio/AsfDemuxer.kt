package app.audio

import android.util.Log
import source.ByteArraySource
import java.io.Closeable

/**
 * Minimal ASF demuxer: reads the data packets of an ASF container and
 * emits the media objects of the selected audio stream as [AsfSample]s.
 */
internal class AsfDemuxer(
    private val reader: ByteArraySource,
) : Closeable {

    private val queue = ArrayDeque<AsfSample>()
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
    private var pendingStreamId = -1

    /**
     * Reads packets until a sample is queued or packets run out; null means no sample. A call
     * gives up after 4097 packets yield nothing, even if packets remain.
     */
    fun nextSample(): AsfSample? {
        var safety = 0
        while (queue.isEmpty() && nextPacketIndex < packetCount && safety++ <= 4096) {
            val pi = nextPacketIndex++
            readDataPacket(pi)
        }
        return queue.removeFirstOrNull()
    }

    /**
     * fraction is clamped to 0..durationSec, so it acts as seconds. Example: dur 200, packetCount
     * 1000, fraction 50 gives packet 250 and returns 50.0. The packet index rounds down, so the
     * returned time can be earlier than requested. Returns 0.0 without moving when duration or
     * packet count is unknown.
     */
    fun seekFraction(fraction: Double): Double {
        val dur = info.durationSec
        if (dur <= 0.0 || packetCount <= 0L) return 0.0
        val targetSeconds = fraction.coerceIn(0.0, dur)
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
        if (packetSize + pktOffset > (reader.data as ByteArray).size) return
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
                    2 -> WidgetRenderer.readUInt16(pktData, pos).toLong()
                    else -> WidgetRenderer.readUInt32(pktData, pos)
                }
                pos += size
                return value
            }

            val flags = pktData[pos].toInt()
            // With bit 7 set, this byte and the (flags and 0x0F) bytes after it are skipped.
            // Otherwise this byte is itself the length-type byte.
            if ((flags and 0x80) != 0) pos += (flags and 0x0F) + 1
            if (pos + 2 > read) return
            val pp = pktData[pos++].toInt() and 0xFF
            val pfl = pktData[pos++].toInt() and 0xFF
            // Bit 0 flags multiple payloads; bits 1-2, 3-4 and 5-6 give field sizes for padding,
            // sequence and packet length.
            val multiPayload = (pp and 0x01) != 0
            val padType = (pp shr 1) and 0x03
            val seqType = (pp shr 3) and 0x03
            val packetLenType = (pp shr 5) and 0x03
            val packetLength = readVariableLength(packetLenType)
            // An absent or zero packet length means the whole read is usable.
            val dataLength = if (packetLength > 0L) packetLength.toInt() else read
            readVariableLength(padType) // value unused
            val sendTime = readVariableLength(seqType).toInt()
            if (pos + 6 > read) return
            val pktSendTime = WidgetRenderer.readUInt32(pktData, pos)
            // Skips the 4-byte send time and the 2-byte duration after it.
            pos += 6
            val detectionType = pfl and 0x03
            val replicatedType = (pfl shr 2) and 0x03
            val offsetIntoType = (pfl shr 4) and 0x03
            val effectiveLen = minOf(read, dataLength) - sendTime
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
                val streamNum = pktData[pos++].toInt() and 0xFF
                val isKeyframe = (streamNum and 0x80) != 0
                val sn = streamNum and 0x7F
                // Field sizes come from pfl bits 4-5, 2-3 and 0-1 respectively.
                val objectNumber = readVariableLength(offsetIntoType).toInt()
                val objOffset = readVariableLength(replicatedType).toInt()
                val replicatedLen = readVariableLength(detectionType).toInt()
                val mediaSize: Int
                val sendTimeLocal: Long
                val isCompressed: Boolean
                val duration: Int

                when {
                    // The first 8 replicated bytes are the object size and its timestamp in ms;
                    // the rest are skipped.
                    replicatedLen >= 8 -> {
                        if (pos + replicatedLen > effectiveLen) break
                        mediaSize = WidgetRenderer.readUInt32(pktData, pos).toInt()
                        sendTimeLocal = WidgetRenderer.readUInt32(pktData, pos + 4)
                        pos += replicatedLen
                        isCompressed = false
                        duration = 0
                    }
                    // Length 1 marks a compressed payload. The byte is the time step between its
                    // sub-payloads.
                    replicatedLen == 1 -> {
                        if (pos >= effectiveLen) break
                        duration = pktData[pos].toInt() and 0xFF
                        pos++
                        // For compressed payloads the offset field holds the presentation time
                        sendTimeLocal = objOffset.toLong()
                        isCompressed = true
                        mediaSize = 0
                    }
                    else -> {
                        pos += replicatedLen
                        sendTimeLocal = pktSendTime
                        isCompressed = false
                        mediaSize = 0
                        duration = 0
                    }
                }

                var payloadDataLen = if (multiPayload) {
                    val bytes = when (payloadLenType) { 1 -> 1; 2 -> 2; 3 -> 4; else -> 0 }
                    if (bytes != 0 && pos + bytes <= effectiveLen) {
                        val dl = if (bytes == 1) pktData[pos].toInt() and 0xFF else WidgetRenderer.readUInt16(pktData, pos)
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
                if (sn != info.streamNumber) continue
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
                        // Example: duration 23 and time 1000 give sub-payloads at 1000, 1023 and
                        // 1046 ms.
                        enqueuePacket(pktData.copyOfRange(sp, subEnd), subIndex * duration + sendTimeLocal, isKeyframe)
                        subIndex++
                        sp = subEnd
                    }
                    continue
                }

                // Normal payloads: full or fragmented
                if (isNewObject && (mediaSize == 0 || payloadDataLen >= mediaSize)) {
                    skipPending = false
                    pendingPayload = null
                    enqueuePacket(pktData.copyOfRange(payloadStart, payloadEnd), sendTimeLocal, isKeyframe)
                    continue
                }

                if (isNewObject) {
                    // Objects of size 0 or larger than 4 MiB are not buffered, which bounds the
                    // allocation.
                    if (mediaSize in 1..4194304) {
                        pendingPayload = ByteArray(mediaSize)
                        pendingStreamId = objectNumber
                        pendingFilled = 0
                        pendingTimestamp = sendTimeLocal
                        pendingKeyframe = isKeyframe
                        skipPending = false
                    } else continue
                } else {
                    // A fragment is kept only if it has the pending object's number and no seek
                    // has intervened.
                    if (skipPending || pendingPayload == null || objectNumber != pendingStreamId) continue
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
        queue.addLast(AsfSample(frameData, ts, isKeyframe))
    }

    override fun close() {
        reader.close()
        queue.clear()
        pendingPayload = null
    }

    companion object {
        val headerGuid = WidgetRenderer.guidBytes("75B22630-668E-11CF-A6D9-00AA0062CE6C")
        val dataGuid = WidgetRenderer.guidBytes("75B22636-668E-11CF-A6D9-00AA0062CE6C")
        val streamPropertiesGuid = WidgetRenderer.guidBytes("8CABDCA1-A947-11CF-8EE4-00C00C205365")
        val audioMediaGuid = WidgetRenderer.guidBytes("B7DC0791-A9B7-11CF-8EE6-00C00C205365")
        val audioSpreadGuid = WidgetRenderer.guidBytes("5FBF03B5-A92E-11CF-8EE3-00C00C205365")

        init {
            WidgetRenderer.guidBytes("14E6A5CB-C672-4332-8399-A96952065B5A")
        }

        val noErrorCorrectionGuid = WidgetRenderer.guidBytes("F8699E40-5B4D-11CF-A8FD-00805F5C442B")
        val payloadGuid = WidgetRenderer.guidBytes("2211B3FB-BD23-11D2-B4B7-00A0C955FC6E")
        val extendedStreamPropsGuid = WidgetRenderer.guidBytes("298AE614-2622-4C17-B935-DAE07EE9289C")
    }
}
