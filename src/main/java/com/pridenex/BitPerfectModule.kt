package com.pridenex

import app.audio.AudioDescriptions
import app.audio.AudioReport
import app.audio.MixerSummary

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** Bit-perfect output: the output's mixer formats, prefer-integer output, and the DoP test. */
class BitPerfectModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "BitPerfectModule"

    companion object {
        /** One mixer format, e.g. "PCM 24-bit 96000 Hz stereo (bit-perfect)". */
        @JvmStatic
        fun mixerName(mixer: MixerSummary): String = AudioDescriptions.describeMixerAttributes(mixer)

        @JvmStatic
        fun encodingLabel(encoding: Int): String = AudioReport.encodingName(encoding)

        @JvmStatic
        fun channelMaskLabel(mask: Int): String = AudioReport.channelMaskName(mask)
    }
}
