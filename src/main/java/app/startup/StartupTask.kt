/*
 * A Runnable whose step chooses one startup action, where steps 0 to 2 form a chain. Step 0 posts
 * step 1 to the main looper after a random delay, step 1 hands step 2 to a single-thread executor,
 * and step 2 writes the app's profile through ProfileInstaller. Step 3 stands alone and holds
 * UsbOutput.lock throughout. While no session is active and Android lists no USB audio output, it
 * opens the first USB audio device found, calls giveBack on the session, closes it, and logs the
 * outcome. Each link in the chain is a new task carrying the same context.
 */
package app.startup

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.profileinstaller.ProfileInstaller
import androidx.profileinstaller.ProfileInstallerInitializer
import app.audio.AudioSupport
import app.audio.UsbDacSession
import app.audio.UsbOutput
import com.pridenex.UsbFsNative
import java.util.Random
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class StartupTask : Runnable {
    // Selects which startup action run() performs
    val step: Int
    val context: Context

    /**
     * The initializer argument is not stored; this constructor only starts the chain at step 0.
     */
    constructor(profileInstallerInitializer: ProfileInstallerInitializer, context: Context) {
        this.step = 0
        this.context = context
    }

    constructor(context: Context, step: Int) {
        this.step = step
        this.context = context
    }


    override fun run() {
        when (step) {

            0 -> {
                // On API 28 and later the handler is asynchronous, so sync barriers do not hold
                // back its message; older versions use a plain main-looper handler.
                val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Handler.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // nextInt(1000) yields 0 to 999, so the delay falls between 5000 and 5999 ms; for
                // example, a draw of 437 gives 5437 ms.
                val delayMs = Random().nextInt(1000) + 5000
                handler.postDelayed(StartupTask(context, 1), delayMs.toLong())
            }

            1 -> {
                // With core size 0, max size 1 and zero keep-alive, one worker thread runs the
                // task and ends as soon as the queue is empty.
                ThreadPoolExecutor(
                    0,
                    1,
                    0,
                    TimeUnit.MILLISECONDS,
                    LinkedBlockingQueue()
                ).execute(
                    StartupTask(context, 2)
                )
            }

            2 -> {
                // This runs on the executor's worker thread, not on the main thread.
                ProfileInstaller.writeProfile(this.context)
            }

            3 -> {
                synchronized(UsbOutput.lock) {
                    // Only act while no session holds the DAC
                    if (UsbOutput.session != null) {
                        return
                    }
                    try {
                        val service: Any? = context.getSystemService(Context.AUDIO_SERVICE)
                        val audioManager: AudioManager = (if (service is AudioManager) service else null) ?: return
                        // Output device types 11 and 22 are USB devices and headsets already routed by Android
                        for (info in audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                            if (info.getType() == AudioDeviceInfo.TYPE_USB_DEVICE || info.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                                return
                            }
                        }
                        val usbService: Any? = context.getSystemService(Context.USB_SERVICE)
                        val usbManager: UsbManager = (if (usbService is UsbManager) usbService else null) ?: return
                        // Only the first listed device is considered; with none, the step ends
                        // without logging.
                        val device = AudioSupport.listAudioDevices(usbManager).firstOrNull() ?: return
                        if (!UsbFsNative.available || !usbManager.hasPermission(device)) {
                            return
                        }
                        // Only the session half of the returned pair is used, with an empty
                        // callback; a null session ends the step.
                        val session = AudioSupport.openSession(usbManager, device) {}.second
                            ?: return
                        try {
                            session.giveBack()
                        } finally {
                            // The session is closed even if giveBack throws, and close errors are
                            // swallowed so a giveBack exception still reaches the outer catch and
                            // gets logged.
                            try {
                                session.close()
                            } catch (ignored: Throwable) {
                            }
                        }
                        UsbOutput.log(
                            "gave " + AudioSupport.describeDevice(device)
                                    + " back to Android: an earlier PrideNex session ended while holding it"
                        )
                    } catch (th: Throwable) {
                        // Failures are only logged and never rethrown, so run() returns normally.
                        UsbOutput.log("could not give the DAC back to Android: " + th)
                    }
                }
            }

            // The other steps (AppCompat's locale sync) are library code that nothing here starts.
            else -> {}

        }
    }
}
