package app.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stands in for Android's USB service beyond Robolectric's ShadowUsbManager: opening the stand-in
 * DAC, and the permission dialog, which the user answers later through [answer].
 */
@Implements(UsbManager.class)
public class ShadowDacUsbManager extends ShadowUsbManager {
    private static UsbDevice asked;
    private static PendingIntent reply;

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        StandInDac dac = StandInDac.current;
        if (dac == null || !dac.device.getDeviceName().equals(device.getDeviceName())) return null;
        dac.open = true;
        dac.opens++;
        return super.openDevice(device);
    }

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        asked = null;
        reply = null;
        StandInDac.current = null;
    }

    /** Shows the dialog: nothing is answered until [answer]. */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        asked = device;
        reply = pi;
    }

    /** The user's answer to the open dialog, sent as Android does; false when no dialog is open. */
    public static boolean answer(boolean granted) throws PendingIntent.CanceledException {
        if (reply == null) return false;
        if (granted) {
            UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
            org.robolectric.Shadows.shadowOf(manager).addOrUpdateUsbDevice(asked, true);
        }
        Intent intent = new Intent().putExtra(UsbManager.EXTRA_DEVICE, asked).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        PendingIntent pi = reply;
        reply = null;
        pi.send(RuntimeEnvironment.getApplication(), 0, intent);
        return true;
    }
}
