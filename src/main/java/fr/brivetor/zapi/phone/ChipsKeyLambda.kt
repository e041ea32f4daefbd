/*
 * Maps an index to the key of the item at that index.
 */
package fr.brivetor.zapi.phone

class ChipsKeyLambda(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
