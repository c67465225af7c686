/*
 * Turns a key function of index and camera into one of index alone, using items.
 */
package sh.doka.hub.droid.ui

private class CctvKeyLambda5(
    private val key: (Int, sh.doka.hub.droid.CameraDto) -> Any,
    private val items: List<sh.doka.hub.droid.CameraDto>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
