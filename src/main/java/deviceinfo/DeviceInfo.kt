/*
 * Collects device, locale, storage and identity facts and turns them into JSON payloads for
 * install and event reporting. init must run first: it stores the Context that the lazy device
 * properties, the preference helpers and the advertising-id lookup all read. It also restores the
 * install time and advertising id from the "UserPrefs" shared preferences, and starts a background
 * fetch when no id is stored. loadEncryptedMap can fill two lookup tables that buildEventJson uses
 * to rename events and their parameter keys. buildEventJson nests the output of buildInstallJson
 * under "common", so every event carries the current identity fields.
 */
package deviceinfo

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.WindowManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import util.AesCipher
import util.CoroutineLauncher
import util.StorageHelper
import util.StringCodec
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * A process-wide singleton: every caller shares its mutable fields and cached lazy values.
 */
object DeviceInfo {
    /** 发布号 */
    private var appId: Int = 0
    /** Appsflyer 归因 id */
    private var appsflyerId: String = ""
    /** 首次安装时间（毫秒） */
    private var installTime: Long = 0

    /**
     * Set only by init. Reading it earlier throws, and any lazy property that touches it catches
     * that inside runCatching and keeps its fallback value for the rest of the process.
     */
    private lateinit var context: Context

    /** 设备品牌 + 型号 */
    @get:JvmName("brandModel")
    val brandModel: String by lazy {
        // Each lazy value here is computed once on first read and then cached, and any exception
        // during that read yields the fallback. @get:JvmName gives Java callers a getter named as
        // shown, such as brandModel(). The result is BRAND and MODEL joined by two colons.
        runCatching { "${Build.BRAND}::${Build.MODEL}" }.getOrElse { "" }
    }

    /** 设备平台 manufacturer */
    @get:JvmName("manufacturer")
    val manufacturer: String by lazy {
        runCatching { Build.MANUFACTURER }.getOrElse { "" }
    }

    /** 操作系统版本 */
    @get:JvmName("osVersion")
    val osVersion: String by lazy {
        runCatching { "Android ${Build.VERSION.RELEASE}" }.getOrElse { "" }
    }

    /** 设备类型：phone/tablet */
    @get:JvmName("deviceType")
    val deviceType: String by lazy {
        // Needs context, so a first read before init caches "" rather than "phone" or "tablet".
        runCatching { if (isTablet()) "tablet" else "phone" }.getOrElse { "" }
    }

    /** 是否为模拟器 */
    @get:JvmName("isSimulator")
    val isSimulator: Boolean by lazy {
        // Reads only Build fields, so it gives a real answer even before init.
        runCatching { isEmulator() }.getOrElse { false }
    }

    /** 屏幕分辨率 */
    @get:JvmName("screenSize")
    val screenSize: String by lazy {
        runCatching { screenResolution() }.getOrElse { "" }
    }

    /** 内存大小（GB） */
    @get:JvmName("ram")
    val ramGb: Float by lazy {
        // Exposed to Java as ram(), and it is 0f when the memory query fails.
        runCatching { totalMemoryGb() }.getOrElse { 0f }
    }

    /** 存储大小（GB） */
    @get:JvmName("disk")
    val diskGb: Float by lazy {
        runCatching { storageGb() }.getOrElse { 0f }
    }

    /** 时区偏移（小时，整数） */
    @get:JvmName("zoneOffset")
    val zoneOffset: Int by lazy {
        // Computed once, so a later change of time zone or a daylight-saving shift is not
        // reflected until the process restarts.
        runCatching { timezoneHours() }.getOrElse { 0 }
    }

    /** 语言 */
    @get:JvmName("language")
    val language: String by lazy {
        runCatching { localeLanguageName() }.getOrElse { "" }
    }

    @Volatile
    private var advertisingId: String? = null

    /** sdk客户用户标识(默认以 uuid 生成) */
    @get:JvmName("userId")
    val userId: String by lazy {
        // The first read creates and persists an id when preferences hold none, so the same value
        // returns on later launches while the app's preferences survive.
        runCatching { getOrCreateUserId() }.getOrElse { "" }
    }

    /** 国家 */
    @get:JvmName("countryCode")
    val countryCode: String by lazy {
        runCatching { localeCountry() }.getOrElse { "" }
    }

    /**
     * App 版本名
     */
    @get:JvmName("sdkVersion")
    val appVersionName: String? by lazy {
        // Nullable because appVersion returns null when the package lookup fails, while any other
        // exception gives "". Java sees it as sdkVersion().
        runCatching { appVersion() }.getOrElse { "" }
    }

    /**
     * SDK 版本名称
     */
    @get:JvmName("sdkVersionString")
    val sdkVersionString: String = "android_1.1.7.2"

    /**
     * Maps a source event name to the name sent out, and is filled by loadEventMappings.
     */
    private val eventNames: MutableMap<String, String> = mutableMapOf()

    /**
     * Keyed by the source event name, not the renamed one. Each inner map renames the keys of that
     * event's value object.
     */
    private val eventParams: MutableMap<String, MutableMap<String, String>> = mutableMapOf()

    //<editor-fold desc="对外方法">

    /**
     * @param context Activity 或 Application 的 context 上下文
     * @param appId 发布号
     * @param appsflyerId Appsflyer 提供的归因 id
     */
    fun init(context: Context, appId: Int, appsflyerId: String) {
        // Each call replaces context, appId and appsflyerId. Lazy values that were already
        // computed keep what they read from the earlier context.
        this.context = context
        this.appId = appId
        this.appsflyerId = appsflyerId

        // 如果首次安装时间没有获取到，那尝试从共享存储里获取
        if (installTime == 0L) {
            // The value loads only while installTime is still 0. The very first run stores the
            // current time, so later launches report that original moment.
            var installTime = storedInstallTime()
            if (installTime == 0L) {
                installTime = nowMillis()
                saveInstallTime(installTime)
            }
            this.installTime = installTime
        }

        // 尝试从共享存储中获取 adId 并且设置
        if (advertisingId == null) {
            // Restores a previously fetched id without waiting on Play services.
            advertisingId = storedAdvertisingId()
        }

        // 如果没有获取到，则尝试启动协程去获取
        if (advertisingId == null) {
            // Runs in the background, so buildInstallJson called right after init may still see a
            // null advertisingId.
            CoroutineLauncher.launchSupervised {
                advertisingId = fetchAdvertisingId()
            }
        }
    }

    /**
     * 加载加解密后的字典 map 表
     * @param mapPath 字典表的纯文本资源路径
     * @param encryptKey 加解密 key
     */
    fun loadEncryptedMap(mapPath: String, encryptKey: String) {
        // 读文件并且解密
        val encryptMapJson = StorageHelper.instance.readFileText(mapPath)
        // A null or empty result from the read or the decryption leaves any previously loaded
        // mappings untouched.
        if (!encryptMapJson.isNullOrEmpty()) {
            val eventMapsJson = AesCipher.instance.decryptAes(encryptMapJson, encryptKey)
            if (!eventMapsJson.isNullOrEmpty()) {
                // loadEventMappings clears both tables before parsing, so decrypted text that is
                // not a valid mapping array leaves them empty or partly filled.
                loadEventMappings(eventMapsJson)
            }
        }
    }

    /**
     * 添加设备信息
     */
    fun addDeviceInfo(jsonObject: JSONObject) {
        // Writes into the caller's object and replaces any values already under these keys.
        jsonObject.put("device_model", brandModel)
        jsonObject.put("device_category", deviceType)
        jsonObject.put("os_version", osVersion)
        jsonObject.put("manufacturer", manufacturer)
        jsonObject.put("simulator", isSimulator)
        jsonObject.put("ram", ramGb)
        jsonObject.put("disk", diskGb)
        jsonObject.put("screen_size", screenSize)
    }

    internal fun addSdkInfo(jsonObject: JSONObject) {
        jsonObject.put("zone_offset", zoneOffset)
        jsonObject.put("language", language)
        jsonObject.put("sdk_version", sdkVersionString)
    }

    /**
     * Reads the state at call time. org.json's put removes a key whose value is null, so
     * advertising_id is absent until an id is known, and app_version is absent when the version
     * name is null.
     */
    internal fun buildInstallJson(): String {
        val jsonObject = JSONObject()
        jsonObject.put("customer_user_id", userId)
        jsonObject.put("advertising_id", advertisingId)
        jsonObject.put("appsflyer_id", appsflyerId)
        jsonObject.put("country_code", countryCode)
        jsonObject.put("install_time", installTime)
        jsonObject.put("app_version", appVersionName)
        jsonObject.put("app_id", appId)
        // The same fixed value is written into every payload.
        jsonObject.put("platform", 1)
        return jsonObject.toString()
    }

    /**
     * 创建事件数据 json 字符串
     */
    internal fun buildEventJson(eventName: String, eventValue: String?): String {
        // Any failure makes the whole method return an empty string, for example an eventValue
        // that is not a JSON object.
        return runCatching {
            val jsonObject = JSONObject()

            // 如果有事件映射，则进行转换
            val name = if (eventNames.isNotEmpty()) eventNames[eventName] ?: eventName else eventName
            val eventValueJson = if (eventValue.isNullOrEmpty()) {
                // 如果原始值为空的话，那直接给空对象
                JSONObject()
            } else if (eventParams[eventName].isNullOrEmpty()) {
                // 如果没有获取到配置事件对应参数的话，那原样给
                JSONObject(eventValue)
            } else {
                // 如果存在原始值，并且存在参数配置的话，则根据字典表转换后再返回
                val mappedValue = JSONObject()
                val originalValue = JSONObject(eventValue)
                val paramsRef = eventParams[eventName]!!
                // Only top-level keys are renamed, and their values, nested objects included, are
                // copied unchanged. If two keys map to the same name, the later one wins. Example:
                // with eventNames {"buy":"e1"} and eventParams {"buy":{"amount":"p1"}}, the input
                // {"amount":5,"sku":"x"} for "buy" gives event_name "e1" and event_value
                // {"p1":5,"sku":"x"}.
                originalValue.keys().forEachRemaining { key -> mappedValue.put(paramsRef[key] ?: key, originalValue[key]) }
                mappedValue
            }

            jsonObject.put("event_name", name)
            jsonObject.put("event_time", nowMillis())
            // An empty value object is left out of the payload entirely.
            if (eventValueJson.length() > 0) {
                jsonObject.put("event_value", eventValueJson)
            }
            val installJsonString = buildInstallJson()
            // The install fields are serialized and then parsed back, so they nest as an object
            // rather than as a quoted string.
            jsonObject.put("common", JSONObject(installJsonString))
            jsonObject.toString()
        }.getOrElse { "" }
    }

    /**
     * 设置首次安装时间
     */
    fun setInstallTime(isSaving: Boolean = false, instime: Long) {
        // Overrides the in-memory value unconditionally. Without isSaving the stored value stays,
        // so the next process start goes back to it through init.
        installTime = instime
        if (isSaving) saveInstallTime(instime)
    }

    /**
     * 异步获取 advertisingId
     */
    internal suspend fun fetchAdvertisingId(): String {
        // Once an id is known, including one restored from preferences, it is returned without
        // another Play services call.
        if (advertisingId != null) {
            return advertisingId!!
        }
        // The Play services lookup blocks, so it runs on the IO dispatcher. Any failure becomes
        // "", which is non-null, so it is saved and restored by init on later launches.
        advertisingId = withContext(Dispatchers.IO) {
            // from play services
            runCatching { AdvertisingIdClient.getAdvertisingIdInfo(context).id }.getOrElse { "" }
        }

        // 保存
        if (advertisingId != null) {
            // Saved so that init in later processes can skip the lookup.
            saveAdvertisingId(advertisingId)
        }
        return advertisingId ?: ""
    }

    //</editor-fold>

    //<editor-fold desc="内部扩展">

    /**
     * 获取国家
     */
    fun localeCountry(): String {
        // Both locale helpers read the default locale at call time, while countryCode and language
        // cache the first result.
        return Locale.getDefault().country
    }

    /**
     * 获取语言
     */
    fun localeLanguageName(): String {
        return Locale.getDefault().language
    }

    /**
     * 屏幕分辨率
     */
    private fun screenResolution(): String {
        // Produces width*height in pixels, such as "1080*2340", or "" when the service is not a
        // WindowManager.
        return (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.run {
            val displayMetrics = DisplayMetrics()
            defaultDisplay.getMetrics(displayMetrics)
            "${displayMetrics.widthPixels}*${displayMetrics.heightPixels}"
        } ?: ""
    }

    /**
     * 平板
     */
    private fun isTablet(): Boolean {
        // Check screen layout size first
        val screenLayoutSize = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

        // Layout size constants are ordered, so XLARGE and anything above it counts as a tablet
        // without measuring.
        if (screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return true
        }

        // Check screen diagonal size if unable to determine using screen layout size
        val displayMetrics = context.resources.displayMetrics
        val widthInInches = displayMetrics.widthPixels / displayMetrics.xdpi
        val heightInInches = displayMetrics.heightPixels / displayMetrics.ydpi
        // Example: 1080x1920 pixels at 400 dpi on both axes gives 2.7 by 4.8 inches, a diagonal of
        // about 5.5, below 7, so the device counts as a phone.
        val diagonalInInches = sqrt(widthInInches.toDouble().pow(2.0) + heightInInches.toDouble().pow(2.0))

        if (diagonalInInches >= 7.0) {
            return true
        }

        return false
    }

    /**
     * 是否模拟器（非精准）
     */
    private fun isEmulator(): Boolean {
        // A single matching Build pattern is enough to return true.
        return (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("google_sdk")
                || Build.PRODUCT.contains("sdk_x86")
                || Build.PRODUCT.contains("vbox86")
                || Build.PRODUCT.contains("vbox86p"))
    }

    /**
     * App 版本
     */
    private fun appVersion(): String? {
        return try {
            // Flag 0 requests no extra package data, and only versionName is read.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * 时区偏移
     */
    private fun timezoneHours(): Int {
        val timezone = TimeZone.getDefault()
        val offsetInMillis = timezone.getOffset(System.currentTimeMillis())
        // getOffset includes any daylight-saving shift in effect now. Integer division truncates
        // toward zero, so half hours are dropped: +5:30 (19,800,000 ms) gives 5 and -3:30 gives
        // -3.
        return offsetInMillis / (60 * 60 * 1000)
    }

    /**
     * 当前时间
     */
    private fun nowMillis(): Long {
        return System.currentTimeMillis()
    }

    /**
     * 存储大小
     */
    private fun storageGb(): Float {
        // Reports the external storage volume while it is mounted, and otherwise the internal data
        // partition.
        return if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            externalStorageGb()
        } else {
            dataStorageGb()
        }
    }

    /**
     * 内存大小（GB）
     */
    private fun totalMemoryGb(): Float {
        val totalMemory: Long
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val memoryInfo = ActivityManager.MemoryInfo()
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(memoryInfo)
            totalMemory = memoryInfo.totalMem
        } else {
            val statFs = StatFs(context.filesDir.path)
            val totalBlocks = statFs.blockCountLong
            val blockSize = statFs.blockSizeLong
            totalMemory = totalBlocks * blockSize
        }

        // 格式化
        val oneGb = 1024f * 1024f * 1024f
        // Bytes are divided by 1,073,741,824, so 8,589,934,592 bytes of RAM gives 8.0.
        return totalMemory / oneGb
    }

    /**
     * 存储大小（GB）
     */
    private fun dataStorageGb(): Float {
        // 格式化
        val oneGb = 1024f * 1024f * 1024f

        val stat = StatFs(Environment.getDataDirectory().absolutePath)
        val blockSize = stat.blockSizeLong
        val totalBlocks = stat.blockCountLong
        // Total capacity rather than free space: block count times block size, whatever is in use.
        val total = totalBlocks * blockSize
        return total / oneGb
    }

    /**
     * 存储大小 external（GB）
     */
    private fun externalStorageGb(): Float {
        // 格式化
        val oneGb = 1024f * 1024f * 1024f

        // Same block arithmetic as dataStorageGb, applied to the external storage directory.
        val stat = StatFs(Environment.getExternalStorageDirectory().absolutePath)
        val blockSize = stat.blockSizeLong
        val totalBlocks = stat.blockCountLong
        val total = totalBlocks * blockSize
        return total / oneGb
    }

    /**
     * 获取 userId，优先从共享存储中获取<br></br>
     * 如果没有，则创建一个新的缓存到共享存储中
     */
    private fun getOrCreateUserId(): String {
        // 先从共享存储取
        var userId = storedUserId()
        // An empty stored string is treated like a missing one and replaced.
        if (userId.isNullOrEmpty()) {
            val uid = UUID.randomUUID().toString()
            // The stored id is StringCodec.md5 applied to a fresh random UUID.
            userId = StringCodec.md5(uid)
            saveUserId(userId)
        }
        return userId
    }

    /**
     * 看共享存储中是否存在 adId
     */
    @Synchronized
    private fun storedAdvertisingId(): String? {
        // All preference helpers use the "UserPrefs" file and lock on this object. A failed read
        // yields null or 0, which callers treat as nothing stored.
        return runCatching {
            context
                .getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getString("adIdKey", null)
        }.getOrElse { null }
    }

    /**
     * 看共享存储中是否存在首次安装时间
     */
    @Synchronized
    private fun storedInstallTime(): Long {
        return runCatching {
            context
                .getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getLong("installTimeKey", 0)
        }.getOrElse { 0 }
    }

    /**
     * 看共享存储中是否存在 userId
     */
    @Synchronized
    private fun storedUserId(): String? {
        return runCatching {
            context
                .getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getString("UserId", null)
        }.getOrElse { null }
    }

    /**
     * 保存首次安装时间
     */
    @Synchronized
    private fun saveInstallTime(value: Long) {
        // apply() writes asynchronously, and exceptions are swallowed, so a failed save gives no
        // signal.
        try {
            val sharedPreferences =
                context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            sharedPreferences
                .edit()
                .putLong("installTimeKey", value)
                .apply()
        } catch (e: Exception) {
        }
    }

    /**
     * 保存 userId 到 共享存储
     */
    @Synchronized
    private fun saveUserId(value: String) {
        try {
            val sharedPreferences =
                context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            sharedPreferences
                .edit()
                .putString("UserId", value)
                .apply()
        } catch (e: Exception) {
        }
    }

    /**
     * 保存 adId 到 共享存储
     */
    private fun saveAdvertisingId(value: String?) {
        // Locks the same monitor as the @Synchronized helpers, because both use the object
        // instance.
        synchronized(this) {
            try {
                val sharedPreferences =
                    context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)

                sharedPreferences
                    .edit()
                    .putString("adIdKey", value)
                    .apply()
            } catch (e: Exception) {

            }
        }
    }

    /**
     * 从解密后的 json 字符串中加载事件和参数映射
     */
    private fun loadEventMappings(eventMapJson: String?) {
        try {
            // Clearing first means a reload replaces the earlier mappings instead of merging with
            // them.
            eventNames.clear()
            eventParams.clear()

            // Expected shape, for example [{"event":{"buy":"e1"},"parameter":{"amount":"p1"}}],
            // where "parameter" is optional.
            val jsonArray = JSONArray(eventMapJson)

            for (i in 0..<jsonArray.length()) {
                val eventMappingJsonObject = jsonArray.getJSONObject(i)
                val eventNamesJsonObject = eventMappingJsonObject.getJSONObject("event")
                // Only the first key of each "event" object is used. An empty object throws here
                // and stops loading of the remaining entries.
                val eventKey = eventNamesJsonObject.keys().next()
                val eventValue = eventNamesJsonObject.getString(eventKey)

                // A repeated source name overwrites its target name, while its parameter renames
                // below merge into the existing inner map.
                eventNames[eventKey] = eventValue

                if (eventMappingJsonObject.has("parameter")) {
                    val eventParamsRef = eventParams[eventKey] ?:  mutableMapOf<String, String>().also {
                        eventParams[eventKey] = it
                    }

                    val eventParamsJsonObject = eventMappingJsonObject.getJSONObject("parameter")
                    val keys = eventParamsJsonObject.keys()

                    // Each value is read with getString and stored as the new name for that key,
                    // and a repeated key overwrites the earlier entry.
                    keys.forEach { key ->
                        eventParamsRef[key] = eventParamsJsonObject.getString(key)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    //</editor-fold>
}
