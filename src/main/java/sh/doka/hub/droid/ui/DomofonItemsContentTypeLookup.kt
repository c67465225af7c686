/*
 * Maps a list index to its item's content type. An out-of-range index throws
 * IndexOutOfBoundsException.
 */
package sh.doka.hub.droid.ui

private class DomofonItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
