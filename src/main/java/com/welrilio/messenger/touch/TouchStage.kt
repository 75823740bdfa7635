package com.welrilio.messenger.touch

/** The text shown for a session stage; the stages are already the Russian display texts. */
object TouchStage {
    fun display(stage: String): String = stage
}
