/*
 * Maps a list index to its item's key via key.
 */
package sa.ralrelin.ui

class ItemsKeyInvoker<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
