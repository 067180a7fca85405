/*
 * Uses the crash reporter and withLockOptimistic as an app would, for trying them by hand against
 * a Sentry server or the stub. The reporter is set to the EU region and given a property, a
 * breadcrumb and a user before three captures. The lock part shows one free acquisition and one
 * contended acquisition.
 */
package org.nortador.example

import io.sentry.Sentry
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.common.sync.withLockOptimistic

/** Plays the calling app: reports through 001_common's CrashReporter and takes a lock. */
fun main() {
    val reporter = CrashReporter.getInstance()
    reporter.initialize("1.0", "example") { CrashReporter.Region.EU }
    reporter.addProperty("color", "blue")
    reporter.leaveBreadcrumb("opened the editor")
    reporter.updateUserInfo("device-42")
    reporter.captureException(IllegalStateException("save failed"))

    val log = File.createTempFile("example", ".log").apply { writeText("12:00 started\n12:01 save failed\n") }
    reporter.captureExceptionWithLogs(RuntimeException("sync failed"), log.path)
    reporter.captureFatalWithThreadDump("app froze", "\"main\" BLOCKED on lock", mapOf("screen" to "editor"))

    runBlocking {
        val mutex = Mutex()
        mutex.withLockOptimistic { waited -> println("free lock, waited: $waited") }
        mutex.lock()
        // The 100 ms delay keeps the lock held until the next call has begun waiting, so it prints
        // waited: true.
        launch { delay(100); mutex.unlock() }
        mutex.withLockOptimistic { waited -> println("contended lock, waited: $waited") }
    }
    // Waits up to five seconds so that queued events are sent before the JVM exits.
    Sentry.flush(5000)
}
