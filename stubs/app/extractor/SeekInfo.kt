package app.extractor

/** Stand-in for Media3's extractor seek map, passed on by TaskRunnable kind 3: its type only. */
interface SeekInfo
