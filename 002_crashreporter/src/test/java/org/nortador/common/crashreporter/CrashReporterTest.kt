/*
 * Checks the standalone crash reporter against the local Sentry stub, where initialize takes only
 * a release and an environment and events go to a single DSN. Each test captures through sent,
 * which expects exactly one event back. Besides release, environment and the OS tags, the tests
 * fix two behaviors. The user id is the local host name until updateUserInfo replaces it. Only an
 * exception whose class is exactly UnableToPerformStorageOperation gets the fingerprint "storage".
 * UnresolvableHostTest runs apart and requires only that initialize does not throw when the host
 * name cannot be looked up.
 */
package org.nortador.common.crashreporter

import io.sentry.SentryEvent
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.nortador.stubs.SentryStub

/** The calling app's own storage error, which the reporter knows by its simple name. */
open class UnableToPerformStorageOperation : Exception("storage failed")

/**
 * This subclass is used to show that the storage fingerprint is not given to subclasses.
 */
class UnableToPerformStorageOperationOnDisk : UnableToPerformStorageOperation()

class CrashReporterTest {
    private val reporter = CrashReporter.getInstance()

    companion object {
        // Surefire points nortador_sentryDsn at this port.
        private val stub = SentryStub(URI(System.getenv("nortador_sentryDsn")).port)

        @JvmStatic
        @AfterAll
        fun stopStub() = stub.stop()
    }

    @BeforeEach
    fun initialize() = reporter.initialize("2.0.0", "test")

    private fun sent(throwable: Throwable): SentryEvent =
        stub.receive { reporter.captureException(throwable) }.mapNotNull { it.event }.single()

    @Test
    fun `initialize sends release, environment, OS tags and the host name as user until updateUserInfo`() {
        val event = sent(RuntimeException("first"))
        assertEquals("2.0.0", event.release)
        assertEquals("test", event.environment)
        assertEquals(System.getProperty("os.name"), event.getTag("OS"))
        assertEquals(System.getProperty("os.version"), event.getTag("OS version"))
        assertEquals(InetAddress.getLocalHost().hostName, event.user!!.id)

        reporter.updateUserInfo("device-9")
        assertEquals("device-9", sent(RuntimeException("second")).user!!.id)
    }

    @Test
    fun `property and breadcrumb apply to later events`() {
        reporter.addProperty("theme", "dark")
        reporter.leaveBreadcrumb("saved file")
        val event = sent(RuntimeException("later"))
        assertEquals("dark", event.getTag("theme"))
        assertEquals("saved file", event.breadcrumbs!!.last().message)
    }

    @Test
    fun `only UnableToPerformStorageOperation itself gets the storage fingerprint`() {
        assertEquals(listOf("storage"), sent(UnableToPerformStorageOperation()).fingerprints)
        // isNullOrEmpty accepts either a missing fingerprint list or an empty one, so the check
        // does not depend on which of the two the event carries.
        assertTrue(sent(UnableToPerformStorageOperationOnDisk()).fingerprints.isNullOrEmpty())
        assertTrue(sent(RuntimeException("other")).fingerprints.isNullOrEmpty())
    }
}

/** Runs in its own JVM, where the host name does not resolve (see pom.xml). */
class UnresolvableHostTest {
    @Test
    fun `initialize goes on when the host name does not resolve`() {
        // This precondition fails the test early if the host name does resolve, since the test
        // would then not cover the unresolvable case.
        assertThrows(UnknownHostException::class.java) { InetAddress.getLocalHost() }
        CrashReporter.getInstance().initialize("2.0.0", "test")
    }
}
