package com.galnovel.analysiscustom.data

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Does the game's part, as Unity would call the SDK; left out of the default test run. With the
 * collector running: mvn -B test -Dtest=HostExample -Dreport.url=http://127.0.0.1:8099/
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val manager = EventReportManager()
        manager.initialize(RuntimeEnvironment.getApplication(), 1001, "example-appsflyer-id")
        manager.reportUrl(System.getProperty("report.url", "http://127.0.0.1:8099/"))
        manager.setReportingInterval(1)
        // Reported before start, so it waits in the buffer.
        manager.reportEvent("tutorial_start", """{"step":1}""")
        manager.reportInstallConversion("Non-organic", "winter_sale", "example_network", "group_a", "banner_1", """{"is_first_launch":true}""")
        manager.startReporting()
        manager.reportEvent("level_up", """{"level":2}""")
        manager.reportEvent("item_bought", """{"item":"gems","count":100}""")
        manager.wakeUpReporter()
        // Gives rounds one second apart time to send before release stops them.
        Thread.sleep(3000)
        println("SDK: " + manager.getSdkInfo())
        manager.release()
    }
}
