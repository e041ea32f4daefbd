package fr.brivetor.zapi.player

/** Default `items` lambda that always yields null. */
object GroupNullKey : (Any?) -> Nothing? {
    /**
     * Returning null leaves the item without a key or content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
