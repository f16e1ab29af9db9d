package a2

/** Stand-in for coil's size as the merged proceedChain passes it on: its type only. */
interface d_2
