package app.audio

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import com.pridenex.AudioOutputModule

/** The output watch of [AudioOutputModule.startWatching]: logs the devices that came or went, then tells React. */
class OutputWatchCallback(private val module: AudioOutputModule) : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
        module.logDevices("added", addedDevices)
        module.emit()
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
        module.logDevices("removed", removedDevices)
        module.emit()
    }
}
