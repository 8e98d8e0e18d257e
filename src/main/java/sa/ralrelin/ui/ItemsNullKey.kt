/*
 * Function object that ignores its argument and always returns null.
 */
package sa.ralrelin.ui

object ItemsNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
