/*
 * Sorts FreshCutoverStore.Source values in ascending order of key, compared with compareValues.
 */
package com.welrilio.messenger.mlslab

import kotlin.comparisons.compareValues

class FreshSourceKeyComparator: Comparator<FreshCutoverStore.Source>{
    override fun compare(a: FreshCutoverStore.Source, b: FreshCutoverStore.Source): Int {
        return compareValues(a.key, b.key)
    }
}
