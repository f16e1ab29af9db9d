package app.audio

/**
 * One audio frame from an ASF file: the payload bytes, its presentation time, and whether it is a
 * keyframe.
 */
internal data class AsfFrame(val data: ByteArray, val timeUs: Long, val keyFrame: Boolean)
