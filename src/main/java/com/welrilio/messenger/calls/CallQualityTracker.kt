package com.welrilio.messenger.calls

class CallQualityTracker {

    var current = CallQuality.GOOD

        private set

    private var improvements = 0

    // A worse or equal reading applies at once; a better one only after three in a row.
    fun update(loss: Double, rtt: Double): CallQuality {

        val raw = CallQuality.measured(loss, rtt)

        // A larger ordinal means worse quality; an equal reading also resets the streak of better
        // readings.
        if (raw.ordinal >= current.ordinal) {

            current = raw
            improvements = 0

        } else if (++improvements >= 3) {

            current = raw
            improvements = 0

        }

        return current

    }

}
