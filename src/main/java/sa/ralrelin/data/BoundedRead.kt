/*
 * Reads a stream to its end into memory and throws IllegalArgumentException once the total would
 * pass limit bytes.
 */
package sa.ralrelin.data

import java.io.ByteArrayOutputStream
import java.io.InputStream

internal fun InputStream.readBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // The check runs before the write, so a stream of exactly limit bytes passes.
        require(output.size() + read <= limit) { "Response exceeds supported size" }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
