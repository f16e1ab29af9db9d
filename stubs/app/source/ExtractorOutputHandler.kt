package app.source

import app.extractor.SeekInfo

/** Stand-in for Media3's progressive media period, which hears an extractor's seek map (TaskRunnable kind 3). */
interface ExtractorOutputHandler {
    fun onSeekInfo(info: SeekInfo)
}
