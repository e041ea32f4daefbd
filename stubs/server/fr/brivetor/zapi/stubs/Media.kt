// Stand-in (test stub) media for the app's IPTV catalogue service, written for this project:
// the WAV tones served as streams and the PNG squares served as logos.
package fr.brivetor.zapi.stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin

internal object Media {
    private const val RATE = 8000
    private const val SECONDS = 30

    /** RIFF/WAVE, PCM 16-bit mono at 8000 Hz, 30 s of a sine at [frequency] Hz. */
    fun wav(frequency: Int): ByteArray {
        val samples = RATE * SECONDS
        val dataSize = samples * 2
        val buf = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(ascii("RIFF")).putInt(36 + dataSize).put(ascii("WAVE"))
        buf.put(ascii("fmt ")).putInt(16)
            .putShort(1) // PCM
            .putShort(1) // mono
            .putInt(RATE).putInt(RATE * 2) // sample rate, byte rate
            .putShort(2).putShort(16) // block align, bits per sample
        buf.put(ascii("data")).putInt(dataSize)
        for (i in 0 until samples) {
            buf.putShort((sin(2 * PI * frequency * i / RATE) * 8000).toInt().toShort())
        }
        return buf.array()
    }

    /** A [size]x[size] RGB PNG of one colour derived from [name]. */
    fun png(name: String, size: Int = 32): ByteArray {
        val rgb = name.hashCode()
        val row = ByteArray(1 + size * 3) // filter byte 0, then the pixels
        for (x in 0 until size) {
            row[1 + 3 * x] = (rgb shr 16).toByte()
            row[2 + 3 * x] = (rgb shr 8).toByte()
            row[3 + 3 * x] = rgb.toByte()
        }
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { out -> repeat(size) { out.write(row) } }
        // Width, height, bit depth 8, colour type 2 (RGB), compression, filter, interlace.
        val header = ByteBuffer.allocate(13).putInt(size).putInt(size)
            .put(8).put(2).put(0).put(0).put(0).array()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        out.chunk("IHDR", header)
        out.chunk("IDAT", pixels.toByteArray())
        out.chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun ByteArrayOutputStream.chunk(type: String, data: ByteArray) {
        val typeBytes = ascii(type)
        val crc = CRC32().apply { update(typeBytes); update(data) }
        write(ByteBuffer.allocate(4).putInt(data.size).array())
        write(typeBytes)
        write(data)
        write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }

    private fun ascii(text: String): ByteArray = text.toByteArray(Charsets.US_ASCII)
}
