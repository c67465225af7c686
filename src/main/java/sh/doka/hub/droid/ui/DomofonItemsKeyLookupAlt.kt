/*
 * Maps an index to a key via key(items[index]). The index must lie within items.
 */
package sh.doka.hub.droid.ui

private class DomofonItemsKeyLookupAlt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
