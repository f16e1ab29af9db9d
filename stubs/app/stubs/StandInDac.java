package app.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a USB DAC, which a desktop JVM has none of: a small USB Audio Class 2 DAC at high
 * speed (one configuration; interface 0 audio control with clock source 0x29, input terminal 2,
 * feature unit 0x0A with a master volume and output terminal 0x14; interface 1 streaming, setting
 * 1 = 2 ch 24 bit in 4-byte slots, setting 2 = 2 ch 16 bit, and on a DSD DAC setting 3 = 2 ch of
 * raw data (native DSD) in 4-byte slots, each with an asynchronous OUT endpoint 0x01 and feedback
 * endpoint 0x81). DoP and native DSD come as PCM does, in the transfers that it keeps. Android sees it through Robolectric's ShadowUsbManager; its
 * connection (ShadowUsbDacConnection) hands out the raw descriptors below and answers control
 * requests as such a DAC does, and ShadowUsbFsNative plays its usbfs side.
 */
public final class StandInDac {
    public static final int VENDOR_ID = 0x1209;
    public static final int PRODUCT_ID = 0x5DAC;
    public static final int CLOCK = 0x29;
    public static final int FEATURE_UNIT = 0x0A;
    public static final int[] RATES = {44100, 48000, 88200, 96000, 176400, 192000};
    /** Volume range in 1/256 dB: -100 dB to 0 dB in 0.5 dB steps. */
    public static final short VOLUME_MIN = (short) -25600, VOLUME_MAX = 0, VOLUME_RES = 128;

    /** The DAC that is plugged in, if any. */
    public static StandInDac current;

    public final UsbDevice device;
    public final byte[] descriptors;
    /** Every control request the DAC got, as "bmRequestType bRequest wValue wIndex" in hex. */
    public final List<String> requests = new ArrayList<>();
    public final Map<Integer, Integer> altSettings = new HashMap<>();
    public final List<Integer> claimed = new ArrayList<>();
    /** Interfaces usbfs handed back to the kernel's driver. */
    public final List<Integer> attached = new ArrayList<>();
    /** The bytes of every data transfer, in the order they came. */
    public final ByteArrayOutputStream played = new ByteArrayOutputStream();
    public int configuration = 1;
    public int rate = 48000;
    public short volume = 0;
    public int opens;
    public boolean open;
    /** A DAC that another program holds, or that refuses rates it lists. */
    public boolean refuseClaims, refuseRates;

    private StandInDac(boolean nativeDsd) {
        byte[] streaming24 = streaming(1, 4, 24, 1), streaming16 = streaming(2, 2, 16, 1);
        byte[] control = concat(
                b(9, 0x24, 0x01, 0x00, 0x02, 0x0A, 9 + 8 + 17 + 18 + 12, 0, 0x00),
                b(8, 0x24, 0x0A, CLOCK, 0x03, 0x07, 0, 0),
                b(17, 0x24, 0x02, 0x02, 0x01, 0x01, 0, CLOCK, 2, 3, 0, 0, 0, 0, 0, 0, 0),
                b(18, 0x24, 0x06, FEATURE_UNIT, 0x02, 0x0F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                b(12, 0x24, 0x03, 0x14, 0x02, 0x03, 0, FEATURE_UNIT, CLOCK, 0, 0, 0));
        byte[] body = concat(
                b(8, 0x0B, 0, 2, 1, 0, 0x20, 0),
                b(9, 0x04, 0, 0, 0, 1, 1, 0x20, 0), control,
                b(9, 0x04, 1, 0, 0, 1, 2, 0x20, 0), streaming24, streaming16,
                nativeDsd ? streaming(3, 4, 32, 0x80000000) : new byte[0]);
        int total = 9 + body.length;
        descriptors = concat(
                b(18, 0x01, 0x00, 0x02, 0xEF, 0x02, 0x01, 64, VENDOR_ID & 0xFF, VENDOR_ID >> 8,
                        PRODUCT_ID & 0xFF, PRODUCT_ID >> 8, 0x00, 0x01, 1, 2, 0, 1),
                b(9, 0x02, total & 0xFF, total >> 8, 2, 1, 0, 0x80, 50), body);

        UsbInterface controlInterface = new UsbInterface(0, 0, null, 1, 1, 0x20);
        controlInterface.setEndpoints(new Parcelable[0]);
        UsbInterface idle = new UsbInterface(1, 0, null, 1, 2, 0x20);
        idle.setEndpoints(new Parcelable[0]);
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(nativeDsd ? new Parcelable[] {controlInterface, idle, androidSetting(1), androidSetting(2), androidSetting(3)}
                : new Parcelable[] {controlInterface, idle, androidSetting(1), androidSetting(2)});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0xEF, 2, 1,
                "PrideNex", "Stand-in DAC", "1.0", new UsbConfiguration[] {config}, null,
                true, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** Plugs a new stand-in DAC in, with or without Android's permission to use it. */
    public static StandInDac attach(Context context, boolean permission) {
        return attach(context, permission, false);
    }

    /** As [attach], a DAC that also takes native DSD ([nativeDsd]). */
    public static StandInDac attach(Context context, boolean permission, boolean nativeDsd) {
        current = new StandInDac(nativeDsd);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(current.device, permission);
        return current;
    }

    /** A streaming setting; [formats] is its bmFormats (bit 0 PCM, bit 31 raw data). */
    private static byte[] streaming(int setting, int slot, int bits, int formats) {
        return concat(
                b(9, 0x04, 1, setting, 2, 1, 2, 0x20, 0),
                b(16, 0x24, 0x01, 0x02, 0, 1, formats & 0xFF, formats >> 8 & 0xFF, formats >> 16 & 0xFF, formats >>> 24, 2, 3, 0, 0, 0, 0),
                b(6, 0x24, 0x02, 1, slot, bits),
                b(7, 0x05, 0x01, 0x05, 0x00, 0x04, 1),
                b(8, 0x25, 0x01, 0, 0, 0, 0, 0),
                b(7, 0x05, 0x81, 0x11, 4, 0, 4));
    }

    private static UsbInterface androidSetting(int setting) {
        UsbInterface usbInterface = new UsbInterface(1, setting, null, 1, 2, 0x20);
        usbInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01, 0x05, 1024, 1), new UsbEndpoint(0x81, 0x11, 4, 4)});
        return usbInterface;
    }

    /** Answers a control request as the DAC does: the bytes it returns or takes, or -1 (a stall). */
    public synchronized int control(int type, int request, int value, int index, byte[] data, int length) {
        requests.add(String.format("%02X %02X %04X %04X", type, request, value, index));
        int entity = index >> 8;
        if (type == 0x80 && request == 8) return put(data, length, configuration);
        if (type == 0x80 && request == 6 && value == 0x0600) {
            return put(data, length, 10, 6, 0x00, 0x02, 0xEF, 0x02, 0x01, 64, 1, 0);
        }
        if ((index & 0xFF) != 0) return -1;
        if (entity == CLOCK && value == 0x0100) {
            if (type == 0xA1 && request == 0x01) return put(data, length, rate, rate >> 8, rate >> 16, rate >> 24);
            if (type == 0x21 && request == 0x01 && length >= 4) {
                int wanted = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
                for (int r : RATES) if (r == wanted && !refuseRates) { rate = wanted; return 4; }
                return -1;
            }
            if (type == 0xA1 && request == 0x02) {
                int[] range = new int[2 + RATES.length * 12];
                range[0] = RATES.length;
                for (int i = 0; i < RATES.length; i++) {
                    for (int k = 0; k < 2; k++) for (int n = 0; n < 4; n++) range[2 + i * 12 + k * 4 + n] = RATES[i] >> (8 * n);
                }
                return put(data, length, range);
            }
        }
        if (entity == CLOCK && value == 0x0200 && type == 0xA1 && request == 0x01) return put(data, length, 1);
        if (entity == FEATURE_UNIT && value == 0x0200) {
            if (type == 0xA1 && request == 0x02) return put(data, length, 1, 0, VOLUME_MIN, VOLUME_MIN >> 8, VOLUME_MAX, VOLUME_MAX >> 8, VOLUME_RES, 0);
            if (type == 0xA1 && request == 0x01) return put(data, length, volume, volume >> 8);
            if (type == 0x21 && request == 0x01 && length >= 2) {
                short wanted = (short) ((data[0] & 0xFF) | (data[1] & 0xFF) << 8);
                if (wanted < VOLUME_MIN || wanted > VOLUME_MAX) return -1;
                volume = wanted;
                return 2;
            }
        }
        return -1;
    }

    /** Writes as many of [values]' low bytes as fit in [length]. */
    private static int put(byte[] data, int length, int... values) {
        int n = Math.min(length, values.length);
        for (int i = 0; i < n; i++) data[i] = (byte) values[i];
        return n;
    }

    private static byte[] b(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
