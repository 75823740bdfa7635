package com.welrilio.messenger.calls

/**
 * A live call gives 2 even when remote is false; a null ui counts as not live.
 */
private suspend fun audioModeOf(remote: Boolean, ui: CallUi?): Int =
    if (ui?.live == true) 2 else if (remote) 1 else 0
