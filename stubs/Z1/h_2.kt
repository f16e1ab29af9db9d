package Z1

/** Stand-in for coil's image request as the merged proceedChain passes it on: its type only. */
interface h_2
