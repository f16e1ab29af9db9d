/*
 * Answers a pending USB permission request from its broadcast, using an atomic flag shared with
 * the caller so the promise settles once.
 */
package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.facebook.react.bridge.Promise
import com.pridenex.UsbDriverModule
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Receives the answer to a USB permission request: the first answer resolves the promise,
 * any later one is handed to the driver module.
 */
class UsbPermissionReceiver(
    private val context: Context, private val usbDevice: UsbDevice,
    private val answered: AtomicBoolean, private val promise: Promise, private val driverModule: UsbDriverModule,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.pridenex.app.USB_PERMISSION") return
        // The stored context unregisters the receiver, and runCatching keeps a failed unregister
        // from blocking the answer.
        runCatching { this.context.unregisterReceiver(this) }
        // A missing extra reads as false, so it counts as refused.
        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        AudioReport.log("UsbDriver", "access to ${AudioSupport.describeDevice(usbDevice)} "
            + if (granted) "allowed" else "refused")
        // compareAndSet flips the shared flag only once, so one answer resolves the promise
        // however many arrive.
        if (answered.compareAndSet(false, true))
            promise.resolve(granted)
        else driverModule.sendLateAnswer(granted)
    }
}
