package app.audio

/** UsbOutput's posted tasks: 2 takes the DAC again, 3 applies the volume to a new session, 4 lets an idle DAC go. */
class UsbOutputTask(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> UsbOutput.appContext?.let { synchronized(UsbOutput.lock) { UsbOutput.refreshStatus(it) } }
            3 -> UsbOutput.updateVolume()
            else -> UsbOutput.stop("idle for 30 s")
        }
    }
}
