/*
 * Holds one open USB audio device: its connection, raw descriptors, parsed AudioConfig and the
 * AltSettingController built from it. Callers work out the bus speed, claim the audio interfaces,
 * open streams through the native usbfs layer and send class control requests such as volume.
 * switchConfiguration detaches the kernel from the current configuration's interfaces, moves the
 * device to another configuration and rebuilds audioConfig and controller from the same
 * descriptors. close releases the claimed interfaces in reverse order and, when savedConfiguration
 * is set, switches the device back to it before the connection is closed.
 */
package app.audio

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import com.pridenex.UsbFsNative
import kotlin.math.roundToInt

class UsbDacSession(
    val device: UsbDevice,
    val connection: UsbDeviceConnection,
    val descriptors: ByteArray,
    var audioConfig: AudioConfig,
    val onMessage: (String) -> Unit,
) {
    /**
     * Replaced by a new controller each time switchConfiguration succeeds.
     */
    var controller = AltSettingController(this, audioConfig, onMessage)
        private set

    /**
     * Checked by controlTransfer to refuse requests after close; volatile so other threads see the
     * change at once.
     */
    @Volatile
    var closed = false
        private set
    /**
     * Passed to each UsbAudioStream; stays true unless detectSpeed settles on full speed.
     */
    var highSpeed = true
        private set
    var speedNote = ""
        private set

    /**
     * Filled in claim order by claimInterfaces and emptied by releaseInterfaces.
     */
    private val claimedInterfaces = mutableListOf<UsbInterface>()

    /**
     * The configuration to put the device back in once the interfaces are released.
     * Zero when nothing has to be restored.
     */
    var savedConfiguration = 0

    /** Works out whether the link is running at full or high speed. */
    fun detectSpeed(deviceDescriptor: ByteArray) {
        // A zero or negative result falls through to the descriptor checks, and its negation is
        // reported as the errno.
        val usbfsSpeed = UsbFsNative.nativeSpeed(connection.fileDescriptor)
        if (usbfsSpeed > 0) {
            // usbfs reports 3 for high speed and higher values for faster links.
            highSpeed = usbfsSpeed >= 3
            speedNote = "usbfs says speed $usbfsSpeed"
            return
        }
        val buffer = ByteArray(10)
        // GET_DESCRIPTOR for the device qualifier, sent to the device.
        val length = connection.controlTransfer(
            UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_STANDARD,
            6,
            0x0600,
            0,
            buffer,
            buffer.size,
            CONTROL_TIMEOUT_MS,
        )
        // Full-speed isochronous endpoints carry at most 1023 bytes and one packet per frame, so
        // any larger alternate setting implies high speed.
        val needsHighSpeed = audioConfig.altSettings.any { alt ->
            alt.maxPacketSize > 1023 ||
                alt.packetsPerMicroframe > 1
        }
        when {
            // A complete 10-byte qualifier answer means the device supports high speed.
            length >= buffer.size -> {
                highSpeed = true
                speedNote = "device qualifier answered (usbfs: errno ${-usbfsSpeed})"
            }

            // Full speed when no alternate setting needs more and the device is not UAC2 or its
            // bcdUSB major byte, descriptor byte 3, is below 2, as for USB 1.1.
            !needsHighSpeed &&
                (audioConfig.protocol != 0x20 || deviceDescriptor.size < 4 || (deviceDescriptor[3].toInt() and 0xFF) < 0x02) -> {
                highSpeed = false
                speedNote = "no device qualifier, so full speed (usbfs: errno ${-usbfsSpeed})"
            }

            else -> {
                // A UAC2 device claiming USB 2.0 or later, or one whose packets need high speed,
                // is taken as high speed even without a qualifier.
                highSpeed = true
                speedNote = "assumed from the descriptors (usbfs: errno ${-usbfsSpeed})"
            }
        }
    }

    /**
     * Puts the device in [newConfiguration] and re-reads the audio layout from the descriptors.
     * Returns a message when the DAC did not make it.
     *
     * The kernel's drivers are detached from the interfaces of [currentConfiguration] first and
     * given back if the change fails.
     */
    fun switchConfiguration(currentConfiguration: Int, newConfiguration: Int): String? {
        val fd = connection.fileDescriptor
        // Walk the raw descriptors and collect the interface numbers of the current configuration.
        val interfaceNumbers = ArrayList<Int>()
        // When the blob starts with a device descriptor (type 1), the walk begins just past it, at
        // its own length byte.
        var offset = if (descriptors.size >= 18 && (descriptors[1].toInt() and 0xFF) == 1) {
            descriptors[0].toInt() and 0xFF
        } else {
            0
        }
        // The bConfigurationValue of the last configuration descriptor passed, so each interface
        // descriptor counts for the configuration it follows.
        var configurationValue = 0
        while (offset + 2 <= descriptors.size) {
            val descriptorLength = descriptors[offset].toInt() and 0xFF
            if (descriptorLength < 2) break
            val next = offset + descriptorLength
            if (next > descriptors.size) break
            val type = descriptors[offset + 1].toInt() and 0xFF
            // Type 2 is a configuration descriptor; byte 5 holds its value.
            if (type == 2 && descriptorLength >= 6) {
                configurationValue = descriptors[offset + 5].toInt() and 0xFF
            }
            // Type 4 is an interface descriptor with its number in byte 2; alternate settings
            // repeat the number, so interface descriptors 0, 1, 1, 2 under the current
            // configuration give [0, 1, 2].
            if (configurationValue == currentConfiguration && type == 4 && descriptorLength >= 9 &&
                !interfaceNumbers.contains(descriptors[offset + 2].toInt() and 0xFF)
            ) {
                interfaceNumbers.add(descriptors[offset + 2].toInt() and 0xFF)
            }
            offset = next
        }
        val interfaces = interfaceNumbers.toIntArray()
        var gone = 0
        for (claimed in interfaces) {
            val result = UsbFsNative.nativeDetach(fd, claimed)
            if (result == -19) {
                // ENODEV: the device has disappeared.
                gone++
            } else if (result < 0 && result != -61) {
                // -61 (ENODATA) means no driver was bound.
                onMessage(
                    "interface $claimed: the kernel's driver would not let go " +
                        "(errno ${-result})",
                )
            }
        }
        // The switch is abandoned only when every interface reports the device gone; an empty list
        // still goes on to the switch.
        if (interfaces.isNotEmpty() && gone == interfaces.size) {
            return "the DAC is gone"
        }
        // Configurations are matched by id, the bConfigurationValue, not by index.
        val target = (0 until device.configurationCount)
            .map { device.getConfiguration(it) }
            .firstOrNull { it.id == newConfiguration }
        // An exception from setConfiguration counts as a failed switch.
        val switched = target != null && runCatching {
            connection.setConfiguration(target)
        }.getOrDefault(false)
        if (!switched) {
            // Leave the kernel the way it was found before giving up.
            interfaces.forEach { claimed -> UsbFsNative.nativeAttach(fd, claimed) }
            return buildString {
                append("the DAC would not change to configuration $newConfiguration")
                if (target == null) append(" (Android does not list it)")
            }
        }
        // After a successful switch the kernel is not reattached; the new layout is parsed from
        // the same descriptor bytes.
        val updated = parseAudioDescriptors(descriptors, newConfiguration)
            ?: return "configuration $newConfiguration has no audio control interface"
        audioConfig = updated
        controller = AltSettingController(this, updated, onMessage)
        return null
    }

    /**
     * Claims the control interface and every audio-class interface of the current configuration,
     * forcing the kernel off each. Returns null on success, or a message after releasing whatever
     * was already claimed.
     */
    fun claimInterfaces(): String? {
        val descriptorInterfaces = interfaces()
        // A LinkedHashSet keeps the control interface first and drops the repeats that several
        // alternate settings of one interface produce.
        val interfacesToClaim = LinkedHashSet<Int>()
        interfacesToClaim.add(audioConfig.controlInterface)
        descriptorInterfaces.forEach { androidInterface ->
            if (androidInterface.interfaceClass == UsbConstants.USB_CLASS_AUDIO) {
                interfacesToClaim.add(androidInterface.id)
            }
        }
        // Alternate setting 0 is preferred; failing that, any setting with that number is used.
        interfacesToClaim.forEach { interfaceId ->
            val androidInterface = findInterface(interfaceId, 0)
                ?: descriptorInterfaces.firstOrNull { it.id == interfaceId }
            if (androidInterface == null) {
                releaseInterfaces()
                return "interface $interfaceId is not in Android's device description"
            }
            val claimed = runCatching {
                connection.claimInterface(androidInterface, true)
            }.getOrDefault(false)
            if (!claimed) {
                releaseInterfaces()
                return "interface $interfaceId could not be claimed"
            }
            claimedInterfaces.add(androidInterface)
        }
        return null
    }

    fun close() {
        // A second close returns at once. releaseInterfaces runs while closed is still false, so
        // it can reset alternate settings and restore the saved configuration.
        if (closed) return
        releaseInterfaces()
        closed = true
        runCatching { connection.close() }
    }

    /**
     * Restores the interrupt flag instead of dropping it, so the calling thread can still see the
     * interruption.
     */
    fun sleep(milliseconds: Long) {
        try {
            Thread.sleep(milliseconds)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Returns -1 after close or when the call throws; with no data buffer the length sent is 0.
     */
    fun controlTransfer(requestType: Int, requested: Int, value: Int, index: Int, length: Int, data: ByteArray?): Int {
        if (closed) return -1
        return try {
            connection.controlTransfer(requestType, requested, value, index, data, if (data == null) 0 else length, CONTROL_TIMEOUT_MS)
        } catch (_: Throwable) {
            -1
        }
    }

    fun findInterface(interfaceId: Int, setting: Int): UsbInterface? =
        interfaces().firstOrNull { it.id == interfaceId && it.alternateSetting == setting }

    /**
     * For a UAC3 device, another configuration that streams with UAC1 or UAC2, UAC2 preferred.
     * Zero when there is none.
     */
    fun otherConfiguration(): Int {
        // Only UAC3 devices, protocol 0x30, look for another configuration.
        if (audioConfig.protocol != 0x30) return 0
        val ownConfig = audioConfig.configurationValue
        var bestProtocol = -1
        var best = 0
        for (number in findConfigurationValues(descriptors)) {
            if (number == ownConfig) continue
            val other = parseAudioDescriptors(descriptors, number) ?: continue
            if (other.altSettings.isEmpty()) continue
            val protocol = other.protocol
            // UAC1 reports 0 and UAC2 0x20, so keeping the higher protocol prefers UAC2:
            // configuration 2 on UAC1 and 3 on UAC2 give 3. On a tie the first found stays.
            if ((protocol == 0 || protocol == 0x20) && protocol > bestProtocol) {
                best = number
                bestProtocol = protocol
            }
        }
        return best
    }

    fun openStream(
        alt: AltSetting,
        sampleRate: Int,
        idleFrame: ByteArray,
        markerOffsets: IntArray?,
    ): UsbAudioStream? {
        // No stream is returned without the native usbfs layer or when it cannot open a handle.
        val fd = connection.fileDescriptor.takeIf { UsbFsNative.available } ?: return null
        val handle = UsbFsNative.nativeOpen(fd, 32)
        if (handle == 0L) return null
        return UsbAudioStream(
            handle = UsbDeviceHandle().apply { this.nativeHandle = handle },
            alt = alt,
            sampleRate = sampleRate,
            highSpeed = highSpeed,
            idleFrame = idleFrame,
            markerOffsets = markerOffsets,
            logger = onMessage,
            onStart = {},
            onFinish = {},
        )
    }

    /**
     * Sets the DAC's own volume to [db], clamped to [control]'s range and on its steps, on the
     * feature unit and channels UsbOutput found. Gives the value in 1/256 dB and whether the DAC
     * took it on every channel.
     */
    fun setVolume(control: VolumeControl, db: Double): Pair<Int, Boolean> {
        val min = control.min.toInt()
        val step = control.res.coerceAtLeast(1)
        // NaN and minus infinity mean the lowest level; other values become 1/256 dB units within
        // the control's range.
        val wanted = if (db.isNaN() || db == Double.NEGATIVE_INFINITY) min
            else (db * 256).roundToInt().coerceIn(min, control.max.toInt())
        // Snaps down onto a step counted from min: with min -12800, res 256 and -10.3 dB, wanted
        // is -2637 and value is -12800 + 39 * 256 = -2816, which is -11 dB.
        val value = min + (wanted - min) / step * step
        var accepted = true
        // With no channels found, channel 0, the master channel, is used; one refusal makes
        // accepted false.
        for (channel in (if (UsbOutput.volumeChannels.isEmpty()) intArrayOf(0) else UsbOutput.volumeChannels)) {
            if (!controller.setControlValue(UsbOutput.volumeInterface, channel, value)) accepted = false
        }
        return Pair(value, accepted)
    }

    /**
     * Gives a DAC that an earlier session left detached back to Android's own driver: the kernel
     * is reattached to every audio interface.
     */
    fun giveBack() {
        val fd = connection.fileDescriptor
        // Alternate settings list an interface more than once, so the numbers are deduplicated
        // before reattaching.
        for (number in interfaces().filter { it.interfaceClass == UsbConstants.USB_CLASS_AUDIO }.map { it.id }.distinct()) {
            val result = UsbFsNative.nativeAttach(fd, number)
            if (result < 0) onMessage("interface $number: the kernel's driver did not come back (errno ${-result})")
        }
    }

    /**
     * Interfaces of the configuration matching audioConfig, or the device's own interface list
     * when no configuration has that id.
     */
    private fun interfaces(): MutableList<UsbInterface> {
        for (i in 0 until device.configurationCount) {
            val config = device.getConfiguration(i)
            if (config.id == audioConfig.configurationValue) {
                return MutableList(config.interfaceCount, config::getInterface)
            }
        }
        return MutableList(device.interfaceCount, device::getInterface)
    }

    private fun releaseInterfaces() {
        val savedConfig = savedConfiguration
        val fd = connection.fileDescriptor
        // Released in reverse claim order, so the control interface, claimed first, goes last.
        for (i in claimedInterfaces.indices.reversed()) {
            val claimedInterface = claimedInterfaces[i]
            // A failure on one interface is ignored so the rest are still released.
            runCatching {
                // Back to alternate setting 0 before the interface is let go.
                if (claimedInterface.id != audioConfig.controlInterface && !closed) {
                    findInterface(claimedInterface.id, 0)?.let { zeroSetting ->
                        runCatching { connection.setInterface(zeroSetting) }
                    }
                }
                // After a configuration change the interface is released through usbfs directly.
                if (savedConfig != 0) {
                    UsbFsNative.nativeRelease(fd, claimedInterface.id)
                } else {
                    connection.releaseInterface(claimedInterface)
                }
            }
        }
        claimedInterfaces.clear()
        // savedConfiguration is cleared first, so the switch back is tried once.
        if (savedConfig != 0 && !closed) {
            savedConfiguration = 0
            // Switching from the current to the saved configuration also replaces audioConfig and
            // controller.
            val restored = switchConfiguration(audioConfig.configurationValue, savedConfig)
            onMessage(
                restored?.let { "the DAC could not be put back in configuration $savedConfig: $it" }
                    ?: "the DAC is back in configuration $savedConfig",
            )
        }
    }

    private companion object {
        const val CONTROL_TIMEOUT_MS = 1000
    }
}
