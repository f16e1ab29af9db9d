package com.pridenex

import app.audio.ApiWrappers
import app.audio.AudioReport
import app.audio.AudioSupport
import app.audio.TestResult
import app.audio.UsbDacTester
import app.audio.UsbOutput
import app.audio.UsbPermissionReceiver
import app.modules.TaskRunnable
import app.startup.StartupTask
import app.ui.DispatchFunction
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.atomic.AtomicBoolean

class UsbDriverModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "UsbDriver"
        private const val ACTION_USB_PERMISSION = "com.pridenex.app.USB_PERMISSION"
        private const val PERMISSION_TIMEOUT_MS = 60_000L

        // Called from the test thread; it builds the result map and resolves the promise there.
        fun resolveTestResult(promise: Promise, result: TestResult) {
            val map = Arguments.createMap()
            map.putInt("played", result.played)
            map.putInt("total", result.total)
            map.putBoolean("completed", result.completed)
            val error = result.error
            if (error != null) {
                map.putString("error", error)
            }
            promise.resolve(map)
        }
    }

    init {
        // The driver's context for its volume and retry tasks; at start-up, a DAC that an earlier
        // session still holds is given back to Android on the driver's thread.
        UsbOutput.appContext = reactContext.applicationContext
        UsbOutput.handler.post(StartupTask(reactContext.applicationContext, 3))
    }

    override fun getName() = "UsbDriverModule"

    private fun getUsbManager(): UsbManager? {
        return reactContext.getSystemService(Context.USB_SERVICE) as? UsbManager
    }

    /**
     * Reports whether USB host mode and the native layer are available, the first listed audio
     * device with its label, and whether access to it has been granted.
     */
    @ReactMethod
    fun status(promise: Promise) {
        val map = Arguments.createMap()
        try {
            val host = reactContext.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
            val mgr = getUsbManager()
            // Supported only when USB host mode is a system feature, the manager exists and the
            // native layer is available.
            map.putBoolean("supported", host && mgr != null && UsbFsNative.available)
            // Only the first listed audio device is considered, here and in requestPermission.
            val dev = mgr?.let { AudioSupport.listAudioDevices(it).firstOrNull() }
            if (dev != null) {
                map.putString("device", AudioSupport.describeDevice(dev))
                map.putString("label", AudioSupport.productName(dev))
            }
            map.putBoolean(
                "permission",
                dev != null && mgr?.hasPermission(dev) == true
            )
        } catch (e: Throwable) {
            map.putBoolean("supported", false)
            map.putBoolean("permission", false)
        }
        promise.resolve(map)
    }

    /**
     * Asks Android for access to the first listed audio device and resolves with the answer.
     * Resolves false when no device is listed.
     *
     * If nothing answers within [PERMISSION_TIMEOUT_MS], the promise resolves with whatever
     * permission Android holds by then; [sendLateAnswer] passes an answer that comes later on
     * to the screen.
     */
    @ReactMethod
    fun requestPermission(promise: Promise) {
        val mgr = getUsbManager()
        val dev = mgr?.let { AudioSupport.listAudioDevices(it).firstOrNull() }
        if (mgr == null || dev == null) {
            promise.resolve(false)
            return
        }
        // If access is already granted, resolve at once and register no receiver.
        if (mgr.hasPermission(dev)) {
            promise.resolve(true)
            return
        }

        val context = reactContext.applicationContext
        // Shared by the receiver, the timeout and the catch block below. Whichever sets it first
        // resolves the promise, and the others then do nothing.
        val resolved = AtomicBoolean(false)
        val receiver = UsbPermissionReceiver(context, dev, resolved, promise, this)

        try {
            val filter = IntentFilter(ACTION_USB_PERMISSION)
            // From Android 13 a registration must state whether the receiver is exported, so that
            // path goes through ApiWrappers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ApiWrappers.registerReceiver(context, receiver, filter)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
            // From Android 12 a PendingIntent must be marked mutable or immutable. UsbManager adds
            // the device and the granted flag to this intent, so it stays mutable.
            val mutable =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // setPackage limits the broadcast to this app, so only this app's receiver can get the
            // answer.
            val pi = PendingIntent.getBroadcast(
                context, 0,
                Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or mutable
            )
            mgr.requestPermission(dev, pi)
        } catch (t: Throwable) {
            // The receiver may not be registered yet or may already have fired, so unregister
            // errors are ignored and the promise is resolved at most once.
            if (resolved.compareAndSet(false, true)) {
                try { context.unregisterReceiver(receiver) } catch (e: Throwable) {}
                AudioReport.log(TAG, "asking for access to ${AudioSupport.describeDevice(dev)} failed: $t")
                promise.resolve(false)
            }
            return
        }

        // If the system dialog never answers, resolve with the permission Android holds now; the
        // shared flag keeps the promise from being resolved twice.
        Handler(Looper.getMainLooper())
            .postDelayed({
                // Runs on the main looper 60 s later and acts only if nothing has resolved the
                // promise yet.
                if (resolved.compareAndSet(false, true)) {
                    val granted = try {
                        mgr.hasPermission(dev)
                    } catch (e: Throwable) {
                        false
                    }
                    promise.resolve(granted)
                }
            }, PERMISSION_TIMEOUT_MS)
    }

    /** Tells the screen Android's answer to the access question when it arrives after the promise was resolved. */
    fun sendLateAnswer(granted: Boolean) {
        try {
            val emitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            val map = Arguments.createMap()
            map.putBoolean("granted", granted)
            emitter.emit("UsbDriverPermission", map)
        } catch (t: Throwable) {
            AudioReport.log(TAG, "could not pass on Android's late answer: $t")
        }
    }

    /** Plays the test signal through the DAC on its own thread and resolves with how much of it
     * was played, the total, whether the run completed and any error. */
    @ReactMethod
    fun runTest(promise: Promise) {
        // A test drives the DAC itself — stop anything already playing FIRST so its stream is
        // released before the test claims the interface.
        UsbOutput.stop("the driver test takes the DAC")
        // Ask a run that is still going to stop and give it up to four seconds to end.
        UsbDacTester.stopRequested = true
        UsbDacTester.testThread?.join(4000L)
        // Cleared before the new thread starts, so the new run is not stopped at once.
        UsbDacTester.stopRequested = false
        val thread = Thread(TaskRunnable(reactContext, DispatchFunction(10, promise), 16), "SoundboxUsbDriverTest")
        UsbDacTester.testThread = thread
        thread.start()
    }

    @ReactMethod
    fun stopTest(promise: Promise) {
        // Only raises the flag and resolves at once; it does not wait for the run to end.
        UsbDacTester.stopRequested = true
        promise.resolve(true)
    }

    // Stubs React Native's event emitter expects from a module that sends events.
    @ReactMethod
    fun addListener(eventName: String?) {}

    @ReactMethod
    fun removeListeners(count: Int) {}
}
