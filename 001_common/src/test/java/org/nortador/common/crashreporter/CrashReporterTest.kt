/*
 * Checks the common crash reporter against a local Sentry stub. Each capture runs inside the
 * stub's receive, which clears what the stub holds, flushes Sentry and returns the envelope items
 * that arrived. Before each test the reporter is initialized for the US region, so events go to
 * project 1 unless a test initializes it again. One stub server serves the whole class and is
 * stopped once, after all tests.
 */
package org.nortador.common.crashreporter

import io.sentry.SentryLevel
import java.io.File
import java.net.URI
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.nortador.stubs.SentryStub

class CrashReporterTest {
    /**
     * Every test works on this reporter only after the BeforeEach method below has initialized it
     * again.
     */
    private val reporter = CrashReporter.getInstance()

    companion object {
        // Surefire points both DSNs at this port, with project 1 for the US and 2 for the EU.
        private val stub = SentryStub(URI(System.getenv("nortador_sentryUsDsn")).port)

        // JUnit 5 calls an AfterAll method as a static one unless the class uses a per-class
        // lifecycle, so JvmStatic is needed on the companion function.
        @JvmStatic
        @AfterAll
        fun stopStub() = stub.stop()
    }

    /**
     * The region lambda returns US, so captures land on project 1 until a test initializes with
     * another region.
     */
    @BeforeEach
    fun initialize() = reporter.initialize("1.2.3", "test") { CrashReporter.Region.US }

    /**
     * Drops attachments and any other item types, and single() fails the test unless exactly one
     * event arrived.
     */
    private fun event(capture: () -> Unit) = stub.receive(capture).mapNotNull { it.event }.single()

    @Test
    fun `initialize and captureException send the exception to the region's DSN with release, environment and OS tags`() {
        // single with a predicate picks the one event item and fails if there are none or several,
        // ignoring items sent alongside it.
        val us = stub.receive { reporter.captureException(IllegalStateException("broken")) }.single { it.event != null }
        assertEquals("1", us.project)
        val event = us.event!!
        assertEquals("broken", event.exceptions!!.single().value)
        assertEquals("1.2.3", event.release)
        assertEquals("test", event.environment)
        assertEquals(System.getProperty("os.name"), event.getTag("OS"))
        assertEquals(System.getProperty("os.version"), event.getTag("OS version"))

        // Initializing again with a lambda that returns EU moves later events to project 2 on the
        // same stub port.
        reporter.initialize("1.2.3", "test") { CrashReporter.Region.EU }
        assertEquals("2", stub.receive { reporter.captureException(RuntimeException("eu")) }.single { it.event != null }.project)
    }

    @Test
    fun `property, breadcrumb and user apply to later events`() {
        reporter.addProperty("color", "blue")
        reporter.leaveBreadcrumb("opened settings")
        reporter.updateUserInfo("device-7")
        val event = event { reporter.captureException(RuntimeException("later")) }
        assertEquals("blue", event.getTag("color"))
        // Only the newest breadcrumb is checked, so earlier entries in the list do not affect the
        // test.
        assertEquals("opened settings", event.breadcrumbs!!.last().message)
        assertEquals("device-7", event.user!!.id)
    }

    @Test
    fun `captureExceptionWithLogs attaches the log file`() {
        val log = File.createTempFile("app", ".log").apply { writeText("line one") }
        // The attachment's file name must be the log file's base name, not the full path that was
        // passed in.
        val attachment = stub.receive { reporter.captureExceptionWithLogs(RuntimeException("logs"), log.path) }.single { it.type == "attachment" }
        assertEquals(log.name, attachment.fileName)
        assertEquals("line one", String(attachment.data))
    }

    @Test
    fun `captureFatalWithThreadDump sends a fatal event with the dump and tags on it alone`() {
        val items = stub.receive { reporter.captureFatalWithThreadDump("app froze", "\"main\" WAITING", mapOf("screen" to "home")) }
        val event = items.single { it.event != null }.event!!
        assertEquals(SentryLevel.FATAL, event.level)
        assertEquals("app froze", event.message!!.formatted)
        assertEquals("home", event.getTag("screen"))
        assertEquals("\"main\" WAITING", String(items.single { it.type == "attachment" }.data))

        // A later plain capture must not carry the screen tag, which shows that the tags given to
        // captureFatalWithThreadDump stay on that one fatal event.
        assertNull(event { reporter.captureException(RuntimeException("next")) }.getTag("screen"))
    }
}
