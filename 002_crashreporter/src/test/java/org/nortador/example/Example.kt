/*
 * Plays an app using the standalone reporter. The second capture is of a class named
 * UnableToPerformStorageOperation. The user is changed only before the third capture, so the first
 * two keep the default user.
 */
package org.nortador.example

import io.sentry.Sentry
import org.nortador.common.crashreporter.CrashReporter

/** The app's own storage error. */
class UnableToPerformStorageOperation : Exception("could not write the database")

/** Plays the calling app: reports through 002_crashreporter's CrashReporter. */
fun main() {
    val reporter = CrashReporter.getInstance()
    reporter.initialize("2.0", "example")
    reporter.addProperty("theme", "dark")
    reporter.leaveBreadcrumb("opened a project")
    reporter.captureException(IllegalStateException("render failed"))
    reporter.captureException(UnableToPerformStorageOperation())
    reporter.updateUserInfo("device-42")
    reporter.captureException(RuntimeException("export failed"))
    Sentry.flush(5000)
}
