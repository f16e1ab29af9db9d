package session

/**
 * Stand-in for the unidentified library types of ReactHostProvider's other kind, which nothing
 * builds: only the types and the constructor that it names.
 */
interface SessionOwner

class SessionHandle(owner: SessionOwner)
