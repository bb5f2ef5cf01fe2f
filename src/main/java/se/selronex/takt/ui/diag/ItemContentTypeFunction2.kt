package se.selronex.takt.ui.diag

class ItemContentTypeFunction2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; the item decides its content type.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
