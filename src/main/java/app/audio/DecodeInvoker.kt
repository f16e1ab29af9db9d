package app.audio

import com.pridenex.NativeAudioDecoderModule

/**
 * Captures fixed decode settings. Each call decodes only the given index with those same
 * arguments.
 */
class DecodeInvoker(
  val ref: kotlin.jvm.internal.o_2,
  val decoder: NativeAudioDecoderModule,
  val channels: Int,
  val sampleRate: Int,
  val offset: Long,
  val path: String,
  val frameCount: Int,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return NativeAudioDecoderModule.decodeAt(
      ref,
      decoder,
      channels,
      sampleRate,
      offset,
      path,
      frameCount,
      index,
    )
  }
}
