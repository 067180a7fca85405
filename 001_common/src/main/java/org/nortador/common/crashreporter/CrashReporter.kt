package org.nortador.common.crashreporter

import com.sun.jna.platform.win32.WinNT
import io.sentry.Attachment
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.protocol.User

/**
 * Holds the Sentry setup and reporting calls used across the app.
 */
class CrashReporter {
    /**
     * Environment regions where Sentry is hosted
     */
    enum class Region {
        US,
        EU
    }

    companion object {

        private val SENTRY_US_DSN = System.getenv("nortador_sentryUsDsn") ?: "<SENTRY_US_DSN>"
        private val SENTRY_EU_DSN = System.getenv("nortador_sentryEuDsn") ?: "<SENTRY_EU_DSN>"
        private var instance: CrashReporter? = null

        private const val TAG_OS = "OS"
        private const val TAG_OS_VERSION = "OS version"
        private const val TAG_OS_VERSION_BUILD = "OS build"

        /**
         * Lazily creates one shared instance; later calls return the same object.
         */
        fun getInstance(): CrashReporter {
            if (instance == null) {
                instance = CrashReporter()
            }
            return instance!!
        }
    }
    /**
     * The region lambda is only evaluated when Sentry is enabled.
     */
    fun initialize(appVersion: String, environment: String, region: () -> Region) {
        if (shouldEnableSentry()) {
            initializeSentry(environment, appVersion, region())
        }
    }

    private fun initializeSentry(environment: String, appVersion: String, region: Region) {

        Sentry.init { options ->

            options.dsn = region.toDSN()

            // Higher percentage means less will be dropped later
            options.tracesSampleRate = 1.0

            options.release = appVersion

            options.environment = environment

            // Capture OS and Build versions
            options.setTag(TAG_OS, System.getProperty("os.name"))
            options.setTag(TAG_OS_VERSION, System.getProperty("os.version"))

            // Windows OS can capture build version (aka number) too; failures are ignored
            if (System.getProperty("os.name").startsWith("win", true)) {
                // Catches any throwable, including native library load errors, so a failure only
                // leaves the OS build tag unset.
                kotlin.runCatching {
                    val versionEx = WinNT.OSVERSIONINFOEX()
                    // A null library instance is treated the same as a failed call, so no build
                    // tag is set.
                    val res: Boolean = Kernel32.INSTANCE?.GetVersionEx(versionEx) ?: false
                    if (res) {
                        options.setTag(TAG_OS_VERSION_BUILD, versionEx.dwBuildNumber.toString())
                    }
                }
            }

            // Implicit: will use default set of fingerprints
            // which is better in general.
            options.setFingerprints()
        }
    }

    /**
     * Add a new property for tracking (e.g. "color" : "blue")
     */
    fun addProperty(key: String, value: String) {
        // Tags set on the current scope apply to every event captured afterwards.
        Sentry.configureScope { scope ->
            scope.setTag(key, value)
        }
    }

    /**
     * Breadcrumbs are recorded events saved before a crash occurs, and
     * should help developers reconstruct the events that lead to the crash.
     */
    fun leaveBreadcrumb(message: String) {
        Sentry.addBreadcrumb(message)
    }

    /**
     * User information is helpful to track stats like "# devices have this crash".
     */
    fun updateUserInfo(deviceId: String) {
        val user = User().apply {
            id = deviceId
        }
        Sentry.setUser(user)
    }

    /**
     * Reports an exception that was caught by the app.
     */
    fun captureException(throwable: Throwable) {
        Sentry.captureException(throwable)
    }

    /**
     * Captures an exception along with the given log file as an attachment.
     */
    fun captureExceptionWithLogs(throwable: Throwable, logFilenamePath: String) {
        val attachment = Attachment(logFilenamePath)
        val hint = Hint.withAttachment(attachment)
        Sentry.captureException(throwable, hint)
    }

    /**
     * Sentry adds a set of default fingerprints into the events. These include
     * the Java stacktrace, its formatting, and so on. The defaults are kept as they are.
     *
     * If crashes look weird in Sentry, then it might be beneficial to add a custom
     * fingerprint rule.
     */
    private fun SentryOptions.setFingerprints() {
        // Returning the event unchanged sends it as is; returning null here would drop it.
        beforeSend =
            SentryOptions.BeforeSendCallback { event, _ ->
                // modify event here to add or change fingerprint
                event
            }
    }

    private fun Region.toDSN(): String {
        return when (this) {
            Region.US -> SENTRY_US_DSN
            Region.EU -> SENTRY_EU_DSN
        }
    }

    private fun shouldEnableSentry(): Boolean {
        // Null, or any value other than "true" (any case), leaves Sentry enabled; only
        // nortador_localMode=true turns it off.
        return !System.getenv("nortador_localMode").toBoolean()
    }

    /**
     * Captures a crash including thread dump, and message
     */
    fun captureFatalWithThreadDump(message: String, dump: String, tags: Map<String, String> = mapOf()) {
        // The scope callback applies the attachment and tags to this event only, not to later
        // ones.
        Sentry.captureMessage(message, SentryLevel.FATAL) { scope ->
            scope.addAttachment(Attachment.fromThreadDump(dump.toByteArray()))
            tags.forEach {
                scope.setTag(it.key, it.value)
            }
        }
    }
}
