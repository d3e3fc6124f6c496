/*
 * Runs EventReportManager end to end under Robolectric: each manager gets app id 7 and "af-id",
 * posts to a local TestCollector and by default runs a round every second, and the tests check the
 * decoded records the collector receives. Records pass through the event folder in filesDir, so
 * some tests also check what is left there. Since take sorts by record id, records come back in
 * the order they were stored.
 */
package com.galnovel.analysiscustom.data

import android.content.Context
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class EventReportManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val collector = TestCollector()
    private val managers = mutableListOf<EventReportManager>()
    private val eventDir get() = File(context.filesDir, "event")

    private fun manager(interval: Long = 1) = EventReportManager().also {
        managers += it
        it.initialize(context, 7, "af-id")
        it.reportUrl(collector.url)
        it.setReportingInterval(interval)
    }

    @After
    fun tearDown() {
        managers.forEach { it.release() }
        collector.close()
    }

    @Test
    fun startSendsStoredAttributionThenOpenAppThenBufferedEvents() {
        val manager = manager()
        manager.reportEvent("early", """{"a":1}""")
        manager.reportInstallConversion("Non-organic", "camp", "net", "group", "ad", """{"k":"v"}""")
        manager.startReporting()

        // Sorted by id, this shows the storage order at start: the stored attribution, then
        // open_app, then the event reported before start, even though that event was reported
        // first.
        val (install, open, early) = collector.take(3).map { it.second }
        assertEquals("install_app", install.getString("event_name"))
        val attribution = install.getJSONObject("event_value")
        assertEquals("camp", attribution.getString("campaign"))
        assertEquals("v", attribution.getJSONObject("other").getString("k"))
        // The manager adds the device model and OS version to the attribution it was given.
        assertTrue(attribution.has("device_model") && attribution.has("os_version"))
        assertEquals("open_app", open.getString("event_name"))
        val sdk = open.getJSONObject("event_value")
        assertEquals("android_1.1.7.2", sdk.getString("sdk_version"))
        assertTrue(sdk.has("zone_offset") && sdk.has("language"))
        assertEquals("early", early.getString("event_name"))
        assertEquals(1, early.getJSONObject("event_value").getInt("a"))
        assertEquals("af-id", early.getJSONObject("common").getString("appsflyer_id"))
        assertEquals(7, early.getJSONObject("common").getInt("app_id"))
    }

    @Test
    fun reportedEventReachesServerWithNameTimeParametersAndCommon() {
        val manager = manager()
        manager.startReporting()
        // Taken after start, so the event's time must be no earlier than this.
        val before = System.currentTimeMillis()
        manager.reportEvent("level", """{"score":3}""")

        val event = collector.take(2).last().second
        assertEquals("level", event.getString("event_name"))
        assertTrue(event.getLong("event_time") >= before)
        assertEquals(3, event.getJSONObject("event_value").getInt("score"))
        assertEquals("af-id", event.getJSONObject("common").getString("appsflyer_id"))
    }

    @Test
    fun bufferKeepsAtMost200EventsBeforeStart() {
        val manager = manager()
        // 300 is above 205, so the report count doesn't cut the round and the limit seen is the
        // buffer's.
        manager.setReportCount(300)
        repeat(205) { manager.reportEvent("buffered", """{"n":$it}""") }
        manager.startReporting()

        // open_app plus 200 buffered events; quiet then shows the other five never arrive.
        val names = collector.names(201)
        assertEquals(200, names.count { it == "buffered" })
        assertTrue(collector.quiet())
    }

    @Test
    fun valueThatIsNotAJsonObjectGivesAnEmptyRecordThatIsDropped() {
        val manager = manager()
        manager.startReporting()
        // A JSON array, not an object; the null value on the next line is taken as valid.
        manager.reportEvent("bad", "[1, 2]")
        manager.reportEvent("good", null)

        assertEquals(listOf("open_app", "good"), collector.names(2))
        // The dropped record leaves no file behind to be tried in later rounds.
        eventually { eventDir.list()!!.isEmpty() }
        assertTrue(collector.quiet())
    }

    @Test
    fun ipAddressReplacesTheUrlHost() {
        val manager = manager()
        // A .invalid name never resolves, so the record only arrives if the connection goes to the
        // IP.
        manager.reportUrl(collector.url.replace("127.0.0.1", "collector.invalid"))
        manager.setIpAddress("127.0.0.1")
        manager.startReporting()

        assertEquals(listOf("open_app"), collector.names(1))
    }

    @Test
    fun installConversionAfterStartIsSentOncePerInstall() {
        val manager = manager()
        manager.startReporting()
        assertEquals(listOf("open_app"), collector.names(1))
        manager.reportInstallConversion("Organic", "c", "organic", "g", "a", "")
        manager.wakeUpReporter()

        val install = collector.take(1).single().second
        assertEquals("install_app", install.getString("event_name"))
        assertEquals("organic", install.getJSONObject("event_value").getString("media_source"))
        manager.reportInstallConversion("Organic", "c", "organic", "g", "a", "")
        manager.wakeUpReporter()
        assertTrue(collector.quiet())
    }

    /**
     * Encrypts with AES/ECB/PKCS5Padding under the key's bytes and writes the Base64 text, the
     * form AesCipher.decryptAes reads; returns the file's path.
     */
    private fun writeMap(json: String, key: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        val file = File(context.filesDir, "map.txt")
        file.writeText(Base64.getEncoder().encodeToString(cipher.doFinal(json.toByteArray())))
        return file.path
    }

    @Test
    fun encryptedMapRenamesEventsAndParameters() {
        val manager = manager()
        manager.loadEncryptMap(writeMap("""[{"event":{"level_up":"lv"},"parameter":{"score":"s"}}]""", "0123456789abcdef"), "0123456789abcdef")
        manager.startReporting()
        manager.reportEvent("level_up", """{"score":5,"keep":1}""")

        val event = collector.take(2).last().second
        assertEquals("lv", event.getString("event_name"))
        assertEquals(5, event.getJSONObject("event_value").getInt("s"))
        assertEquals(1, event.getJSONObject("event_value").getInt("keep"))
    }

    @Test
    fun wrongKeyOrMissingMapLeavesTheMappings() {
        val manager = manager()
        val key = "fedcba9876543210"
        manager.loadEncryptMap(writeMap("""[{"event":{"stage_clear":"sc"}}]""", key), key)
        // Encrypted under one key and loaded with another, so it can't be decrypted and the first
        // mapping stays; the missing file below is passed over in the same way.
        manager.loadEncryptMap(writeMap("""[{"event":{"stage_clear":"other"}}]""", key), "0000000000000000")
        manager.loadEncryptMap(File(context.filesDir, "missing.txt").path, key)
        manager.startReporting()
        manager.reportEvent("stage_clear", null)

        assertEquals(listOf("open_app", "sc"), collector.names(2))
    }

    @Test
    fun settingsReachTheReporterBeforeAndAfterStart() {
        val manager = manager()
        // Set before start, yet it reaches the reporter: the 3000-character event goes over 2000
        // bytes and is dropped.
        manager.setFileMaxSize(2000)
        manager.startReporting()
        manager.enableLog(true)
        val big = JSONObject().put("text", "x".repeat(3000)).toString()
        manager.reportEvent("big", big)
        manager.reportEvent("small", null)

        assertEquals(listOf("small"), collector.names(2).filter { it != "open_app" })
        // Logs come under the tag event, the reporter's name, and appear only because enableLog
        // was called after start.
        assertTrue(ShadowLog.getLogsForTag("event").any { it.msg.startsWith("dropped") })
        // Raised after start, the limit now lets the same event through.
        manager.setFileMaxSize(10 * 1024)
        manager.reportEvent("big", big)
        assertEquals(listOf("big"), collector.names(1))
    }

    @Test
    fun failedUploadIsRetriedAndLeftRecordsAreSentByTheNextRun() {
        collector.status = 500
        // A 60-second interval, so only wakeUpReporter runs rounds here; the first round's two
        // uploads, open_app and retried, both get 500.
        val manager = manager(interval = 60)
        manager.setRetryInterval(1)
        manager.startReporting()
        manager.reportEvent("retried", null)
        manager.wakeUpReporter()
        val failed = collector.take(2).map { it.first }

        collector.status = 200
        // 1500 ms passes the one-second retry, so the next round hands both on again, and the same
        // ids arrive in the X-Record-Id header.
        Thread.sleep(1500)
        manager.wakeUpReporter()
        assertEquals(failed, collector.take(2).map { it.first })
        eventually { eventDir.list()!!.isEmpty() }

        manager.reportEvent("left", null)
        // Released before any timed round, so left stays on disk; the next manager sends it before
        // its own open_app, which has a later id.
        manager.release()
        manager(interval = 1).startReporting()
        assertEquals(listOf("left", "open_app"), collector.names(2))
    }

    @Test
    fun releaseStopsUploadsAndKeepsRecords() {
        val manager = manager()
        manager.startReporting()
        manager.release()
        // After release the event is still stored, but wakeUpReporter has no thread to run a round
        // on, so it stays in the folder.
        manager.reportEvent("after", null)
        manager.wakeUpReporter()

        assertTrue(collector.quiet())
        assertEquals(1, eventDir.list()!!.size)
    }

    @Test
    fun configureTrackingSetsTheInstallTimeOfLaterEvents() {
        val manager = manager()
        // The install time given here becomes common.install_time of the events after it, open_app
        // included.
        manager.configureTracking(true, 1234567L)
        manager.startReporting()

        assertEquals(1234567L, collector.take(1).single().second.getJSONObject("common").getLong("install_time"))
    }

    @Test
    fun sdkInfoIsTheVersionString() {
        assertEquals("android_1.1.7.2", manager().getSdkInfo())
    }
}
