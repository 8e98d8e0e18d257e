/*
 * Writes recorded points as one GPX track to a Writer the caller owns: it neither flushes nor
 * closes it. The name is escaped for XML, and the numbers use Locale.US, so the decimal separator
 * is always a dot.
 */
package sa.ralrelin.data

import java.io.Writer
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** GPX 1.1 export: one track with one segment of the recorded points, in time order as given. */
object TrackExport {
    /**
     * Point times are epoch milliseconds printed in UTC, and sub-second parts are dropped: 1_000
     * and 1_999 both give 1970-01-01T00:00:01Z.
     */
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).withZone(ZoneOffset.UTC)

    fun gpx(writer: Writer, name: String, points: List<TrackPoint>) {
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        writer.write("<gpx version=\"1.1\" creator=\"RalreLin\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        writer.write("<trk><name>${escape(name)}</name><trkseg>\n")
        for (p in points) {
            writer.write(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\">", p.lat, p.lon))
            // A point without an altitude gets no ele element.
            p.altitude?.let { writer.write(String.format(Locale.US, "<ele>%.1f</ele>", it)) }
            writer.write("<time>${time.format(Instant.ofEpochMilli(p.time))}</time></trkpt>\n")
        }
        writer.write("</trkseg></trk>\n</gpx>\n")
    }

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
