/*
 * Pulls embedded lyrics, and optionally other tag values, out of an audio file by sniffing its
 * first 16 bytes and walking that container's own structure: ID3 with an optional trailing FLAC
 * stream, FLAC, Ogg (Vorbis, Opus, Ogg FLAC, Speex), DSD, AIFF, WAVE/RF64, MP4, ASF, and otherwise
 * an APEv2 tail. Every reader goes through readFully, which moves the channel position before each
 * read, so the stream's current position carries no meaning between calls. Lyric text is appended
 * to the caller's list and tag values go to the optional TagCollector. pickBestLyrics is a
 * separate step that chooses one text from that list.
 */
package app.audio

import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import media.AtomRange
import tags.TagCollector

object LyricsExtractor {

    /**
     * Atom types accepted at bytes 4..8 of the file; a match there sends the file down the MP4
     * path.
     */
    private val MP4_TOP_LEVEL_ATOMS = setOf("ftyp", "moov", "mdat", "free", "wide", "skip", "pnot")
    /**
     * Vorbis comment keys, compared after uppercasing, whose values are kept as lyrics.
     */
    private val LYRICS_KEYS = setOf(
        "LYRICS", "UNSYNCEDLYRICS", "UNSYNCED LYRICS", "UNSYNCED_LYRICS",
        "SYNCEDLYRICS", "SYNCED LYRICS", "SYNCED_LYRICS",
    )
    private val ASF_HEADER_GUID = hexToBytes("3026B2758E66CF11A6D900AA0062CE6C")
    private val ASF_EXTENDED_CONTENT_GUID = hexToBytes("40A4D0D207E3D21197F000A0C95EA850")
    /**
     * Matches an LRC time stamp such as [01:23] or [1:23.45]; the fraction may also follow a
     * colon.
     */
    val LRC_TIMESTAMP = Regex("\\[\\d{1,3}:\\d{1,2}(?:[.:]\\d{1,3})?]")
    /**
     * Matches a whole line that is an LRC header tag such as [ar:Someone]: letters, a colon, then
     * anything up to the closing bracket.
     */
    val LRC_TAG = Regex("^\\[[a-zA-Z]+:[^\\]]*]$")
    private val URL_PATTERN = Regex("(?i)(https?://|www\\.|@\\w|\\.(?:com|net|org|ir|us|info|biz|me|io|co|cc|fm|tv|xyz|top|site|online|ws|in|ru|de|uk|eu|to|ly)\\b)")

    /**
     * Normalizes each candidate, keeps only those that look like real lyrics, and returns the
     * first kept one with an LRC time stamp, otherwise the last kept one.
     */
    fun pickBestLyrics(candidates: ArrayList<String>): String {
        // CRLF and lone CR both become LF, then NULs, spaces, newlines and tabs are trimmed from
        // both ends.
        val normalized = candidates.map { it.replace("\r\n", "\n").replace('\r', '\n').trim('\u0000', ' ', '\n', '\t') }
        // Counted lines are non-empty, are not LRC header tags, and are still non-empty after time
        // stamps are removed.
        val realLyrics = normalized.filter { lyric ->
            val lines = lyric.split('\n').asSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !LRC_TAG.matches(it) }
                .map { LRC_TIMESTAMP.replace(it, "").trim() }
                .filter { it.isNotEmpty() }
                .toList()
            val totalLength = lines.sumOf { it.length }
            // A candidate passes with 400 or more characters, or with at least 5 lines and at
            // least 100 characters. For example, 6 lines totalling 150 characters pass, 4 lines
            // totalling 300 fail, and 3 lines totalling 450 pass.
            if (totalLength < 400 && (lines.size < 5 || totalLength < 100)) return@filter false
            val junkMarkers = lines.count { URL_PATTERN.containsMatchIn(it) }
            // Lines containing a URL-like marker must be fewer than half. With 6 lines, 3 marked
            // lines give 6 < 6, so the candidate is dropped.
            junkMarkers * 2 < lines.size
        }
        return realLyrics.firstOrNull { it.contains(LRC_TIMESTAMP) } ?: realLyrics.last()
    }

    // Collects embedded lyrics from the file and, when [collector] is given, its tag values.
    fun readLyricsFromFile(stream: FileInputStream, lyrics: ArrayList<String>, collector: TagCollector?) {
        // If the channel size cannot be read, nothing is collected.
        val size = try {
            stream.channel.size()
        } catch (_: Exception) {
            return
        }
        val head = ByteArray(16)
        // Files shorter than 16 bytes are ignored.
        if (readFully(stream, 0L, head, 16) < 16) return
        val head4 = String(head, 0, 4, Charsets.ISO_8859_1)
        when {
            head4.startsWith("ID3") -> {
                val id3Info = AudioSupport.readId3Metadata(stream, 0L)
                collectTags(lyrics, collector, id3Info)
                // Header flag bit 0x10 means a 10-byte footer follows the tag body.
                val footer = if ((head[5].toInt() and 0x10) != 0) 10 else 0
                // The tag size is synchsafe, 7 bits per byte. Bytes 00 00 02 01 give (2 shl 7) or
                // 1 = 257, so afterTag = 10 + 257 = 267.
                val tagSize =
                    ((head[6].toInt() and 0x7F) shl 21) or
                            ((head[7].toInt() and 0x7F) shl 14) or
                            ((head[8].toInt() and 0x7F) shl 7) or
                            (head[9].toInt() and 0x7F)
                val afterTag = 10L + tagSize + footer
                val buf4 = ByteArray(4)
                // A "fLaC" marker right after the ID3 tag means the tags come from the FLAC
                // metadata, and the APE tail is not tried.
                if (readFully(stream, afterTag, buf4, 4) == 4 && String(buf4, Charsets.ISO_8859_1) == "fLaC") {
                    readFlacLyrics(stream, afterTag, lyrics, collector)
                    return
                }
                readApeLyrics(stream, size, lyrics, collector)
            }

            head4 == "fLaC" -> readFlacLyrics(stream, 0L, lyrics, collector)

            head4 == "OggS" -> {
                // Collects the first two packets of the first logical stream.
                val pageHeader = ByteArray(27)
                // Byte offset of the current page header; the fixed part of an Ogg page header is
                // 27 bytes.
                var offset = 0L

                // Cap the packet accumulator so a never-terminating segment table
                // cannot grow it without bound.
                val packetBufLimit = 16 shl 20
                val packets = ArrayList<ByteArray>()
                val packetAcc = ByteArrayOutputStream()
                var pageIndex = 0
                var pageSerial = 0
                var firstSerialSeen = false
                // Stops after two packets, at the end of the file, or after 8192 pages.
                pages@ while (packets.size < 2 && offset + 27 <= size && pageIndex++ < 8192) {
                    if (readFully(stream, offset, pageHeader, 27) < 27) return
                    if (String(pageHeader, 0, 4, Charsets.ISO_8859_1) != "OggS") return
                    // The stream serial number is little-endian at bytes 14..17; the first page's
                    // serial picks the logical stream to follow.
                    val pageSerialCandidate =
                        ByteBuffer.wrap(pageHeader, 14, 4).order(ByteOrder.LITTLE_ENDIAN).int
                    val segCount = pageHeader[26].toInt() and 0xFF
                    val table = ByteArray(segCount)
                    if (readFully(stream, offset + 27, table, segCount) < segCount) return
                    // Page body length is the sum of the unsigned lacing values.
                    val dataLen = table.sumOf { it.toInt() and 0xFF }
                    val dataOffset = offset + 27 + segCount
                    if (!firstSerialSeen) {
                        pageSerial = pageSerialCandidate
                        firstSerialSeen = true
                    }
                    if (pageSerialCandidate != pageSerial) {
                        // Page of another logical stream; skipped.
                        offset = dataOffset + dataLen
                        continue
                    }
                    val data = ByteArray(dataLen)
                    if (readFully(stream, dataOffset, data, dataLen) < dataLen) return
                    var pos = 0
                    for (seg in table) {
                        val segmentLen = seg.toInt() and 0xFF
                        packetAcc.write(data, pos, segmentLen)
                        pos += segmentLen
                        // A lacing value under 255 ends a packet, and 255 continues it into the
                        // next segment or page. Lacing values 255, 255, 10 give one 520-byte
                        // packet.
                        if (segmentLen < 255) {
                            packets += packetAcc.toByteArray()
                            packetAcc.reset()
                            if (packets.size == 2) break@pages
                        }
                    }
                    // A packet still open at the end of the page stays in packetAcc and continues
                    // on the next page.
                    if (packetAcc.size() > packetBufLimit) return
                    offset = dataOffset + dataLen
                }
                if (packets.size < 2) return
                val pkt1 = packets[0]
                val pkt2 = packets[1]
                // The second packet identifies the codec: 0x03 followed by "vorbis" for Vorbis, or
                // "OpusTags" for Opus.
                val isVorbis = matchesAt(
                    pkt2,
                    byteArrayOf(0x03) + "vorbis".toByteArray(),
                    0,
                )
                val isOpus = !isVorbis && matchesAt(pkt2, "OpusTags".toByteArray(), 0)
                val isOggFlac = matchesAt(pkt1, byteArrayOf(0x7F) + "FLAC".toByteArray(), 0)

                // Offset of the comment structure inside the second packet: after the 8-byte
                // "OpusTags" or the 7-byte Vorbis prefix. For Ogg FLAC it starts after a 4-byte
                // metadata block header whose type is 4. For Speex it starts at 0.
                val vcStart = when {
                    isOpus -> 8
                    isVorbis -> 7
                    isOggFlac -> when {
                        pkt2.isNotEmpty() && (pkt2[0].toInt() and 0x7F) == 4 -> 4
                        else -> return
                    }

                    else -> if (matchesAt(pkt1, "Speex   ".toByteArray(), 0)) 0 else return
                }
                parseVorbisComments(pkt2, vcStart, lyrics, collector)
            }

            head4 == "DSD " || head4 == "FRM8" -> {
                // DSD files are read entirely through AudioSupport.readDsdTag.
                collectTags(lyrics, collector, AudioSupport.readDsdTag(stream))
            }

            head4 == "FORM" -> {
                val formType = String(head, 8, 4, Charsets.ISO_8859_1)
                if (formType == "AIFF" || formType == "AIFC") {
                    // The FORM size is a big-endian unsigned 32-bit value counted from byte 8, so
                    // chunks run up to formSize + 8.
                    val formSize = ByteBuffer.wrap(head, 4, 4).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xFFFFFFFFL
                    var pos = 12L
                    val ch = ByteArray(8)
                    var chunkCount = 0
                    // At most 256 chunks are examined.
                    while (pos + 8 <= formSize + 8 && chunkCount++ < 256) {
                        if (readFully(stream, pos, ch, 8) < 8) break
                        val id = String(ch, 0, 4, Charsets.ISO_8859_1)
                        val rawLen =
                            ByteBuffer.wrap(ch, 4, 4).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xFFFFFFFFL
                        if (id == "ID3 " || id == "id3 ") {
                            val id3 = AudioSupport.readId3Metadata(stream, pos + 8)
                            collectTags(lyrics, collector, id3)
                            return
                        }
                        // Chunks are padded to even length: a 5-byte chunk advances pos by 8 + 5 +
                        // 1 = 14.
                        pos += 8 + rawLen + (rawLen and 1L)
                    }
                }
                // Reached when the form is neither AIFF nor AIFC, or when no ID3 chunk is found; a
                // null block adds nothing.
                collectTags(lyrics, collector, null)
            }

            head4 == "RIFF" || head4 == "RF64" -> {
                if (String(head, 8, 4, Charsets.ISO_8859_1) == "WAVE") {
                    var pos = 12L
                    val ch = ByteArray(8)
                    val buf8 = ByteArray(8)
                    var found: Id3Tag? = null
                    // RF64 carries real chunk sizes in ds64; the 32-bit `data` field is
                    // the 0xFFFFFFFF sentinel and must not be trusted for the data skip.
                    var ds64DataSize = -1L
                    var chunkCount = 0
                    // Walks WAVE chunks from byte 12, stopping at the end of the file or after
                    // 1024 chunks.
                    while (pos + 8 <= size && chunkCount++ < 1024) {
                        if (readFully(stream, pos, ch, 8) < 8) break
                        val id = String(ch, 0, 4, Charsets.ISO_8859_1)
                        var rawLen =
                            ByteBuffer.wrap(ch, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
                        // The 64-bit data size sits 8 bytes into the ds64 content, after the
                        // 64-bit RIFF size.
                        if (id == "ds64" && readFully(stream, pos + 16, buf8, 8) == 8) {
                            ds64DataSize = ByteBuffer.wrap(buf8).order(ByteOrder.LITTLE_ENDIAN).long
                        }
                        // Applies only when a ds64 chunk came before the data chunk.
                        if (id == "data" && rawLen == 0xFFFFFFFFL && ds64DataSize >= 0L) rawLen = ds64DataSize
                        if (id == "ID3 " || id == "id3 " || id == "ID32") {
                            found = AudioSupport.readId3Metadata(stream, pos + 8)
                            break
                        }
                        // Sizes are padded to even, as in AIFF; ID3 chunks with any of the three
                        // spellings end the walk.
                        pos += 8 + rawLen + (rawLen and 1L)
                    }
                    collectTags(lyrics, collector, found)
                }
            }

            String(head, 4, 4, Charsets.ISO_8859_1) in MP4_TOP_LEVEL_ATOMS -> {
                // Descends moov, then udta, then meta, then ilst; if any level is missing, nothing
                // is collected.
                val moov = findMp4Atom(stream, 0L, size, "moov") ?: return
                val udta = findMp4Atom(stream, moov.start, moov.end, "udta") ?: return
                val meta = findMp4Atom(stream, udta.start, udta.end, "meta") ?: return
                val metaStart = meta.start
                // meta is usually a full box with 4 bytes of version and flags before its
                // children. If hdlr is found directly at the content start, those 4 bytes are
                // absent and no offset is skipped.
                val skip = run {
                    val firstAtom = ByteArray(8)
                    if (readFully(stream, metaStart, firstAtom, 8) == 8 &&
                        String(firstAtom, 4, 4, Charsets.ISO_8859_1) == "hdlr"
                    ) return@run metaStart
                    metaStart + 4
                }
                val ilst = findMp4Atom(stream, skip, meta.end, "ilst") ?: return
                // Freeform "----" items are only read when there is a collector to receive them.
                if (collector != null) {
                    val header = ByteArray(8)
                    var pos = ilst.start
                    var count = 0
                    while (pos + 8 <= ilst.end && count++ < 1024) {
                        if (readFully(stream, pos, header, 8) < 8) break
                        val atomSize = ByteBuffer.wrap(header, 0, 4).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xFFFFFFFFL
                        // A size under 8, or an item running past ilst, stops the item walk.
                        if (atomSize < 8) break
                        val atomEnd = pos + atomSize
                        if (atomEnd > ilst.end) break
                        if (String(header, 4, 4, Charsets.ISO_8859_1) == "----") {
                            val nameAtom = findMp4Atom(stream, pos + 8, atomEnd, "name")
                            val dataAtom = findMp4Atom(stream, pos + 8, atomEnd, "data")
                            if (nameAtom != null && dataAtom != null) {
                                // The name atom's content starts after 4 bytes of version and
                                // flags and is capped at 256 bytes. The data atom's value starts
                                // after 8 header bytes and is capped at 1024 bytes.
                                val nameContentLen = (nameAtom.end - nameAtom.start - 4).coerceIn(0L, 256L).toInt()
                                val dataContentLen = (dataAtom.end - dataAtom.start - 8).coerceIn(0L, 1024L).toInt()
                                val nameBytes = ByteArray(nameContentLen)
                                if (nameBytes.isNotEmpty() && dataContentLen > 0 &&
                                    readFully(stream, nameAtom.start + 4, nameBytes, nameContentLen) == nameContentLen
                                ) {
                                    // Values are read through FreeformTagValue using the data atom
                                    // range.
                                    collector.put(String(nameBytes, Charsets.UTF_8), FreeformTagValue(dataContentLen, stream, dataAtom))
                                }
                            }
                        }
                        pos = atomEnd
                    }
                }
                // Lyrics come from the first data atom inside the ©lyr item.
                val lyr = findMp4Atom(stream, ilst.start, ilst.end, "©lyr") ?: return
                val data = findMp4Atom(stream, lyr.start, lyr.end, "data") ?: return
                // The value length excludes the data atom's 8-byte prefix and is capped at 1 MiB.
                val dataDataSize = (data.end - data.start - 8).coerceIn(0L, 1048576L).toInt()
                if (dataDataSize <= 0) return
                val dataBytes = ByteArray(8 + dataDataSize)
                if (readFully(stream, data.start, dataBytes, dataBytes.size) < dataBytes.size) return
                // The low 24 bits of the prefix's first word are the type. Type 2 is decoded as
                // UTF-16BE and anything else as UTF-8, so 0x00000001 gives UTF-8.
                val dataFlags =
                    ByteBuffer.wrap(dataBytes, 0, 4).order(ByteOrder.BIG_ENDIAN).int and 0x00FFFFFF
                val charset = if (dataFlags == 2) Charsets.UTF_16BE else Charsets.UTF_8
                lyrics.add(String(dataBytes, 8, dataDataSize, charset))
            }

            matchesAt(head, ASF_HEADER_GUID, 0) -> {
                // Walks the ASF header objects up to the extended content description.
                var pos = 30
                val asfHeader = ByteArray(30)
                if (readFully(stream, 0L, asfHeader, 30) < 30) return
                val headerSize = ByteBuffer.wrap(asfHeader, 16, 8).order(ByteOrder.LITTLE_ENDIAN).long
                // Header sizes outside 30 bytes to 16 MiB are rejected before the whole header is
                // loaded into memory.
                if (headerSize < 30L || headerSize > 16777216L) return
                val headerLen = headerSize.toInt()
                val block = ByteArray(headerLen)
                if (readFully(stream, 0L, block, headerLen) < headerLen) return
                val bb = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)
                while (true) {
                    // Each child object has a 16-byte GUID followed by its 64-bit little-endian
                    // size at offset 16.
                    val objectDataStart = pos + 24
                    if (objectDataStart > headerLen) return
                    val objectSize = bb.getLong(pos + 16)
                    if (objectSize < 24L) return
                    val objectEnd = pos + objectSize
                    if (objectEnd > headerLen) return
                    if (matchesAt(block, ASF_EXTENDED_CONTENT_GUID, pos)) {
                        val end = objectEnd.toInt()
                        // The content starts with a 2-byte descriptor count at objectDataStart, so
                        // descriptors begin 26 bytes after the object start.
                        pos += 26
                        if (pos > end) return
                        val descriptorCount = bb.getShort(objectDataStart).toInt() and 0xFFFF
                        repeat(descriptorCount) {
                            // Each descriptor is: name length, a UTF-16LE name, value type, value
                            // length, then the value. The length and type fields are 16-bit
                            // little-endian.
                            val nameStart = pos + 2
                            if (nameStart > end) return
                            val nameLen = bb.getShort(pos).toInt() and 0xFFFF
                            val typeOffset = nameStart + nameLen
                            val valueStart = typeOffset + 4
                            if (valueStart > end) return
                            val name = String(block, nameStart, nameLen, Charsets.UTF_16LE).trimEnd('\u0000')
                            val valueType = bb.getShort(typeOffset).toInt() and 0xFFFF
                            val valueLen = bb.getShort(typeOffset + 2).toInt() and 0xFFFF
                            pos = valueStart + valueLen
                            if (pos > end) return
                            // Only string descriptors are taken.
                            if (valueType == 0) {
                                if (name.equals("WM/Lyrics", ignoreCase = true)) {
                                    lyrics.add(String(block, valueStart, valueLen, Charsets.UTF_16LE).trimEnd('\u0000'))
                                }
                                collector?.put(name, EncodedTagValue(block, valueStart, valueLen, 0))
                            }
                        }
                        // Only the first extended content object is read; the walk ends after it.
                        return
                    }
                    pos += objectSize.toInt()
                }
            }

            else -> {
                // Opaque or unknown containers can still have a plain APE/ID3v1 tail.
                readApeLyrics(stream, size, lyrics, collector)
            }
        }
    }

    /**
     * Values are trimmed of NULs and whitespace before storing. Blank values, keys the collector
     * filters out, and keys it already holds are skipped, so the first block to supply a key wins.
     */
    private fun collectTags(lyrics: ArrayList<String>, collector: TagCollector?, tagBlock: Id3Tag?) {
        // Adds the block's lyrics and fills tag values that are not set yet.
        if (tagBlock == null) return
        lyrics.addAll(tagBlock.lyrics)
        if (collector != null) {
            for ((key, value) in tagBlock.pairs) {
                if (collector.filter(key) && !collector.entries.containsKey(key) && value.trim('\u0000', ' ', '\n', '\r', '\t').isNotEmpty()) {
                    collector.entries[key] = value.trim('\u0000', ' ', '\n', '\r', '\t')
                }
            }
        }
    }

    /**
     * Scans sibling atoms between start and end for the first atom of the given type, and returns
     * its content range without the header. Returns null if the atom is not found, after 4096
     * atoms, or on a short read.
     */
    private fun findMp4Atom(stream: FileInputStream, start: Long, end: Long, name: String): AtomRange? {
        var pos = start
        val hdr = ByteArray(8)
        var atoms = 0
        while (pos + 8 <= end && atoms++ < 4096) {
            if (readFully(stream, pos, hdr, 8) < 8) return null
            var size32 = ByteBuffer.wrap(hdr, 0, 4).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xFFFFFFFFL
            val atomType = String(hdr, 4, 4, Charsets.ISO_8859_1)
            val headerLen: Int
            var atomSize = when {
                // A 32-bit size of 1 means a 64-bit size follows the type, making the header 16
                // bytes.
                size32 == 1L -> {
                    if (readFully(stream, pos + 8, hdr, 8) < 8) return null
                    size32 = ByteBuffer.wrap(hdr, 0, 8).order(ByteOrder.BIG_ENDIAN).long
                    headerLen = 16
                    size32
                }

                // A size of 0 means the atom extends to end.
                size32 == 0L -> {
                    headerLen = 8
                    end - pos
                }

                else -> {
                    headerLen = 8
                    size32
                }
            }
            // A size smaller than its own header would not move pos forward, so the scan stops.
            if (atomSize < headerLen) break
            if (atomType == name) {
                val contentStart = pos + headerLen
                // The content end is clamped to the parent's end, so a child declaring more bytes
                // than its parent holds is cut short.
                val contentEnd = min(pos + atomSize, end)
                return AtomRange(contentStart, contentEnd)
            }
            pos += atomSize
        }
        return null
    }

    /**
     * Converts 32 hex digits into 16 bytes, two digits per byte.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val out = ByteArray(16)
        for (i in out.indices) {
            out[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }

    /**
     * Returns false, rather than throwing, when the prefix would run past the end of data.
     */
    private fun matchesAt(data: ByteArray, prefix: ByteArray, offset: Int): Boolean {
        if (offset + prefix.size > data.size) return false
        for (i in prefix.indices) {
            if (data[offset + i] != prefix[i]) return false
        }
        return true
    }

    // Try APEv2 tail at both the given end and 128 bytes earlier (for files with
    // an ID3v1 trailer appended after the APE block).
    private fun readApeLyrics(stream: FileInputStream, fileEnd: Long, lyrics: ArrayList<String>, collector: TagCollector?) {
        val footerBuf = ByteArray(32)
        // Tries the file end first; fileEnd - 128 covers a 128-byte trailer placed after the APE
        // footer.
        val ends = longArrayOf(fileEnd, fileEnd - 128)
        for (e in ends) {
            // The APE footer is 32 bytes and begins with "APETAGEX". The tag size at offset 12
            // counts the items plus the footer, and the item count is at offset 16.
            if (e < 32) continue
            if (readFully(stream, e - 32, footerBuf, 32) < 32) continue
            if (String(footerBuf, 0, 8, Charsets.ISO_8859_1) != "APETAGEX") continue
            val footer = ByteBuffer.wrap(footerBuf).order(ByteOrder.LITTLE_ENDIAN)
            val tagSize = footer.getInt(12).toLong() and 0xFFFFFFFFL
            val itemCount = footer.getInt(16)
            // A found footer ends the search whether or not its items parse.
            if (tagSize < 32 || tagSize > 16777216L || tagSize > e) return
            val blockLen = (tagSize - 32).toInt()
            val block = ByteArray(blockLen)
            // The item area starts tagSize bytes before e and is tagSize - 32 bytes long.
            if (readFully(stream, e - tagSize, block, blockLen) < blockLen) return
            val bb = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)
            var pos = 0
            repeat(itemCount) {
                if (pos + 8 > blockLen) return
                // Each item is: a 32-bit value length, 32-bit flags, a NUL-terminated key, then
                // the value.
                val valueLen = bb.getInt(pos); pos += 4
                val itemFlags = bb.getInt(pos); pos += 4
                val keyStart = pos
                while (pos < blockLen && block[pos] != 0.toByte()) pos++
                if (pos >= blockLen) return
                val keyName = String(block, keyStart, pos - keyStart, Charsets.ISO_8859_1)
                pos++
                if (valueLen < 0) return
                if (valueLen > blockLen - pos) return
                // Flag bits 1..2 equal to 0 mark a text item; other items are skipped by their
                // length.
                if ((itemFlags shr 1 and 0x03) == 0) {
                    if (keyName.equals("Lyrics", ignoreCase = true)) {
                        lyrics.add(String(block, pos, valueLen, Charsets.UTF_8))
                    }
                    collector?.put(keyName, EncodedTagValue(block, pos, valueLen, 2))
                }
                pos += valueLen
            }
            return
        }
    }

    /**
     * Seeks the channel to offset, then reads until len bytes arrive or the stream ends. Returns
     * the count read, which may be short, or -1 if an exception is thrown, so callers testing for
     * fewer than len bytes treat both cases alike.
     */
    fun readFully(stream: FileInputStream, offset: Long, buf: ByteArray, len: Int): Int {
        return try {
            stream.channel.position(offset)
            var read = 0
            while (read < len) {
                val readNow = stream.read(buf, read, len - read)
                if (readNow <= 0) return read
                read += readNow
            }
            read
        } catch (_: Exception) {
            -1
        }
    }

    private fun readFlacLyrics(stream: FileInputStream, flacStart: Long, lyrics: ArrayList<String>, collector: TagCollector?) {
        // The + 4 skips the "fLaC" marker. Each metadata block header then has a last-block flag
        // in bit 7, a type in the low 7 bits, and a 24-bit big-endian length.
        var offset = flacStart + 4
        val ch = ByteArray(4)
        var blocks = 0
        // At most 64 metadata blocks are examined.
        while (blocks++ < 64) {
            if (readFully(stream, offset, ch, 4) < 4) break
            val last = (ch[0].toInt() and 0x80) != 0
            val type = ch[0].toInt() and 0x7F
            val blockLen = ((ch[1].toInt() and 0xFF) shl 16) or
                    ((ch[2].toInt() and 0xFF) shl 8) or
                    (ch[3].toInt() and 0xFF)
            // Type 4 holds Vorbis comments. Only the first such block is parsed, and a type-4
            // block of unusable length also ends the scan.
            if (type == 4 && blockLen in 8..16777216) {
                val block = ByteArray(blockLen)
                if (readFully(stream, offset + 4, block, blockLen) >= blockLen) {
                    parseVorbisComments(block, 0, lyrics, collector)
                }
                break
            }
            if (last) break
            offset += 4 + blockLen
        }
    }

    /**
     * Layout: a 32-bit little-endian vendor length and the vendor string, a comment count, then
     * length-prefixed "KEY=value" entries. Any out-of-range length stops parsing, but items
     * already added are kept.
     */
    private fun parseVorbisComments(buf: ByteArray, start: Int, lyrics: ArrayList<String>, collector: TagCollector?) {
        val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
        var pos = start
        if (pos + 4 > buf.size) return
        val vendorLen = bb.getInt(pos)
        if (vendorLen < 0 || vendorLen > buf.size) return
        pos += 4 + vendorLen
        if (pos + 4 > buf.size) return
        val n = bb.getInt(pos)
        pos += 4
        repeat(n) {
            if (pos + 4 > buf.size) return
            val len = bb.getInt(pos)
            pos += 4
            if (len < 0) return
            if (len > buf.size - pos) return
            // The key must end with '=' within the first 64 bytes of the comment.
            val limit = min(pos + len, pos + 64)
            var eq = pos
            while (eq < limit && buf[eq] != '='.code.toByte()) eq++
            if (eq >= limit) eq = -1
            // A comment starting with '=' has an empty key and is skipped.
            if (eq > pos) {
                val key = String(buf, pos, eq - pos, Charsets.ISO_8859_1).uppercase()
                if (key in LYRICS_KEYS) {
                    // For "LYRICS=la" with len 9, eq is pos + 6, so the value length is 9 - 6 - 1
                    // = 2.
                    lyrics.add(String(buf, eq + 1, pos + len - eq - 1, Charsets.UTF_8))
                }
                collector?.put(key, EncodedTagValue(buf, eq + 1, pos + len - eq - 1, 1))
            }
            pos += len
        }
    }

}
