/*
 * Builds a fixed set of stroke-only vector icons as properties of one singleton object. Each
 * property passes a block of path commands to the private outline helper, which runs the block on
 * a fresh PathBuilder and wraps the resulting nodes in an ImageVector. Coordinates follow
 * Compose's vector convention: the origin is at the top left and y grows downward, so a larger y
 * sits lower on screen. The paths are never filled, so close() only strokes a segment back to the
 * subpath's start. Every icon is an object property, so the first access to the object builds all
 * of them in declaration order.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/** One visual language for the whole shelf — soft stroke icons. */
object ShumotekaIcons {
    val discovery: ImageVector = outline("In the same spirit") {
        moveTo(2f, 15f); curveTo(6f, 15f, 5f, 8f, 9f, 8f); curveTo(13f, 8f, 11f, 17f, 15f, 17f); curveTo(18f, 17f, 18f, 12f, 22f, 12f)
        // Four-pointed sparkle centred on (17,6): its tips sit four units out in each direction
        // and its inner corners one unit out diagonally, for example (18,5).
        moveTo(17f, 2f); lineTo(18f, 5f); lineTo(21f, 6f); lineTo(18f, 7f); lineTo(17f, 10f); lineTo(16f, 7f); lineTo(13f, 6f); lineTo(16f, 5f); close()
    }

    /**
     * Down-pointing chevron, because the apex (12,16) has the larger y; collapse mirrors it with
     * its apex at y 8.
     */
    val expand: ImageVector = outline("Expand playlist") {
        moveTo(5f, 9f); lineTo(12f, 16f); lineTo(19f, 9f)
    }

    val collapse: ImageVector = outline("Collapse playlist") {
        moveTo(5f, 15f); lineTo(12f, 8f); lineTo(19f, 15f)
    }

    val stack: ImageVector = outline("Cassette stack") {
        // Rear cassette drawn only along its left and top edges, stopping at (4,15) and (18,7) so
        // it never crosses the front body spanning x 7 to 22 and y 10 to 22.
        moveTo(4f, 15f); lineTo(2f, 15f); lineTo(2f, 3f); lineTo(18f, 3f); lineTo(18f, 7f)
        // The bottom edge of this window lies on the front body's top edge at y 10, so the two
        // strokes merge.
        moveTo(5f, 6f); lineTo(15f, 6f); lineTo(15f, 10f); lineTo(5f, 10f); close()
        moveTo(7f, 10f); lineTo(22f, 10f); lineTo(22f, 22f); lineTo(7f, 22f); close()
        moveTo(10f, 13f); lineTo(19f, 13f); lineTo(19f, 17f); lineTo(10f, 17f); close()
        // Two short vertical ticks inside the front window, at x 12 and x 17.
        moveTo(12f, 14f); lineTo(12f, 16f); moveTo(17f, 14f); lineTo(17f, 16f)
        moveTo(11f, 22f); lineTo(12f, 19f); lineTo(17f, 19f); lineTo(18f, 22f)
    }

    val share: ImageVector = outline("Share cassette in chat") {
        // One closed outline: the arrowhead tip is at (21,11), and the two curves form the
        // sweeping tail before close() returns to (13,4).
        moveTo(13f, 4f); lineTo(21f, 11f); lineTo(13f, 18f); lineTo(13f, 13f)
        curveTo(8f, 13f, 4f, 15f, 2f, 20f)
        curveTo(2f, 10f, 6f, 7f, 13f, 8f)
        close()
    }

    val back: ImageVector = outline("Back to playlists") {
        moveTo(14f, 4f); lineTo(6f, 12f); lineTo(14f, 20f)
        // The shaft starts at the chevron's apex (6,12), so head and shaft meet in one round join
        // point.
        moveTo(6f, 12f); lineTo(22f, 12f)
    }

    val export: ImageVector = outline("Save playlist file") {
        // The page outline stays open on the right between y 3 and 16, where the arrow leaves it,
        // pointing right to (22,10).
        moveTo(12f, 3f); lineTo(4f, 3f); lineTo(4f, 21f); lineTo(18f, 21f); lineTo(18f, 16f)
        moveTo(11f, 10f); lineTo(22f, 10f); moveTo(18f, 6f); lineTo(22f, 10f); lineTo(18f, 14f)
    }

    val import: ImageVector = outline("Load playlist file") {
        // Mirror of export: the page sits on the right and the arrow enters from x 2, ending at
        // (13,10) inside the page.
        moveTo(11f, 3f); lineTo(20f, 3f); lineTo(20f, 21f); lineTo(6f, 21f); lineTo(6f, 16f)
        moveTo(2f, 10f); lineTo(13f, 10f)
        moveTo(9f, 6f); lineTo(13f, 10f); lineTo(9f, 14f)
    }

    val drag: ImageVector = outline("Reorder cassette") {
        moveTo(5f, 7f); lineTo(19f, 7f)
        moveTo(5f, 12f); lineTo(19f, 12f)
        moveTo(5f, 17f); lineTo(19f, 17f)
    }

    val remove: ImageVector = outline("Remove from playlist") {
        moveTo(5f, 12f); lineTo(19f, 12f)
    }

    val chats: ImageVector = outline("Chat shelves") {
        // Large speech bubble; the lineTo to (7,19) and back to (12,15) forms its tail below the
        // bottom edge.
        moveTo(5f, 3f); curveTo(1f, 3.5f, 1f, 6f, 1.5f, 10f); curveTo(1.8f, 14f, 5f, 15f, 8f, 15f); lineTo(7f, 19f); lineTo(12f, 15f)
        curveTo(18f, 15f, 21f, 13f, 21f, 9f); curveTo(21f, 4f, 18f, 2.5f, 5f, 3f); close()
        // A second bubble behind the first, drawn only along its lower edge and tail at (23,21).
        moveTo(12f, 18f); curveTo(15f, 19f, 18f, 19f, 20f, 18f); lineTo(23f, 21f); lineTo(22f, 16f)
        moveTo(5.5f, 7.5f); lineTo(16.5f, 7f); moveTo(5.5f, 11f); lineTo(13.5f, 10.7f)
    }

    val cassette: ImageVector = outline("Cassette shelf") {
        // Rounded cassette shell drawn with corner curves; close() on the next line adds the top
        // edge from (19,3.7) back to (4,4).
        moveTo(4f, 4f); curveTo(2f, 4f, 1f, 5f, 1f, 7f); lineTo(1.5f, 19f); curveTo(1.5f, 21f, 3f, 21.5f, 5f, 21f); lineTo(21f, 20.5f)
        curveTo(23f, 20.5f, 23f, 19f, 22.8f, 17f); lineTo(22.5f, 6f); curveTo(22.5f, 4f, 21f, 3.5f, 19f, 3.7f); close()
        moveTo(5f, 7f); lineTo(19f, 7f); lineTo(19f, 14f); lineTo(5f, 14f); close()
        // Each reel is two cubic halves of a loop; this one spans x 5.5 to 9, so its centre is
        // (7.25,10.5).
        moveTo(9f, 10.5f); curveTo(9f, 13f, 5.5f, 13f, 5.5f, 10.5f); curveTo(5.5f, 8f, 9f, 8f, 9f, 10.5f)
        moveTo(18.5f, 10.5f); curveTo(18.5f, 13f, 15f, 13f, 15f, 10.5f); curveTo(15f, 8f, 18.5f, 8f, 18.5f, 10.5f)
        moveTo(7f, 20f); lineTo(9f, 16.7f); lineTo(16f, 16.7f); lineTo(18f, 20f)
    }

    val plus: ImageVector = outline("Add cassette") { moveTo(12f, 5f); lineTo(12f, 19f); moveTo(5f, 12f); lineTo(19f, 12f) }

    val equalizer: ImageVector = outline("Music equalizer") {
        // Each slider track breaks exactly where its knob box sits: for x 5, the gap from y 7 to
        // 13 matches the box from (2,7) to (8,13).
        moveTo(5f, 3f); lineTo(5f, 7f); moveTo(5f, 13f); lineTo(5f, 21f)
        moveTo(12f, 3f); lineTo(12f, 13f); moveTo(12f, 19f); lineTo(12f, 21f)
        moveTo(19f, 3f); lineTo(19f, 5f); moveTo(19f, 11f); lineTo(19f, 21f)
        moveTo(2f, 7f); lineTo(8f, 7f); lineTo(8f, 13f); lineTo(2f, 13f); close()
        moveTo(9f, 13f); lineTo(15f, 13f); lineTo(15f, 19f); lineTo(9f, 19f); close()
        moveTo(16f, 5f); lineTo(22f, 5f); lineTo(22f, 11f); lineTo(16f, 11f); close()
    }

    val check: ImageVector = outline("Saved cassette") { moveTo(4f, 12f); lineTo(9f, 17f); lineTo(20f, 6f) }

    val download: ImageVector = outline("Save offline") {
        moveTo(12f, 2f); lineTo(12f, 15f); moveTo(7f, 10f); lineTo(12f, 15f); lineTo(17f, 10f)
        // Tray open at the top, with sides from y 16 down to the base at y 21, under the arrow tip
        // at (12,15).
        moveTo(3f, 16f); lineTo(3f, 21f); lineTo(21f, 21f); lineTo(21f, 16f)
    }

    /** A device outline with a check mark. */
    val offline: ImageVector = outline("Saved on device") {
        // The device outline runs from (8,2.5) around to (6,15.5), and the next subpath resumes at
        // (6,7), leaving a left-edge gap that the check mark crosses.
        moveTo(8f, 2.5f); lineTo(18f, 2.5f); curveTo(19.5f, 2.5f, 20f, 3.5f, 20f, 5f); lineTo(20f, 20f); curveTo(20f, 21.5f, 19f, 22f, 17.5f, 22f); lineTo(8f, 22f); curveTo(6.5f, 22f, 6f, 21f, 6f, 19.5f); lineTo(6f, 15.5f)
        moveTo(6f, 7f); lineTo(6f, 5f); curveTo(6f, 3.5f, 6.5f, 2.5f, 8f, 2.5f)
        moveTo(11f, 5.5f); lineTo(15f, 5.5f); moveTo(12f, 19f); lineTo(14f, 19f)
        moveTo(2f, 11f); lineTo(6f, 15f); lineTo(14f, 8f)
    }

    val pause: ImageVector = outline("Pause download") { moveTo(8f, 5f); lineTo(8f, 19f); moveTo(16f, 5f); lineTo(16f, 19f) }
    /**
     * A bar at x 5 plus a closed triangle pointing left with its tip at (8,12); next mirrors this
     * shape.
     */
    val previous: ImageVector = outline("Previous track") { moveTo(5f, 5f); lineTo(5f, 19f); moveTo(19f, 5f); lineTo(8f, 12f); lineTo(19f, 19f); close() }
    val next: ImageVector = outline("Next track") { moveTo(19f, 5f); lineTo(19f, 19f); moveTo(5f, 5f); lineTo(16f, 12f); lineTo(5f, 19f); close() }

    val playAll: ImageVector = outline("Play collection") {
        moveTo(3f, 5f); lineTo(19f, 5f); moveTo(3f, 11f); lineTo(11f, 11f); moveTo(3f, 17f); lineTo(9f, 17f)
        moveTo(15f, 11f); lineTo(22f, 16f); lineTo(15f, 21f); close()
    }

    /**
     * The repeat icon and repeatOne share the arrow loop through the repeatArrows extension, so
     * changing it changes both icons.
     */
    val repeat: ImageVector = outline("Repeat queue") { repeatArrows() }

    /** Same cycle arrows, plus a "1". */
    val repeatOne: ImageVector = outline("Repeat one song") {
        repeatArrows()
        // The digit: a short flag from (10,10) to the top of the stem at (12,8), then the stem
        // down to y 16 and a base from x 10 to 14.
        moveTo(10f, 10f); lineTo(12f, 8f); lineTo(12f, 16f); moveTo(10f, 16f); lineTo(14f, 16f)
    }

    /** Arrow loop shared by the repeat icons. */
    private fun PathBuilder.repeatArrows() {
        // Top arrow: it rises from (3,10), curves into a straight run at y 4 and ends in a head at
        // (21,4).
        moveTo(3f, 10f); lineTo(3f, 7f); curveTo(3f, 5f, 5f, 4f, 7f, 4f); lineTo(21f, 4f); moveTo(18f, 1f); lineTo(21f, 4f); lineTo(18f, 7f)
        // The top arrow rotated 180 degrees about (12,12): for example, (3,10) maps to (21,14),
        // and the head points left at (3,20).
        moveTo(21f, 14f); lineTo(21f, 17f); curveTo(21f, 19f, 19f, 20f, 17f, 20f); lineTo(3f, 20f); moveTo(6f, 17f); lineTo(3f, 20f); lineTo(6f, 23f)
    }

    val sort: ImageVector = outline("Sort collection") {
        moveTo(3f, 5f); lineTo(16f, 5f); moveTo(3f, 11f); lineTo(12f, 11f); moveTo(3f, 17f); lineTo(8f, 17f)
        // The lines shrink from 13 to 9 to 5 units wide, beside a down arrow ending at (19,21).
        moveTo(19f, 9f); lineTo(19f, 21f); moveTo(15f, 17f); lineTo(19f, 21f); lineTo(23f, 17f)
    }

    /**
     * A closed loop through (12,3), (3,12), (12,21) and (21,12), with a hand from the centre up to
     * (12,7) and another out to (16,14).
     */
    val newest: ImageVector = outline("Newest first") { moveTo(12f, 3f); curveTo(7f, 3f, 3f, 7f, 3f, 12f); curveTo(3f, 17f, 7f, 21f, 12f, 21f); curveTo(17f, 21f, 21f, 17f, 21f, 12f); curveTo(21f, 7f, 17f, 3f, 12f, 3f); close(); moveTo(12f, 7f); lineTo(12f, 12f); lineTo(16f, 14f) }
    val title: ImageVector = outline("Track title") { moveTo(3f, 5f); lineTo(15f, 5f); moveTo(9f, 5f); lineTo(9f, 19f); moveTo(5f, 19f); lineTo(13f, 19f); moveTo(17f, 11f); lineTo(22f, 11f); moveTo(17f, 15f); lineTo(22f, 15f); moveTo(17f, 19f); lineTo(20f, 19f) }
    val artist: ImageVector = outline("Artist") { moveTo(16f, 7f); curveTo(16f, 12f, 8f, 12f, 8f, 7f); curveTo(8f, 2f, 16f, 2f, 16f, 7f); close(); moveTo(4f, 21f); lineTo(4f, 19f); curveTo(4f, 12f, 20f, 12f, 20f, 19f); lineTo(20f, 21f) }
    /**
     * The rising stroke stops at (10,14) and resumes at (14,9), so the gap makes it read as
     * passing under the other path.
     */
    val shuffle: ImageVector = outline("Shuffle") { moveTo(3f, 5f); lineTo(6f, 5f); curveTo(11f, 5f, 13f, 19f, 18f, 19f); lineTo(22f, 19f); moveTo(18f, 15f); lineTo(22f, 19f); lineTo(18f, 22f); moveTo(3f, 19f); lineTo(6f, 19f); curveTo(8f, 19f, 9f, 16f, 10f, 14f); moveTo(14f, 9f); curveTo(15f, 6f, 16f, 5f, 18f, 5f); lineTo(22f, 5f); moveTo(18f, 2f); lineTo(22f, 5f); lineTo(18f, 9f) }

    val close: ImageVector = outline("Close") { moveTo(6f, 6f); lineTo(18f, 18f); moveTo(18f, 6f); lineTo(6f, 18f) }
    /**
     * Each 0.1-long segment becomes a dot, because the round caps add half the 1.6 stroke width at
     * both ends.
     */
    val more: ImageVector = outline("More") { moveTo(12f, 5f); lineTo(12f, 5.1f); moveTo(12f, 12f); lineTo(12f, 12.1f); moveTo(12f, 19f); lineTo(12f, 19.1f) }
    val play: ImageVector = outline("Play") { moveTo(7f, 4f); lineTo(19f, 12f); lineTo(7f, 20f); close() }
    val Queue: ImageVector = outline("Play queue") { moveTo(3f, 6f); lineTo(15f, 6f); moveTo(3f, 11f); lineTo(15f, 11f); moveTo(3f, 16f); lineTo(10f, 16f); moveTo(14f, 14f); lineTo(21f, 18f); lineTo(14f, 22f); close() }
    /**
     * Five bars share a baseline at y 20, with heights of 6, 12, 16, 10 and 5.
     */
    val Spectrum: ImageVector = outline("Spectrum") { moveTo(4f, 20f); lineTo(4f, 14f); moveTo(8f, 20f); lineTo(8f, 8f); moveTo(12f, 20f); lineTo(12f, 4f); moveTo(16f, 20f); lineTo(16f, 10f); moveTo(20f, 20f); lineTo(20f, 15f) }

    /** 24x24 canvas, unfilled black stroke of 1.6 with round caps and joins. */
    private fun outline(name: String, drawing: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
            PathBuilder().apply(drawing).nodes,
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.6f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()
}
