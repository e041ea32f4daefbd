/*
 * Maps an index to contentType of the item at that index.
 */
package fr.brivetor.zapi.phone

class ChipsContentTypeLambda(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
