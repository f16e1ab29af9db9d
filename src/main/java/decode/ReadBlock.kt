package decode

/** One FLAC frame as SeekableStreamReader splits it off the stream. */
class ReadBlock {
    /** The frame's bytes, header to CRC-16; [size] of them count. */
    var data = ByteArray(0)
    var size = 0
    /** The stream's sample number of the frame's first sample. */
    var frame = 0L
}
