package app.audio

import com.pridenex.NativeAudioDecoderModule
import java.io.InputStream

/** Opens [uri] again from its start, for a source that seeks by reopening. */
class NativeDecoderCall(private val module: NativeAudioDecoderModule, private val uri: String) {
    fun openStream(): InputStream? = module.openUri(uri)
}
