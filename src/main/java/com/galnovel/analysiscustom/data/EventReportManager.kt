/*
 * Collects analytics events, adds device data to each through DeviceInfo, and hands the bytes to a
 * DataReporter that stores them under an "event" directory. The reporter calls back upload(),
 * which sends each record through ApiClient. initialize() must come first, because
 * startReporting() returns at once without a context. Until startReporting() sets active, events
 * wait in the pending queue and install attribution waits in shared preferences; after that, both
 * go straight to the reporter. A preference flag limits the install event to being sent until one
 * has been pushed.
 */
package com.galnovel.analysiscustom.data

import android.content.Context
import deviceinfo.DeviceInfo
import network.ApiClient
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import util.CoroutineLauncher
import util.StorageHelper
import util.StringCodec

class EventReportManager : IReport {
    /**
     * Set once startReporting() gets past its guards, so a second call does nothing, even before
     * the reporter is assigned.
     */
    @Volatile
    private var started = false
    /**
     * Chooses between pushing to the reporter and buffering; it is true only from the end of
     * startReporting() until release().
     */
    @Volatile
    private var active = false
    private var context: Context? = null
    private var reporter: DataReporter? = null
    /**
     * Default is 10 KB; like the other settings, it is passed to a new reporter in startReporting().
     */
    private var fileMaxSize = 10*1024
    private var reportCount = 5
    private var expiredTime: Long = 0
    private var reportingInterval: Long = 3
    private var retryInterval: Long = 5
    private var logEnabled = false

    private var trackingEnabled = false
    private var durationMillis: Long = 0
    private var appChannel: Int = 0
    private var appsFlyerId: String = ""

    // Events reported before the reporter is started are buffered here and flushed on start.
    private val pendingQueue = ArrayBlockingQueue<Pair<String, String?>>(200)

    fun initialize(context: Context, channel: Int, appsFlyerId: String) {
        this.context = context
        this.appChannel = channel
        this.appsFlyerId = appsFlyerId

        DeviceInfo.init(context, channel, appsFlyerId)
    }

    fun enableLog(enabled: Boolean) {
        this.logEnabled = enabled
        reporter?.enableLog(enabled)
    }

    /**
     * Applies to the current reporter if it exists; a value set before start is passed on at start.
     */
    fun setFileMaxSize(size: Int) {
        this.fileMaxSize = size
        reporter?.setFileMaxSize(size)
    }

    fun setReportCount(count: Int) {
        this.reportCount = count
        reporter?.setReportCount(count)
    }

    fun setExpiredTime(time: Long) {
        this.expiredTime = time
        reporter?.setExpiredTime(time)
    }

    fun setReportingInterval(interval: Long) {
        this.reportingInterval = interval
        reporter?.setReportingInterval(interval)
    }

    fun setRetryInterval(interval: Long) {
        this.retryInterval = interval
        reporter?.setRetryInterval(interval)
    }

    fun reportUrl(url: String) {
        ApiClient.setBaseUrl(url)
    }
    fun setIpAddress(ip: String) {
        ApiClient.setServerIp(ip)
    }

    fun configureTracking(enabled: Boolean, duration: Long) {
        this.trackingEnabled = enabled
        this.durationMillis = duration
        DeviceInfo.setInstallTime(enabled, duration)
    }

    fun wakeUpReporter() {
        reporter?.wakeUp()
    }

    fun loadEncryptMap(mapPath: String, encryptKey: String) {
        DeviceInfo.loadEncryptedMap(mapPath, encryptKey)
    }

    fun getSdkInfo(): String = DeviceInfo.sdkVersionString

    fun startReporting() {
        // Without initialize() there is no context, so nothing starts and events stay queued.
        val ctx = context ?: return
        if (started || reporter != null) return
        started = true

        // Creating the directory is best effort; a failure is ignored and the reporter is created
        // with the path anyway.
        val reportDir = StorageHelper.getFilePath(ctx, "event")
        try {
            val dir = File(reportDir)
            if (!dir.exists()) dir.mkdirs()
        } catch (_: Exception) {}

        // Passes this object as the IReport whose upload() sends the stored records.
        reporter = DataReporter.create("event", reportDir, "", this)
        reporter?.setFileMaxSize(fileMaxSize)
        reporter?.setReportCount(reportCount)
        reporter?.setExpiredTime(expiredTime)
        reporter?.setReportingInterval(reportingInterval)
        reporter?.setRetryInterval(retryInterval)
        reporter?.enableLog(logEnabled)
        // Settings are forwarded before start(), so the reporter begins with any values given
        // earlier through the setters.
        reporter?.start()
        // Set only after start(), so events arriving during setup are queued rather than pushed to
        // a reporter not yet running.
        active = true

        // The saved install event goes first, via pushNow. Then open_app follows, then the queued
        // events in the order they were offered.
        reportPendingInstall()
        reportAppOpen()
        flushQueue()
    }

    /**
     * The active check and the queue offer are not atomic with startReporting(), so an event
     * queued just as active turns true is flushed here once active is seen to be true.
     */
    fun reportEvent(eventName: String, jsonString: String?) {
        if (active) {
            val eventJson = DeviceInfo.buildEventJson(eventName, jsonString)
            reporter?.push(eventJson.toByteArray(Charsets.UTF_8))
        } else {
            synchronized(pendingQueue) {
                pendingQueue.offer(Pair(eventName, jsonString))
            }
            if (active) flushQueue()
        }
    }

    fun reportAppOpen() {
        try {
            val attrs = JSONObject()
            DeviceInfo.addSdkInfo(attrs)
            val eventJson = DeviceInfo.buildEventJson("open_app", attrs.toString())
            reporter?.push(eventJson.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) { }
    }

    fun reportPendingInstall() {
        try {
            // Once the flag is cleared, later calls send nothing; with no context the flag reads
            // as true.
            if (!isFirstAttribution()) return
            if (active) {
                val data = getAttributionData()
                if (data != null) {
                    val attrs = JSONObject(data)
                    DeviceInfo.addDeviceInfo(attrs)
                    val eventJson = DeviceInfo.buildEventJson("install_app", attrs.toString())
                    // The flag is cleared only when saved attribution data existed and was pushed.
                    reporter?.pushNow(eventJson.toByteArray(Charsets.UTF_8))
                    clearFirstFlag()
                }
            }
        } catch (e: Exception) { }
    }

    /**
     * Every call made before start overwrites the saved attribution, so the last one before
     * startReporting() is the one sent.
     */
    fun reportInstallConversion(conversion: String, campaign: String, mediaSource: String, adGroup: String, adName: String, other: String) {
        try {
            if (!isFirstAttribution()) return
            val attrs = JSONObject()
            attrs.put("conversion", conversion)
            attrs.put("campaign", campaign)
            attrs.put("media_source", mediaSource)
            attrs.put("ad_group_name", adGroup)
            attrs.put("ad_name", adName)
            try {
                // other must be a JSON object string; an empty or invalid string leaves out the
                // "other" key, while the rest is still sent.
                attrs.put("other", JSONObject(other))
            } catch (e: Exception) { }
            if (active) {
                DeviceInfo.addDeviceInfo(attrs)
                val eventJson = DeviceInfo.buildEventJson("install_app", attrs.toString())
                reporter?.push(eventJson.toByteArray(Charsets.UTF_8))
                clearFirstFlag()
            } else {
                // Kept until the reporter is started, then sent by reportPendingInstall().
                saveAttributionData(attrs.toString())
            }
        } catch (e: Exception) { }
    }

    /**
     * Holds the queue lock for the whole drain, so an offer from reportEvent() waits until
     * flushing ends. Pushes do nothing while reporter is null.
     */
    fun flushQueue() {
        synchronized(pendingQueue) {
            while (pendingQueue.isNotEmpty()) {
                val item = pendingQueue.poll() ?: break
                val eventJson = DeviceInfo.buildEventJson(item.first, item.second)
                reporter?.push(eventJson.toByteArray(Charsets.UTF_8))
            }
        }
    }

    /**
     * active goes false first, so reportEvent() queues new events instead of pushing to the
     * reporter being released.
     */
    fun release() {
        active = false
        reporter?.release()
        reporter = null
    }

    /**
     * Called for one stored record, identified by id; each path answers that id with uploadSuccess
     * or uploadFailed.
     */
    override fun upload(id: Long, data: String?) {
        // An empty record is acknowledged as successful without any request.
        if (data.isNullOrEmpty()) {
            reporter?.uploadSuccess(id)
            return
        }
        CoroutineLauncher.launchSupervised {
            // The payload is Base64 encoded before sending. reporter is read only when the request
            // finishes, so after release() the answer reaches no reporter.
            val success = ApiClient.sendTrackedRequest(id, StringCodec.base64Encode(data))
            if (success) reporter?.uploadSuccess(id) else reporter?.uploadFailed(id)
        }
    }

    @Synchronized
    private fun getAttributionData(): String? {
        return try {
            // The four preference helpers share the "SDKDataPrefs" file and are synchronized on
            // this object, so flag reads and writes do not interleave. Without a context this
            // returns null and nothing is sent.
            val prefs = context?.getSharedPreferences("SDKDataPrefs", Context.MODE_PRIVATE) ?: return null
            prefs.getString("attributionData", null)
        } catch (e: Throwable) {
            null
        }
    }

    @Synchronized
    private fun saveAttributionData(data: String) {
        try {
            val prefs = context?.getSharedPreferences("SDKDataPrefs", Context.MODE_PRIVATE) ?: return
            prefs.edit().apply {
                putString("attributionData", data)
                apply()
            }
        } catch (_: Exception) {}
    }

    @Synchronized
    private fun isFirstAttribution(): Boolean {
        return try {
            val prefs = context?.getSharedPreferences("SDKDataPrefs", Context.MODE_PRIVATE) ?: return true
            // Defaults to true, so a fresh install counts as first until clearFirstFlag() runs.
            prefs.getBoolean("firstAttributionFlag", true)
        } catch (e: Throwable) {
            true
        }
    }

    @Synchronized
    private fun clearFirstFlag() {
        try {
            val prefs = context?.getSharedPreferences("SDKDataPrefs", Context.MODE_PRIVATE) ?: return
            prefs.edit().apply {
                // apply() writes to disk asynchronously, but the in-memory value changes at once,
                // so a following isFirstAttribution() sees false.
                putBoolean("firstAttributionFlag", false)
                apply()
            }
        } catch (_: Exception) {}
    }
}
