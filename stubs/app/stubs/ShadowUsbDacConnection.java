package app.stubs;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stands in for the connection to the USB DAC (StandInDac.current), which has no device file
 * here: its descriptors, file descriptor, interface claims, settings, configuration and control
 * requests.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbDacConnection extends ShadowUsbDeviceConnection {
    private static StandInDac dac() {
        StandInDac dac = StandInDac.current;
        if (dac == null || !dac.open) throw new IllegalStateException("the DAC is not open");
        return dac;
    }

    @Implementation
    protected int getFileDescriptor() {
        // A fixed 42, which ShadowUsbFsNative checks for, stands in for Android's real device file
        // descriptor.
        return StandInDac.current != null && StandInDac.current.open ? 42 : -1;
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        return dac().descriptors.clone();
    }

    @Implementation
    protected void close() {
        if (StandInDac.current != null) StandInDac.current.open = false;
    }

    /**
     * This stub ignores force, unlike Android, where it can detach the kernel driver.
     */
    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        StandInDac dac = dac();
        if (dac.refuseClaims) return false;
        if (!dac.claimed.contains(usbInterface.getId())) dac.claimed.add(usbInterface.getId());
        return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return dac().claimed.remove((Integer) usbInterface.getId());
    }

    @Implementation
    @Override
    protected boolean setInterface(UsbInterface usbInterface) {
        StandInDac dac = dac();
        if (!dac.claimed.contains(usbInterface.getId())) return false;
        dac.altSettings.put(usbInterface.getId(), usbInterface.getAlternateSetting());
        return true;
    }

    @Implementation
    protected boolean setConfiguration(UsbConfiguration configuration) {
        StandInDac dac = dac();
        if (configuration.getId() != 1) return false;
        dac.configuration = configuration.getId();
        return true;
    }

    @Implementation
    @Override
    protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return dac().control(type, request, value, index, buffer, length);
    }

    @Implementation
    @Override
    protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        byte[] part = new byte[length];
        if (buffer != null) System.arraycopy(buffer, offset, part, 0, length);
        int n = dac().control(type, request, value, index, part, length);
        if (buffer != null && n > 0) System.arraycopy(part, 0, buffer, offset, n);
        return n;
    }
}
