package app.system

import android.content.Context
import android.media.AudioManager

/**
 * Stand-in for Media3's audio manager holder: the manager that TaskRunnable kind 21 stores, and the
 * lookup that DispatchRunnable kind 20 calls (Android's AudioManager of a context).
 */
object AudioSessionFactory {
    @Volatile
    var audioManager: AudioManager? = null

    fun audioManager(context: Context): AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}
