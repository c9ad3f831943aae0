/*
 * Checks under Robolectric that MainActivity.syncCompanionService starts SyncCompanionService only
 * when all three UiState flags are true. Each state with a single flag cleared must start nothing
 * and stop the service, and the all-true state must then start it.
 */
package com.ralviza.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncCompanionConditionsTest {
    @Test
    fun theCompanionRunsOnlyWhenPairedWithBackgroundSyncOnAndTheForegroundReady() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val app = shadowOf(activity.application)
        val on = UiState(paired = true, backgroundSync = true, foregroundReady = true)
        for (off in listOf(on.copy(paired = false), on.copy(backgroundSync = false), on.copy(foregroundReady = false))) {
            activity.syncCompanionService(off)
            // Each nextStartedService or nextStoppedService read removes the oldest recorded
            // intent, so each pass checks only what its own call did.
            assertNull(app.nextStartedService)
            assertEquals(SyncCompanionService::class.java.name, app.nextStoppedService.component!!.className)
        }
        activity.syncCompanionService(on)
        assertEquals(SyncCompanionService::class.java.name, app.nextStartedService.component!!.className)
    }
}
