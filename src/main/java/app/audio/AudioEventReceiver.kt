package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.os.Build

/**
 * One receiver, three jobs, told apart by the [kind] it was built with:
 *
 *   0    — the media volume changed; [FineVolume] is told about it.
 *   1    — a USB device broadcast; when it names the DAC this session holds,
 *          the session is stopped.
 *   else — the media volume changed; [UsbOutput] is told about it.
 */
class AudioEventReceiver(val kind: Int) : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        when (kind) {
            // Only music-stream changes count. A missing extra reads as -1 and never matches.
            0 -> if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC) {
                FineVolume.onAndroidVolumeChanged(fromOutput = false)
            }
            1 -> {
                @Suppress("DEPRECATION")
                val gone = try {
                    // Any failure reading the extra leaves gone null, and the broadcast is then
                    // ignored.
                    if (Build.VERSION.SDK_INT >= 33) getParcelableDevice(intent) as? UsbDevice
                    else intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                } catch (e: Throwable) {
                    null
                }
                // Only the device the session is playing through matters;
                // any other USB device is ignored.
                if (gone != null) {
                    // The session is read under UsbOutput.lock. Devices are matched by deviceName,
                    // not by reference.
                    val active = synchronized(UsbOutput.lock) { UsbOutput.session?.device }
                    if (active != null && active.deviceName == gone.deviceName) {
                        UsbOutput.reportError("the DAC was unplugged")
                        UsbOutput.stopNow("the DAC was unplugged")
                    }
                }
            }
            else -> if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC) {
                UsbOutput.updateVolume()
            }
        }
    }
}

/** The USB device that a USB broadcast names (Android 13's typed read, API 33). */
private fun getParcelableDevice(intent: Intent): UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
