package app.audio

import com.pridenex.NativeAudioDecoderModule
import kotlin.jvm.internal.Ref

/**
 * Like PlatformTrackOpener, but it also forwards the AAudio sink, label, mask and decimators. Only the encoding
 * changes between calls.
 */
class FlacOutputOpener(
  val trackEncoding: Ref.IntRef,
  val module: NativeAudioDecoderModule,
  val channels: Int,
  val rate: Int,
  val generation: Long,
  val uri: String,
  val sink: AAudioSink?,
  val label: String,
  val mask: Int,
  val decimators: Array<Array<SampleRingBuffer>>,
) : (Int) -> Boolean {
  override fun invoke(encoding: Int): Boolean {
    return NativeAudioDecoderModule.openFlacOutput(
      trackEncoding,
      module,
      channels,
      rate,
      generation,
      uri,
      sink,
      label,
      mask,
      decimators,
      encoding,
    )
  }
}
