package app.support

import android.media.AudioManager

/** Stand-in for Media3's audio manager holder that TaskRunnable kind 21 fills. */
object AudioSessionFactory {
    @Volatile
    var audioManager: AudioManager? = null
}
