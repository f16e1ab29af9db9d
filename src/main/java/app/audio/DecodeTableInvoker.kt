package app.audio

import com.pridenex.NativeAudioDecoderModule
import kotlin.jvm.internal.Ref

/**
 * Like DecodeInvoker, but it also forwards the sink format, tag, flags and table. Only the index
 * changes between calls.
 */
class DecodeTableInvoker(
  val ref: Ref.IntRef,
  val decoder: NativeAudioDecoderModule,
  val channels: Int,
  val sampleRate: Int,
  val offset: Long,
  val path: String,
  val format: AAudioSink?,
  val tag: String,
  val flags: Int,
  val table: Array<Array<SampleRingBuffer>>,
) : (Int) -> Boolean {
  override fun invoke(index: Int): Boolean {
    return NativeAudioDecoderModule.openFlacOutput(
      ref,
      decoder,
      channels,
      sampleRate,
      offset,
      path,
      format,
      tag,
      flags,
      table,
      index,
    )
  }
}
