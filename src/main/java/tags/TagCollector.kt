package tags

/**
 * Collects a file's tag values. Keys that [filter] rejects are never stored, and the first value
 * for a key wins. Values may be lazy (EncodedTagValue, FreeformTagValue) and read as text when [tags]
 * is taken, so [tags] is read while the file is still open.
 */
class TagCollector(val filter: (String) -> Boolean) {
    val entries: MutableMap<String, Any> = LinkedHashMap()

    fun put(key: String, value: Any) {
        if (filter(key) && !entries.containsKey(key)) entries[key] = value
    }

    val tags: HashMap<String, String>
        get() = entries.mapValuesTo(HashMap()) { it.value.toString() }
}
