/*
 * Reacts to any audio device being connected or disconnected by posting a PostedRefresh(1) on
 * FineVolume.handler 600 ms later.
 */
package app.audio;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

public final class AudioDeviceListener extends AudioDeviceCallback {
    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        // Each event posts its own refresh, so a burst of device changes is not merged into one.
        FineVolume.handler.postDelayed(new PostedRefresh(1), 600L);
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        FineVolume.handler.postDelayed(new PostedRefresh(1), 600L);
    }
}
