// Stand-in (test stub) for the geo-IP "what is my country" service, written for this project:
// GET /geo/country answers the country of the caller's address from a CIDR table in stubs/.
package fr.brivetor.zapi.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.InetAddress

internal class GeoStub(table: String) {
    private class Range(val network: ByteArray, val prefix: Int, val country: String)

    /** Lines "CIDR COUNTRY"; '#' starts a comment. */
    private val ranges: List<Range> = resourceText(table).lines()
        .map { it.substringBefore('#').trim() }
        .filter { it.isNotEmpty() }
        .map { line ->
            val parts = line.split(Regex("""\s+"""))
            require(parts.size == 2) { "bad line in stubs/$table: $line" }
            val network = InetAddress.getByName(parts[0].substringBefore('/')).address
            val prefix = parts[0].substringAfter('/', "").toIntOrNull() ?: (network.size * 8)
            Range(network, prefix.coerceIn(0, network.size * 8), parts[1].uppercase())
        }

    fun handle(ex: HttpExchange) {
        if (ex.requestURI.path != "/geo/country") return ex.sendText(404, "not found\n")
        val address = unmapped(ex.remoteAddress.address.address)
        val range = ranges.firstOrNull { matches(it, address) } ?: return ex.sendText(404, "unknown address\n")
        ex.sendText(200, range.country + "\n")
    }

    /** The first [Range.prefix] bits of [address] equal the network's. */
    private fun matches(range: Range, address: ByteArray): Boolean {
        if (address.size != range.network.size) return false
        for (bit in 0 until range.prefix) {
            val mask = 0x80 ushr (bit % 8)
            if ((address[bit / 8].toInt() and mask) != (range.network[bit / 8].toInt() and mask)) return false
        }
        return true
    }

    /** An IPv4-mapped IPv6 address (::ffff:a.b.c.d) as its four IPv4 bytes. */
    private fun unmapped(a: ByteArray): ByteArray {
        val mapped = a.size == 16 && (0 until 10).all { a[it] == 0.toByte() } &&
            a[10] == 0xFF.toByte() && a[11] == 0xFF.toByte()
        return if (mapped) a.copyOfRange(12, 16) else a
    }
}
