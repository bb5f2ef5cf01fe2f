package se.selronex.takt.ui.diag

/**
 * Gives every item the same null content type, whatever the item.
 */
data object NullContentType1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
