package sh.doka.hub.droid.ui

/**
 * Even though the item is discarded, an index outside items throws.
 */
private class CctvContentTypeLambda3(
    private val items: List<sh.doka.hub.droid.CameraDto>,
) : (Int) -> Any? {
    // The item is only read; no content type is given.
    override fun invoke(i: Int): Any? { items[i]; return null }
}
