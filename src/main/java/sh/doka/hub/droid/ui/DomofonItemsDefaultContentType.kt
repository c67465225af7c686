/*
 * A content-type function that ignores its argument and returns null for every item.
 */
package sh.doka.hub.droid.ui

private object DomofonItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
