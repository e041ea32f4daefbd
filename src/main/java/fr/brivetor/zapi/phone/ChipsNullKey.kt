package fr.brivetor.zapi.phone

// Default item key: none
object ChipsNullKey : (Any?) -> Nothing? {
    /**
     * Returning null leaves the list to key chips by position.
     */
    override fun invoke(item: Any?): Nothing? = null
}
