package app.work

/** Stand-in for the unidentified executor whose tasks TaskRunnable kind 10 runs at background priority: its type only. */
interface PriorityExecutor
