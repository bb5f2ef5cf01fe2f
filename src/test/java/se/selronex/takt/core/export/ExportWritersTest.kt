/*
 * Checks the GPX and TCX writers against one shared session by parsing each output back into a DOM
 * and reading element text and attributes. The session is built to hit the writers' edge cases.
 * One point falls in the same second as the first, one has no position and a heart rate of 300,
 * and the two laps meet exactly on a point's time. So each test shows which points survive and
 * which lap a boundary point lands in.
 */
package se.selronex.takt.core.export

import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.w3c.dom.Document

class ExportWritersTest {

    /**
     * Base time in epoch milliseconds: 1_700_000_000 s is 2023-11-14T22:13:20Z, the time the GPX
     * test expects on the first point.
     */
    private val t0 = 1_700_000_000_000L

    /**
     * The name holds '<', '&' and '+', so the writers must escape it for the parsed text to come
     * back unchanged.
     */
    private val session = ExportSession(
        start = t0, end = t0 + 120_000, name = "Morning <8+> & co", distanceM = 400.0,
        points = listOf(
            ExportPoint(t0, 59.3, 18.07, 2.0, 0.0, 120, 22),
            ExportPoint(t0 + 400, 59.31, 18.07, 2.0, 1.0, 121, 22), // same second: dropped
            ExportPoint(t0 + 60_000, null, null, null, 200.0, 300, 24, watts = 180), // no fix, bad HR
            ExportPoint(t0 + 120_000, 59.302, 18.071, null, 400.0, null, null),
        ),
        laps = listOf(
            ExportLap(t0, t0 + 60_000, 200.0, 22, "Warmup"),
            ExportLap(t0 + 60_000, t0 + 120_000, 200.0, 0, "Rest", rest = true),
        ),
        description = "Easy",
    )

    /**
     * Namespace awareness is needed for getElementsByTagNameNS("*", …) to match extension elements
     * such as hr and Watts by local name.
     */
    private fun parse(xml: String): Document = DocumentBuilderFactory.newInstance()
        .apply { isNamespaceAware = true }.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray()))

    @Test
    fun gpxKeepsFixedPointsOncePerSecond() {
        val xml = GpxWriter.write(session)
        val doc = parse(xml)
        assertEquals("Morning <8+> & co", doc.getElementsByTagName("name").item(0).textContent)
        val pts = doc.getElementsByTagName("trkpt")
        // Of the four points, the one 400 ms in shares the first point's second and the one at 60
        // s has no fix, which leaves two.
        assertEquals(2, pts.length)
        // Latitude is written with seven decimals, so 59.3 becomes 59.3000000.
        assertEquals("59.3000000", pts.item(0).attributes.getNamedItem("lat").nodeValue)
        assertEquals("2023-11-14T22:13:20Z", doc.getElementsByTagName("time").item(0).textContent)
        // Only the first surviving point carries a heart rate (120); the other has none.
        assertEquals(1, doc.getElementsByTagNameNS("*", "hr").length)
    }

    @Test
    fun tcxPutsBoundaryPointsInTheEarlierLap() {
        val doc = parse(TcxWriter.write(session))
        val laps = doc.getElementsByTagName("Lap")
        assertEquals(2, laps.length)
        val counts = (0 until 2).map { (laps.item(it) as org.w3c.dom.Element).getElementsByTagName("Trackpoint").length }
        // The point at t0 + 60 s is both the end of Warmup and the start of Rest, and it goes to
        // Warmup: Warmup holds t0 and t0 + 60 s, Rest holds t0 + 120 s.
        assertEquals(listOf(2, 1), counts)
        assertEquals("Warmup, 22 strokes", doc.getElementsByTagName("Notes").item(0).textContent)
        // The second lap has rest = true, which is written as the Resting intensity.
        assertEquals("Resting", doc.getElementsByTagName("Intensity").item(1).textContent)
        assertEquals("180", doc.getElementsByTagNameNS("*", "Watts").item(0).textContent)
        // The out-of-range heart rate is left out, not written as 300.
        assertEquals(1, doc.getElementsByTagName("HeartRateBpm").length)
        // With no watts on any point the output never contains "ns3", so that extension namespace
        // appears only when power data exists.
        assertFalse(TcxWriter.write(session.copy(points = session.points.map { it.copy(watts = null) })).contains("ns3"))
        // Of the three trackpoints only the two with latitude and longitude get a Position.
        assertTrue(doc.getElementsByTagName("Position").length == 2)
    }
}
