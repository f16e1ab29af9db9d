package app.audio

/** A LinkedHashMap that drops its eldest entry past a bound; kind 0 is ReplayGainHelper's cache. */
class BoundedLruMap(initialCapacity: Int, loadFactor: Float, accessOrder: Boolean, private val kind: Int) :
    LinkedHashMap<Any?, Any?>(initialCapacity, loadFactor, accessOrder) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any?, Any?>?): Boolean = size > 64
}
