package app.audio

import com.pridenex.NativeAudioDecoderModule
import kotlin.jvm.internal.Ref

/**
 * Captures fixed decode settings. Each call decodes only the given index with those same
 * arguments.
 */
class DecodeInvoker(
  val ref: Ref.IntRef,
  val decoder: NativeAudioDecoderModule,
  val channels: Int,
  val sampleRate: Int,
  val offset: Long,
  val path: String,
  val frameCount: Int,
) : (Int) -> Boolean {
  override fun invoke(index: Int): Boolean {
    return NativeAudioDecoderModule.openPlatformTrack(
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
