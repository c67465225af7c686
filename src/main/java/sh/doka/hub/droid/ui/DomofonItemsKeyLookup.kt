/*
 * Turns an index into a key by passing items[index] through key. Out-of-range indices throw.
 */
package sh.doka.hub.droid.ui

private class DomofonItemsKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
