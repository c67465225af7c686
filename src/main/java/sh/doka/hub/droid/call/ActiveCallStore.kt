package sh.doka.hub.droid.call

/**
 * Per-process de-dup of incoming calls: the same key seen again within the
 * ring window counts as a duplicate.
 */
object ActiveCallStore {
    private var lastKey: String? = null
    private var lastAt = 0L

    @Synchronized
    fun isDuplicate(key: String): Boolean {
        val now = System.currentTimeMillis()
        val dup = key == lastKey && now - lastAt < CALL_RING_TIMEOUT_MS
        // A duplicate leaves lastAt untouched, so the window counts from the first sighting, not
        // the latest one.
        if (!dup) {
            lastKey = key
            lastAt = now
        }
        return dup
    }
}
