package com.pridenex

import android.content.Context
import android.media.AudioManager
import android.media.AudioMixerAttributes
import app.audio.AudioDescriptions
import app.audio.AudioReport
import app.audio.AudioSupport
import app.audio.DopTestRunner
import app.callback.ResultCallback
import com.norrivo.kotlinaudio.players.components.PcmTapRegistry

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Bit-perfect output: the output's mixer formats, prefer-integer output, and the DoP test. */
class BitPerfectModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "BitPerfectModule"

    /**
     * The mixer formats that Android offers for the music output (Android 14 and up; none below):
     * each as {name, encoding, channelMask, sampleRate, bitPerfect}.
     */
    @ReactMethod
    fun mixerFormats(promise: Promise) {
        val list = Arguments.createArray()
        val manager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val output = AudioReport.pickOutputDevice(manager)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE && output != null) {
            for (mixer in manager.getSupportedMixerAttributes(output)) list.pushMap(Arguments.createMap().apply {
                putString("name", mixerName(mixer))
                putString("encoding", encodingLabel(mixer.format.encoding))
                putString("channelMask", channelMaskLabel(mixer.format.channelMask))
                putInt("sampleRate", mixer.format.sampleRate)
                putBoolean("bitPerfect", mixer.mixerBehavior == AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT)
            })
        }
        promise.resolve(list)
    }

    /** Integer PCM from the player's decoders (float refused by its sink), and no gain stage on it. */
    @ReactMethod
    fun setPreferIntegerOutput(enabled: Boolean) {
        PcmTapRegistry.setPreferIntegerOutput(enabled)
    }

    /**
     * Plays the DoP test (DopTestRunner: a DSD[dsdRate] tone packed as DoP in [format], "pcm24",
     * "pcm32" or float, at [pcmRate]'s family) and resolves whether it played to its end (false:
     * stopped), or rejects DOP_TEST with why it could not play. The route and hardware format go to
     * the log.
     */
    @ReactMethod
    fun runDopTest(format: String, dsdRate: Int, pcmRate: Int, promise: Promise) {
        AudioSupport.dopTestStopRequested = false
        val callback = ResultCallback { error, finished -> if (error != null) promise.reject("DOP_TEST", error) else promise.resolve(finished) }
        Thread(DopTestRunner(reactContext, format, dsdRate, pcmRate, callback), "PrideNexDopTest").start()
    }

    @ReactMethod
    fun stopDopTest() {
        AudioSupport.dopTestStopRequested = true
    }

    companion object {
        /** One mixer format, e.g. "PCM 24-bit 96000 Hz stereo (bit-perfect)". */
        @JvmStatic
        fun mixerName(mixer: AudioMixerAttributes): String = AudioDescriptions.describeMixerAttributes(mixer)

        @JvmStatic
        fun encodingLabel(encoding: Int): String = AudioReport.encodingName(encoding)

        @JvmStatic
        fun channelMaskLabel(mask: Int): String = AudioReport.channelMaskName(mask)
    }
}
