package fr.brivetor.zapi.phone

// Default item key: none
object VariantsNullKey : (Any?) -> Nothing? {
    /**
     * Returning null leaves the list to key items by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
