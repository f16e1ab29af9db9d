/*
 * Turns Android audio profiles, mixer attributes and USB interfaces into readable report text.
 * Profile lists become one string per profile, with duplicates removed and the rest joined by ";
 * ". USB devices are written line by line into the caller's StringBuilder, from the configuration
 * and interface pairs that usbInterfaces gathers.
 */
package app.audio

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioMixerAttributes
import android.media.AudioProfile

/** The lines of AudioReport's report that describe audio profiles, mixer formats and USB devices. */
object AudioDescriptions {
    /** Direct profiles, split into PCM and compressed ones. */
    class DirectProfiles(val pcm: String, val compressed: String)

    /**
     * Lists the linear PCM encodings; any other encoding, such as a compressed one, goes to
     * DirectProfiles.compressed.
     */
    private fun isPcm(encoding: Int) = encoding == AudioFormat.ENCODING_PCM_16BIT || encoding == AudioFormat.ENCODING_PCM_8BIT ||
        encoding == AudioFormat.ENCODING_PCM_FLOAT || encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED ||
        encoding == AudioFormat.ENCODING_PCM_32BIT

    /**
     * An empty sampleRates array prints "any rate", and the channel masks are joined with "/".
     */
    private fun describeProfile(profile: AudioProfile): String =
        "${AudioReport.encodingName(profile.format)} ${profile.sampleRates.joinToString("/").ifEmpty { "any rate" }} Hz " +
            profile.channelMasks.joinToString("/") { AudioReport.channelMaskName(it) }

    /** Each profile of both lists once, for example "PCM 16-bit 44100/48000 Hz stereo; …". */
    fun describeProfiles(profiles: List<AudioProfile>, more: List<AudioProfile>): String =
        joinDescriptions((profiles + more).map { describeProfile(it) }.distinct())

    /**
     * An empty list gives "none" instead of a blank string.
     */
    fun joinDescriptions(descriptions: List<String>): String = if (descriptions.isEmpty()) "none" else descriptions.joinToString("; ")

    fun describeMixerAttributes(attributes: AudioMixerAttributes): String {
        val format = attributes.format
        // Bit-perfect mixer behaviour adds " (bit-perfect)" after the channel mask.
        return "${AudioReport.encodingName(format.encoding)} ${format.sampleRate} Hz " +
            AudioReport.channelMaskName(format.channelMask) +
            if (attributes.mixerBehavior == AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT) " (bit-perfect)" else ""
    }

    fun directProfiles(manager: AudioManager, attributes: AudioAttributes): DirectProfiles {
        // partition keeps Android's order within each group, and a group with no profiles is
        // described as "none".
        val (pcm, compressed) = manager.getDirectProfilesForAttributes(attributes).partition { isPcm(it.format) }
        return DirectProfiles(describeProfiles(pcm, emptyList()), describeProfiles(compressed, emptyList()))
    }

    /** Every interface of every configuration, with its configuration. */
    fun usbInterfaces(device: UsbDevice): List<Pair<UsbConfiguration, UsbInterface>> =
        (0 until device.configurationCount).map { device.getConfiguration(it) }
            .flatMap { config -> (0 until config.interfaceCount).map { config to config.getInterface(it) } }

    /** The device's name and ids, then one line per audio interface setting with its endpoints. */
    fun appendUsbDevice(out: StringBuilder, device: UsbDevice, interfaces: List<Pair<UsbConfiguration, UsbInterface>>) {
        out.append("  ").append(AudioSupport.describeDevice(device)).append(" at ").append(device.deviceName).append('\n')
        for ((config, usbInterface) in interfaces) {
            // Interfaces of other classes are skipped, so a composite device lists only its audio
            // alternate settings, each as its own line.
            if (usbInterface.interfaceClass != android.hardware.usb.UsbConstants.USB_CLASS_AUDIO) continue
            out.append("    configuration ${config.id}, interface ${usbInterface.id} setting ${usbInterface.alternateSetting}: " +
                "subclass ${usbInterface.interfaceSubclass}, protocol ${usbInterface.interfaceProtocol}")
            for (i in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(i)
                // Locale.US keeps the digits ASCII in any device locale, and %02x prints an
                // endpoint address of 129 as 0x81.
                out.append(String.format(java.util.Locale.US, ", endpoint 0x%02x (%d bytes)", endpoint.address, endpoint.maxPacketSize))
            }
            out.append('\n')
        }
    }
}
