/*
 * Checks that uiText, after AppLanguage.initialize, reads the app's string resources and fills
 * their arguments.
 */
package com.welrilio.messenger.i18n

import com.welrilio.messenger.R
import com.welrilio.messenger.calls.CallStage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs under Robolectric so that R.string ids resolve against the app's packaged resources.
 */
@RunWith(RobolectricTestRunner::class)
class UiTextTest {
    @Test
    fun pinnedIdReadsStringsXmlAndFillsArgument() {
        AppLanguage.initialize(RuntimeEnvironment.getApplication())
        // 0x7f0e0631 in the given R.java; the fallback differs, so only the resource can match.
        assertEquals(0x7f0e0631, R.string.copy_cbdf82d1c77a)
        // The last argument fills the resource's placeholder, so the name appears in the returned
        // sentence.
        assertEquals("Аня приглашает встретиться пальцами", uiText(R.string.copy_cbdf82d1c77a, "-", "Аня"))
    }

    @Test
    fun namesWhoseCallsPassATextHoldThatText() {
        AppLanguage.initialize(RuntimeEnvironment.getApplication())
        // display hands ENDED back unchanged.
        assertEquals(CallStage.ENDED, CallStage.display(CallStage.ENDED))
        assertEquals("Защита настраивается автоматически. Сообщения ждут подключения участников.", uiText(R.string.group_protection_preparing, "-"))
    }
}
