/*
 * Maps a list index to its item's content type via contentType.
 */
package sa.ralrelin.ui

class ItemsContentTypeInvoker<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
