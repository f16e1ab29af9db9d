package app.system

import android.content.Context
import android.media.AudioManager

/** Stand-in for Media3's audio manager lookup that DispatchRunnable kind 20 calls: Android's AudioManager of a context. */
object AudioSessionFactory {
    fun audioManager(context: Context): AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
}
