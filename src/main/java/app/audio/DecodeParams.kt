package app.audio

/** What a codec's output format sets for a decode (NativeAudioDecoderModule.applyOutputFormat). */
class DecodeParams {
    var sampleRate = 0
    var channels = 0
    var encoding = 0
}
