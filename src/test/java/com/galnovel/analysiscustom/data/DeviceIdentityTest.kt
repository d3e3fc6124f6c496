/*
 * Starts one EventReportManager against a TestCollector and checks that the identity kept in the
 * UserPrefs preferences is the same as the common object that a sent event carries.
 */
package com.galnovel.analysiscustom.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// A class of its own: DeviceInfo works the identity out once per process.
@RunWith(RobolectricTestRunner::class)
class DeviceIdentityTest {
    @Test
    fun initializeKeepsTheIdentityInPreferencesAndEveryEvent() {
        val context = RuntimeEnvironment.getApplication()
        TestCollector().use { collector ->
            val manager = EventReportManager()
            manager.initialize(context, 7, "af-id")
            manager.reportUrl(collector.url)
            manager.setReportingInterval(1)
            val prefs = context.getSharedPreferences("UserPrefs", 0)
            // The advertising id can be stored after initialize returns, so the test waits for it
            // before any event is sent.
            eventually { prefs.getString("adIdKey", null) != null }
            manager.startReporting()

            val common = collector.take(1).single().second.getJSONObject("common")
            // Released once the first record is in, so no later uploads run while the preferences
            // are checked.
            manager.release()
            val userId = prefs.getString("UserId", null)!!
            // 32 lower-case hex characters, the form StringCodec.md5 gives.
            assertTrue(userId.matches(Regex("[0-9a-f]{32}")))
            assertEquals(userId, common.getString("customer_user_id"))
            assertTrue(prefs.getLong("installTimeKey", 0) > 0)
            assertEquals(prefs.getLong("installTimeKey", 0), common.getLong("install_time"))
            assertEquals(prefs.getString("adIdKey", null), common.getString("advertising_id"))
            assertEquals(7, common.getInt("app_id"))
            assertEquals("af-id", common.getString("appsflyer_id"))
        }
    }
}
