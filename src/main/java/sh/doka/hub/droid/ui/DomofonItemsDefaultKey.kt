/*
 * A key function that ignores its item and always returns null.
 */
package sh.doka.hub.droid.ui

private object DomofonItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
