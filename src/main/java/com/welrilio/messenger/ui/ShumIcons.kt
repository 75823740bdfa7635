/*
 * Holds a fixed set of line-art icons as ImageVector values on a 24-unit grid. Each property
 * passes a name and a path lambda to outline, which turns the recorded moveTo, lineTo and curveTo
 * steps into one stroked path, so shapes are drawn as outlines. Because this is a Kotlin object,
 * all properties are built together the first time any of them is read, and the results are then
 * reused. Circles are made from two cubic curves, and the private node helper adds small ones for
 * the graph-like icons.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder

object ShumIcons {
    /**
     * The lens is two cubic halves around centre (10, 10). A cubic's midpoint reaches three
     * quarters of its control offset, so controls 10.6 from the centre line give 0.75 × 10.6 ≈
     * 7.95, close to the radius of 8 set by the endpoints at x 2 and 18.
     */
    val Search: ImageVector = outline("Search") {
        moveTo(18f, 10f); curveTo(18f, 20.6f, 2f, 20.6f, 2f, 10f); curveTo(2f, -0.6f, 18f, -0.6f, 18f, 10f); close()
        moveTo(16f, 16f); lineTo(22f, 22f)
    }
    val Crop: ImageVector = outline("Crop") {
        moveTo(7f, 2f); lineTo(7f, 17f); lineTo(22f, 17f)
        moveTo(2f, 7f); lineTo(17f, 7f); lineTo(17f, 22f)
        moveTo(10f, 4f); lineTo(20f, 4f); lineTo(20f, 14f)
    }
    val Group: ImageVector = outline("Group") {
        moveTo(14f, 7f); curveTo(14f, 12f, 6f, 12f, 6f, 7f); curveTo(6f, 2f, 14f, 2f, 14f, 7f); close()
        moveTo(2f, 21f); lineTo(2f, 18f); curveTo(2f, 12f, 18f, 12f, 18f, 18f); lineTo(18f, 21f)
        moveTo(17f, 3f); curveTo(22f, 3f, 22f, 11f, 17f, 11f)
        moveTo(20f, 14f); curveTo(23f, 15f, 23f, 18f, 23f, 21f)
    }
    /**
     * The name passed to outline is only the vector's own name and need not match the property, as
     * here and for Phone, Network, Remove and Add.
     */
    val Crown: ImageVector = outline("Owner") {
        moveTo(3f, 7f); lineTo(7f, 11f); lineTo(12f, 3f); lineTo(17f, 11f); lineTo(21f, 7f)
        lineTo(19f, 18f); lineTo(5f, 18f); close()
        moveTo(6f, 21f); lineTo(18f, 21f)
    }
    val Trash: ImageVector = outline("Trash") {
        moveTo(3f, 6f); lineTo(21f, 6f)
        moveTo(9f, 6f); lineTo(9f, 3f); lineTo(15f, 3f); lineTo(15f, 6f)
        moveTo(5f, 6f); lineTo(6f, 22f); lineTo(18f, 22f); lineTo(19f, 6f)
        moveTo(10f, 10f); lineTo(10f, 18f)
        moveTo(14f, 10f); lineTo(14f, 18f)
    }
    val More: ImageVector = outline("More") {
        // Each dot is a 0.1-unit segment. With the round caps and 1.8 stroke set in outline, it
        // shows as a round dot about 1.8 units wide; Help and Wifi use the same method with 0.05.
        moveTo(12f, 5f); lineTo(12f, 5.1f)
        moveTo(12f, 12f); lineTo(12f, 12.1f)
        moveTo(12f, 19f); lineTo(12f, 19.1f)
    }
    val Photo: ImageVector = outline("Photo") {
        moveTo(3f, 3f); lineTo(21f, 3f); lineTo(21f, 21f); lineTo(3f, 21f); close()
        moveTo(3f, 17f); lineTo(9f, 11f); lineTo(15f, 17f); lineTo(18f, 14f); lineTo(21f, 17f)
        moveTo(17f, 7f); curveTo(17f, 9.5f, 13f, 9.5f, 13f, 7f); curveTo(13f, 4.5f, 17f, 4.5f, 17f, 7f); close()
    }
    val Eye: ImageVector = outline("Eye") {
        moveTo(1f, 12f); curveTo(7f, 2f, 17f, 2f, 23f, 12f); curveTo(17f, 22f, 7f, 22f, 1f, 12f); close()
        moveTo(15f, 12f); curveTo(15f, 16f, 9f, 16f, 9f, 12f); curveTo(9f, 8f, 15f, 8f, 15f, 12f); close()
    }
    val Send: ImageVector = outline("Send") {
        moveTo(2f, 9f); lineTo(22f, 2f); lineTo(15f, 22f); lineTo(11f, 13f); close()
        moveTo(11f, 13f); lineTo(22f, 2f)
    }
    val Close: ImageVector = outline("Close") {
        moveTo(6f, 6f); lineTo(18f, 18f)
        moveTo(18f, 6f); lineTo(6f, 18f)
    }
    val Previous: ImageVector = outline("Previous") {
        moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f)
    }
    val Next: ImageVector = outline("Next") {
        moveTo(9f, 5f); lineTo(16f, 12f); lineTo(9f, 19f)
    }
    val Share: ImageVector = outline("Share") {
        // The connecting segments below end about 2.55 units from the node centres, e.g. (7.3,
        // 10.9) lies sqrt(2.3² + 1.1²) from (5, 12), so they meet the rims of the radius 2.5
        // nodes.
        node(5f, 12f)
        node(19f, 5f)
        node(19f, 19f)
        moveTo(7.3f, 10.9f); lineTo(16.7f, 6.1f)
        moveTo(7.3f, 13.1f); lineTo(16.7f, 17.9f)
    }
    val Stop: ImageVector = outline("Stop") {
        moveTo(5f, 5f); lineTo(19f, 5f); lineTo(19f, 19f); lineTo(5f, 19f); close()
    }
    val Person: ImageVector = outline("Person") {
        moveTo(16f, 7f); curveTo(16f, 12f, 8f, 12f, 8f, 7f); curveTo(8f, 2f, 16f, 2f, 16f, 7f); close()
        moveTo(4f, 21f); lineTo(4f, 18f); curveTo(4f, 12f, 20f, 12f, 20f, 18f); lineTo(20f, 21f)
    }
    val Remove: ImageVector = outline("RemoveContact") {
        moveTo(13f, 7f); curveTo(13f, 12f, 5f, 12f, 5f, 7f); curveTo(5f, 2f, 13f, 2f, 13f, 7f); close()
        moveTo(2f, 21f); lineTo(2f, 18f); curveTo(2f, 13f, 16f, 13f, 16f, 18f); lineTo(16f, 21f)
        moveTo(17f, 9f); lineTo(23f, 9f)
    }
    /**
     * Repeats the Remove glyph and only adds the vertical bar at x 20, which crosses the bar from
     * 17 to 23 at its middle to form a plus.
     */
    val Add: ImageVector = outline("AddContact") {
        moveTo(13f, 7f); curveTo(13f, 12f, 5f, 12f, 5f, 7f); curveTo(5f, 2f, 13f, 2f, 13f, 7f); close()
        moveTo(2f, 21f); lineTo(2f, 18f); curveTo(2f, 13f, 16f, 13f, 16f, 18f); lineTo(16f, 21f)
        moveTo(17f, 9f); lineTo(23f, 9f)
        moveTo(20f, 6f); lineTo(20f, 12f)
    }
    val Block: ImageVector = outline("Block") {
        // Controls 13 beyond centre 12 reach 0.75 × 13 = 9.75, so this ring has a radius of about
        // 10 and fills the grid; Clock, Help and circleClose reuse it.
        moveTo(22f, 12f); curveTo(22f, 25f, 2f, 25f, 2f, 12f); curveTo(2f, -1f, 22f, -1f, 22f, 12f); close()
        moveTo(5f, 5f); lineTo(19f, 19f)
    }
    val Shield: ImageVector = outline("Shield") {
        moveTo(12f, 2f); lineTo(21f, 6f); lineTo(20f, 14f); curveTo(20f, 18f, 15f, 21f, 12f, 23f)
        curveTo(9f, 21f, 4f, 18f, 4f, 14f); lineTo(3f, 6f); close()
        moveTo(8f, 12f); lineTo(11f, 15f); lineTo(16f, 9f)
    }
    val Lock: ImageVector = outline("Lock") {
        // The shackle's top reaches 7 − 0.75 × 7 = 1.75, and its open ends stop on the body's top
        // edge at y 10.
        moveTo(7f, 10f); lineTo(7f, 7f); curveTo(7f, 0f, 17f, 0f, 17f, 7f); lineTo(17f, 10f)
        moveTo(4f, 10f); lineTo(20f, 10f); lineTo(20f, 22f); lineTo(4f, 22f); close()
        moveTo(12f, 15f); lineTo(12f, 18f)
    }
    val Clock: ImageVector = outline("Clock") {
        moveTo(22f, 12f); curveTo(22f, 25f, 2f, 25f, 2f, 12f); curveTo(2f, -1f, 22f, -1f, 22f, 12f); close()
        moveTo(12f, 6f); lineTo(12f, 12f); lineTo(16f, 14f)
    }
    val Phone: ImageVector = outline("NearbyPhone") {
        moveTo(6f, 2f); lineTo(18f, 2f); lineTo(18f, 22f); lineTo(6f, 22f); close()
        moveTo(10f, 18f); lineTo(14f, 18f)
    }
    val Help: ImageVector = outline("Help") {
        moveTo(22f, 12f); curveTo(22f, 25f, 2f, 25f, 2f, 12f); curveTo(2f, -1f, 22f, -1f, 22f, 12f); close()
        moveTo(9f, 8f); curveTo(10f, 4f, 17f, 7f, 14f, 10f); lineTo(12f, 12f); lineTo(12f, 14f)
        moveTo(12f, 18f); lineTo(12.05f, 18f)
    }
    val Envelope: ImageVector = outline("Envelope") {
        moveTo(2f, 5f); lineTo(22f, 5f); lineTo(22f, 20f); lineTo(2f, 20f); close()
        moveTo(2f, 6f); lineTo(12f, 13f); lineTo(22f, 6f)
    }
    /**
     * Unlike Share, these segments start about 2.7 units from the node centres, e.g. (6.5, 11)
     * from (4, 12), so they stop just outside the rims.
     */
    val Network: ImageVector = outline("Relay") {
        node(4f, 12f)
        node(19f, 5f)
        node(19f, 19f)
        moveTo(6.5f, 11f); lineTo(16.5f, 6f)
        moveTo(6.5f, 13f); lineTo(16.5f, 18f)
    }
    val Wifi: ImageVector = outline("Wifi") {
        moveTo(2f, 7f); curveTo(7f, 2f, 17f, 2f, 22f, 7f)
        moveTo(5f, 11f); curveTo(9f, 7f, 15f, 7f, 19f, 11f)
        moveTo(8f, 15f); curveTo(10f, 13f, 14f, 13f, 16f, 15f)
        moveTo(12f, 19f); lineTo(12.05f, 19f)
    }

    val Back: ImageVector = outline("Back") {
        moveTo(20f, 12f); lineTo(4f, 12f)
        moveTo(10f, 6f); lineTo(4f, 12f); lineTo(10f, 18f)
    }
    val circleClose: ImageVector = outline("CircleClose") {
        moveTo(22f, 12f); curveTo(22f, 25f, 2f, 25f, 2f, 12f); curveTo(2f, -1f, 22f, -1f, 22f, 12f); close()
        moveTo(8.5f, 8.5f); lineTo(15.5f, 15.5f)
        moveTo(15.5f, 8.5f); lineTo(8.5f, 15.5f)
    }
    val save: ImageVector = outline("Save") {
        moveTo(12f, 3f); lineTo(12f, 15f)
        moveTo(7f, 10f); lineTo(12f, 15f); lineTo(17f, 10f)
        moveTo(4f, 17f); lineTo(4f, 21f); lineTo(20f, 21f); lineTo(20f, 17f)
    }


    /** Small closed ellipse centred at (cx, cy), starting from its right edge. */
    private fun PathBuilder.node(cx: Float, cy: Float) {
        // The controls sit 3.3 above and below the centre and reach 0.75 × 3.3 ≈ 2.48, so the
        // shape is nearly a circle of radius 2.5.
        moveTo(cx + 2.5f, cy)
        curveTo(cx + 2.5f, cy + 3.3f, cx - 2.5f, cy + 3.3f, cx - 2.5f, cy)
        curveTo(cx - 2.5f, cy - 3.3f, cx + 2.5f, cy - 3.3f, cx + 2.5f, cy)
        close()
    }
}
