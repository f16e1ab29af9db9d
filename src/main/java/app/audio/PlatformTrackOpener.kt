package app.audio

import com.pridenex.NativeAudioDecoderModule
import kotlin.jvm.internal.Ref

/**
 * Captures fixed output settings. Each call opens the output in the given encoding with those same
 * arguments.
 */
class PlatformTrackOpener(
  val trackEncoding: Ref.IntRef,
  val module: NativeAudioDecoderModule,
  val channels: Int,
  val rate: Int,
  val generation: Long,
  val uri: String,
  val mask: Int,
) : (Int) -> Boolean {
  override fun invoke(encoding: Int): Boolean {
    return NativeAudioDecoderModule.openPlatformTrack(
      trackEncoding,
      module,
      channels,
      rate,
      generation,
      uri,
      mask,
      encoding,
    )
  }
}
