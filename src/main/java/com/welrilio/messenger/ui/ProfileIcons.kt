/*
 * Holds the profile's stroked icons. Each one is built once, when the object is first used, by
 * passing a name and a path of moveTo, lineTo, curveTo and close calls to outline. Coordinates sit
 * on a grid roughly 24 units square. Every moveTo starts a separate stroke, so the parts of one
 * icon need not connect.
 */
package com.welrilio.messenger.ui

/** Stroked outline icons for the profile. */
object ProfileIcons {
    val Music = outline("Music") {
        moveTo(9f, 18f); lineTo(9f, 5f); lineTo(21f, 2f); lineTo(21f, 15f)
        moveTo(9f, 9f); lineTo(21f, 6f)
        // Each note head is a loop of two cubic curves that starts and ends at the foot of its
        // stem.
        moveTo(9f, 18f); curveTo(9f, 23f, 1f, 23f, 1f, 19f); curveTo(1f, 16f, 9f, 14f, 9f, 18f)
        moveTo(21f, 15f); curveTo(21f, 20f, 13f, 20f, 13f, 16f); curveTo(13f, 13f, 21f, 11f, 21f, 15f)
    }

    val Update = outline("ApplicationUpdate") {
        // Two arcs with arrowheads at their ends form a cycle, with a downward arrow drawn through
        // the middle.
        moveTo(4f, 9f); curveTo(6f, 2f, 17f, 1f, 21f, 8f)
        moveTo(21f, 3f); lineTo(21f, 8f); lineTo(16f, 8f)
        moveTo(20f, 15f); curveTo(18f, 22f, 7f, 23f, 3f, 16f)
        moveTo(3f, 21f); lineTo(3f, 16f); lineTo(8f, 16f)
        moveTo(12f, 7f); lineTo(12f, 17f)
        moveTo(8.5f, 13.5f); lineTo(12f, 17f); lineTo(15.5f, 13.5f)
    }

    val Devices = outline("LinkedDevices") {
        moveTo(2f, 4f); lineTo(19f, 3f); lineTo(20f, 15f); lineTo(2f, 16f); close()
        moveTo(7f, 20f); lineTo(13f, 20f)
        moveTo(10f, 16f); lineTo(10f, 20f)
        // The second, smaller frame overlaps the lower right corner of the first one, and the
        // short stroke at y 19 sits inside it.
        moveTo(17f, 10f); lineTo(23f, 10f); lineTo(23f, 22f); lineTo(16f, 22f); close()
        moveTo(19f, 19f); lineTo(20f, 19f)
    }

    val Connection = outline("ConnectionCheck") {
        moveTo(2f, 5f); lineTo(22f, 4f); lineTo(21f, 20f); lineTo(3f, 21f); close()
        // The zigzag pulse line spans x 4 to 20, so it stays within the frame drawn above.
        moveTo(4f, 13f); lineTo(7f, 13f); lineTo(9f, 8f); lineTo(12f, 17f); lineTo(15f, 10f)
        lineTo(17f, 13f); lineTo(20f, 13f)
    }

    val Calls = outline("CallSettings") {
        moveTo(4f, 3f); lineTo(8f, 3f); lineTo(10f, 8f); lineTo(7f, 10f)
        curveTo(8f, 13f, 11f, 16f, 14f, 17f); lineTo(16f, 14f); lineTo(21f, 16f); lineTo(21f, 20f)
        // This control point at y 25 reaches past the rest of the grid. The two arcs drawn after
        // close radiate from the handset.
        curveTo(21f, 25f, 1f, 16f, 2f, 5f); close()
        moveTo(14f, 3f); curveTo(18f, 3f, 21f, 6f, 21f, 10f)
        moveTo(14f, 7f); curveTo(16f, 7f, 17f, 8f, 17f, 10f)
    }

    val Advice = outline("Advice") {
        moveTo(9f, 17f); lineTo(9f, 15f); curveTo(9f, 13f, 6f, 12f, 6f, 8f)
        curveTo(6f, 1f, 18f, 1f, 18f, 8f); curveTo(18f, 12f, 15f, 13f, 15f, 15f); lineTo(15f, 17f); close()
        moveTo(9f, 20f); lineTo(15f, 20f)
        moveTo(11f, 23f); lineTo(13f, 23f)
        moveTo(12f, 17f); lineTo(12f, 11f)
        moveTo(10f, 9f); lineTo(12f, 11f); lineTo(14f, 9f)
        // These are short horizontal strokes beside the bulb, at x 1 to 2 and x 22 to 23.
        moveTo(2f, 8f); lineTo(1f, 8f)
        moveTo(22f, 8f); lineTo(23f, 8f)
    }

    val Logout = outline("Logout") {
        moveTo(10f, 3f); lineTo(4f, 3f); lineTo(4f, 21f); lineTo(10f, 21f)
        moveTo(9f, 12f); lineTo(21f, 12f)
        moveTo(17f, 8f); lineTo(21f, 12f); lineTo(17f, 16f)
    }

    val Mood = outline("Mood") {
        // Four cubic curves through (21,12), (12,21), (3,12) and (12,3) approximate a circle of
        // radius 9 centred on (12,12).
        moveTo(21f, 12f); curveTo(21f, 17f, 17f, 21f, 12f, 21f); curveTo(7f, 21f, 3f, 17f, 3f, 12f)
        curveTo(3f, 7f, 7f, 3f, 12f, 3f); curveTo(17f, 3f, 21f, 7f, 21f, 12f); close()
        moveTo(8f, 9f); lineTo(8f, 10f)
        moveTo(16f, 9f); lineTo(16f, 10f)
        moveTo(8f, 14f); curveTo(10f, 17f, 14f, 17f, 16f, 14f)
    }

    val Note = outline("PrivateNote") {
        moveTo(6f, 3f); lineTo(18f, 3f); lineTo(18f, 21f); lineTo(12f, 17f); lineTo(6f, 21f); close()
        moveTo(9f, 7f); lineTo(15f, 7f)
        moveTo(9f, 11f); lineTo(13f, 11f)
    }

    val Edit = outline("Edit") {
        moveTo(4f, 16f); lineTo(15f, 5f); curveTo(18f, 2f, 22f, 6f, 19f, 9f); lineTo(8f, 20f); lineTo(3f, 21f); close()
        moveTo(13f, 7f); lineTo(17f, 11f)
    }

    val Avatar = outline("Avatar") {
        moveTo(6f, 3f); lineTo(18f, 3f); curveTo(20f, 3f, 21f, 4f, 21f, 6f); lineTo(21f, 18f)
        curveTo(21f, 20f, 20f, 21f, 18f, 21f); lineTo(6f, 21f); curveTo(4f, 21f, 3f, 20f, 3f, 18f); lineTo(3f, 6f)
        curveTo(3f, 4f, 4f, 3f, 6f, 3f); close()
        moveTo(3f, 16f); lineTo(9f, 10f); lineTo(14f, 15f); lineTo(17f, 12f); lineTo(21f, 16f)
        // A 0.1-unit segment marks a single spot rather than a line.
        moveTo(16f, 7f); lineTo(16.1f, 7f)
    }

    val Chevron = outline("Chevron") {
        moveTo(9f, 5f); lineTo(16f, 12f); lineTo(9f, 19f)
    }
}
