/*
 * Orders BrowserDeviceRoster values ascending by accountId, delegating the comparison to
 * compareValues.
 */
package com.welrilio.messenger.network

class BrowserRosterAccountComparator : Comparator<BrowserDeviceRoster> {
    override fun compare(
        left: BrowserDeviceRoster,
        right: BrowserDeviceRoster
    ): Int = compareValues(left.accountId, right.accountId)
}
