/*
 * Drives DataReporter on a temporary folder with an IReport that only queues what it is handed, so
 * each test pushes records, wakes a round and checks what came out and in what order. Uploads the
 * test never answers stay in the reporter's awaiting set, which is what holds them back from later
 * rounds.
 */
package com.galnovel.analysiscustom.data

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class DataReporterTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val handed = LinkedBlockingQueue<Pair<Long, String?>>()
    private val reporters = mutableListOf<DataReporter>()

    // Rounds run only when woken: the timed ones are a minute apart.
    private fun reporter() = DataReporter.create("test", folder.root.path, "", object : IReport {
        override fun upload(id: Long, data: String?) {
            handed.add(id to data)
        }
    }).also {
        reporters += it
        it.setReportingInterval(60)
    }

    private fun next() = handed.poll(5, TimeUnit.SECONDS)!!
    private fun none() = assertNull(handed.poll(500, TimeUnit.MILLISECONDS))
    /**
     * Record files are named by their id; ids of equal length sort as strings in the same order as
     * numbers, so the first name is the earliest record.
     */
    private fun files() = folder.root.list()!!.sorted()

    @After
    fun tearDown() = reporters.forEach { it.release() }

    @Test
    fun roundHandsTheOldestRecordsUpToTheReportCountAndNotThoseAwaitingAnAnswer() {
        val reporter = reporter()
        reporter.setReportCount(2)
        listOf("a", "b", "c").forEach { reporter.push(it.toByteArray()) }
        reporter.start()
        reporter.wakeUp()

        assertEquals(listOf("a", "b"), listOf(next().second, next().second))
        none()
        // a and b are still awaiting an answer, so this round can only hand on c.
        reporter.wakeUp()
        assertEquals("c", next().second)
        none()
    }

    @Test
    fun failedRecordIsHeldBackForTheRetryIntervalAndDeletedOnSuccess() {
        val reporter = reporter()
        reporter.setRetryInterval(1)
        reporter.start()
        reporter.pushNow("a".toByteArray())
        val id = next().first
        reporter.uploadFailed(id)

        reporter.wakeUp()
        none()
        // With the 500 ms that none() waited before it, over 1000 ms have passed since the
        // failure, which is past the one-second retry.
        Thread.sleep(600)
        reporter.wakeUp()
        assertEquals(id, next().first)
        reporter.uploadSuccess(id)
        assertEquals(emptyList<String>(), files())
    }

    @Test
    fun roundDeletesExpiredRecords() {
        val reporter = reporter()
        reporter.setExpiredTime(5)
        reporter.push("old".toByteArray())
        reporter.push("new".toByteArray())
        val old = File(folder.root, files().first())
        // Ten seconds old against a five-second limit: 10000 > 5000 ms, so the round deletes it
        // instead of handing it on.
        old.setLastModified(System.currentTimeMillis() - 10_000)
        reporter.start()
        reporter.wakeUp()

        assertEquals("new", next().second)
        none()
        assertTrue(!old.exists())
    }

    @Test
    fun recordOverTheFileMaxSizeIsDropped() {
        val reporter = reporter()
        reporter.setFileMaxSize(3)
        // 4 bytes over a limit of 3 is dropped, while 3 bytes is kept, since only sizes above the
        // limit are refused.
        reporter.push("abcd".toByteArray())
        assertEquals(emptyList<String>(), files())
        reporter.push("abc".toByteArray())
        assertEquals(1, files().size)
    }

    @Test
    fun recordsLeftByAReleasedReporterAreSentByTheNextWithRisingIds() {
        val first = reporter()
        first.start()
        first.push("left".toByteArray())
        first.release()

        // No round ran before the first reporter's release, so its record is still on disk; the
        // new reporter takes its last id from the files present, so its own record gets a larger
        // id.
        val second = reporter()
        second.push("new".toByteArray())
        second.start()
        second.wakeUp()
        val (left, new) = listOf(next(), next())
        assertEquals("left" to "new", left.second to new.second)
        assertTrue(new.first > left.first)
    }
}
