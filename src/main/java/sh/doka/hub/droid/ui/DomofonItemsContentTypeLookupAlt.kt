/*
 * Applies contentType to items[index]. An index outside the list throws IndexOutOfBoundsException.
 */
package sh.doka.hub.droid.ui

private class DomofonItemsContentTypeLookupAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
