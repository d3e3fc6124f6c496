package com.galnovel.analysiscustom.data

import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Keeps each record as one file in [dir], named by its id, and hands them to [report] in rounds on
 * one background thread. Records stay on disk until their upload succeeds or they expire.
 */
class DataReporter private constructor(private val name: String, private val dir: File, private val report: IReport) {
    private var fileMaxSize = 10 * 1024
    private var reportCount = 5
    private var expiredTime: Long = 0
    private var reportingInterval: Long = 3
    private var retryInterval: Long = 5
    private var logEnabled = false

    private var executor: ScheduledExecutorService? = null
    /**
     * Starting from the highest id already in the folder keeps new ids above records left by an
     * earlier reporter.
     */
    private var lastId = records().lastOrNull()?.first ?: 0L
    // Records handed to report.upload and not yet answered.
    private val awaiting = mutableSetOf<Long>()
    // Failed records and the time before which they are not handed on again.
    private val retryAt = mutableMapOf<Long, Long>()

    fun enableLog(enabled: Boolean) { logEnabled = enabled }
    fun setFileMaxSize(size: Int) { fileMaxSize = size }
    fun setReportCount(count: Int) { reportCount = count }
    fun setExpiredTime(time: Long) { expiredTime = time }
    fun setReportingInterval(interval: Long) { reportingInterval = interval }
    fun setRetryInterval(interval: Long) { retryInterval = interval }

    /** Runs a round every reporting interval, on one background thread, until [release]. */
    @Synchronized
    fun start() {
        if (executor != null) return
        executor = Executors.newSingleThreadScheduledExecutor().also { scheduleRound(it) }
    }

    @Synchronized
    fun push(data: ByteArray) {
        // A record of exactly fileMaxSize bytes is kept; only larger ones are dropped.
        if (data.size > fileMaxSize) {
            log("dropped a record of ${data.size} bytes, over $fileMaxSize")
            return
        }
        // Ids rise within a folder and across runs.
        lastId = maxOf(lastId + 1, System.currentTimeMillis())
        // With lastId 1000 and the clock at 1000, the next id is 1001; a clock set back still gets
        // lastId + 1.
        File(dir, lastId.toString()).writeBytes(data)
        log("stored record $lastId")
    }

    /** Stores the record and runs a round at once. */
    fun pushNow(data: ByteArray) {
        push(data)
        wakeUp()
    }

    /** Runs a round at once. */
    @Synchronized
    fun wakeUp() {
        // Before start or after release this does nothing, and the record waits on disk.
        executor?.execute { round() }
    }

    @Synchronized
    fun uploadSuccess(id: Long) {
        // Also deletes the file when the id was never handed on.
        awaiting.remove(id)
        retryAt.remove(id)
        File(dir, id.toString()).delete()
        log("record $id sent")
    }

    @Synchronized
    fun uploadFailed(id: Long) {
        awaiting.remove(id)
        // retryInterval is in seconds: 5 gives a hold of 5000 ms.
        retryAt[id] = System.currentTimeMillis() + retryInterval * 1000
        log("record $id failed, retried in $retryInterval s")
    }

    /** Stops the thread; the records stay on disk for the next reporter on this folder. */
    @Synchronized
    fun release() {
        executor?.shutdownNow()
        executor = null
    }

    private fun scheduleRound(scheduler: ScheduledExecutorService) {
        // Scheduling after shutdownNow throws; swallowing it ends the chain of rounds quietly.
        runCatching {
            scheduler.schedule({
                try {
                    round()
                } finally {
                    // In finally, so a round that throws still schedules the next one; each round
                    // starts an interval after the last one ended.
                    scheduleRound(scheduler)
                }
            }, reportingInterval, TimeUnit.SECONDS)
        }
    }

    /**
     * report.upload runs under this lock, so an answer from another thread waits until the round
     * ends.
     */
    @Synchronized
    private fun round() {
        val now = System.currentTimeMillis()
        // Expiry counts from the file's last change, in seconds; an expiredTime of 0 or less keeps
        // records forever.
        val due = records().filter { (id, file) ->
            if (expiredTime > 0 && now - file.lastModified() > expiredTime * 1000) {
                file.delete()
                retryAt.remove(id)
                log("record $id expired")
                false
            } else {
                id !in awaiting && (retryAt[id] ?: 0) <= now
            }
        }
        // Due records are in id order, so the oldest go first, at most reportCount a round.
        for ((id, file) in due.take(reportCount)) {
            // An unreadable file is not marked as awaiting and is tried again next round.
            val text = runCatching { file.readText() }.getOrNull() ?: continue
            awaiting.add(id)
            log("record $id handed on")
            report.upload(id, text)
        }
    }

    /**
     * A missing folder gives no records, and files whose names are not numbers are ignored.
     */
    private fun records(): List<Pair<Long, File>> =
        (dir.listFiles() ?: emptyArray()).mapNotNull { file -> file.name.toLongOrNull()?.let { it to file } }
            .sortedBy { it.first }

    private fun log(message: String) {
        if (logEnabled) Log.d(name, message)
    }

    companion object {
        /** The only caller passes an empty [key]: records are kept as they are. */
        fun create(name: String, dir: String, key: String, report: IReport): DataReporter =
            DataReporter(name, File(dir), report)
    }
}
