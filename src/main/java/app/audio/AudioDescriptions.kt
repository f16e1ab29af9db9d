package app.audio

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioMixerAttributes
import android.media.AudioProfile

/** Text for AudioReport's diagnostics: audio profiles, mixer formats, direct playback and USB audio interfaces. */
object AudioDescriptions {
    class DirectProfiles(val pcm: String, val compressed: String)

    private fun isPcm(encoding: Int) = encoding == AudioFormat.ENCODING_PCM_8BIT || encoding == AudioFormat.ENCODING_PCM_16BIT ||
        encoding == AudioFormat.ENCODING_PCM_FLOAT || encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED || encoding == AudioFormat.ENCODING_PCM_32BIT

    private fun describe(p: AudioProfile) = AudioReport.encodingName(p.format) + " " + p.sampleRates.joinToString("/") + " Hz " +
        p.channelMasks.joinToString("/") { AudioReport.channelMaskName(it) }

    fun joinDescriptions(items: List<String>): String = if (items.isEmpty()) "none" else items.joinToString("; ")

    /** The PCM profiles of [pcm] and the compressed ones of [compressed]. */
    fun describeProfiles(pcm: List<AudioProfile>, compressed: List<AudioProfile>): String =
        joinDescriptions(pcm.filter { isPcm(it.format) }.map(::describe) + compressed.filter { !isPcm(it.format) }.map(::describe))

    fun describeMixerAttributes(m: AudioMixerAttributes): String =
        AudioReport.encodingName(m.format.encoding) + " " + m.format.sampleRate + " Hz " + AudioReport.channelMaskName(m.format.channelMask) +
            if (m.mixerBehavior == AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT) " (bit-perfect)" else ""

    fun directProfiles(am: AudioManager, attrs: AudioAttributes): DirectProfiles {
        val all = am.getDirectProfilesForAttributes(attrs)
        return DirectProfiles(describeProfiles(all, emptyList()), describeProfiles(emptyList(), all))
    }

    fun usbInterfaces(device: UsbDevice): List<Pair<Int, UsbInterface>>? =
        (0 until device.interfaceCount).map { it to device.getInterface(it) }

    /** One line for the device, then one for each of its audio interfaces. */
    fun appendUsbDevice(sb: StringBuilder, device: UsbDevice, interfaces: List<Pair<Int, UsbInterface>>) {
        sb.append("  ").append(device.productName ?: device.deviceName)
            .append(String.format(" (%04x:%04x)\n", device.vendorId, device.productId))
        for ((_, itf) in interfaces) if (itf.interfaceClass == UsbConstants.USB_CLASS_AUDIO) {
            sb.append("    interface ${itf.id} alt ${itf.alternateSetting}: subclass ${itf.interfaceSubclass}, ${itf.endpointCount} endpoint(s)\n")
        }
    }
}
