/*
 * Sets up and forwards to Sentry error reporting. initialize reads an environment flag and, unless
 * local mode is on, configures Sentry with release, environment, OS tags and a beforeSend hook,
 * then sets the user id to the host name. The other public methods pass tags, breadcrumbs, user
 * ids and exceptions straight to Sentry. getInstance hands out one shared object.
 */
package org.nortador.common.crashreporter

import io.sentry.Sentry
import io.sentry.SentryOptions
import io.sentry.protocol.User
import java.net.InetAddress
import java.net.UnknownHostException

class CrashReporter {
    fun initialize(
        appVersion: String,
        environment: String
    ) {
        if (shouldEnableSentry()) {
            initializeSentry(environment, appVersion)
            setUserInfoEagerly()
        }
    }

    private fun initializeSentry(
        environment: String,
        appVersion: String
    ) = Sentry.init { options ->
        options.dsn =
            System.getenv("nortador_sentryDsn") ?: "https://YOUR_SENTRY_KEY@YOUR_SENTRY_HOST/YOUR_PROJECT_ID"
        // A rate of 1.0 samples every transaction.
        options.tracesSampleRate = 1.0
        options.release = appVersion
        options.environment = environment
        options.setTag("OS", System.getProperty("os.name"))
        options.setTag("OS version", System.getProperty("os.version"))

        setFingerprints(options)
    }

    fun addProperty(
        key: String,
        value: String
    ) = Sentry.configureScope { scope -> scope.setTag(key, value) }

    fun leaveBreadcrumb(message: String) = Sentry.addBreadcrumb(message)

    fun updateUserInfo(deviceId: String) = Sentry.setUser(User().apply { this.id = deviceId })

    fun captureException(throwable: Throwable) {
        Sentry.captureException(throwable)
    }

    private fun setUserInfoEagerly() {
        try {
            Sentry.setUser(User().apply { this.id = InetAddress.getLocalHost().hostName })
        } catch (e: UnknownHostException) {
            // The host name does not resolve: events go without a user until updateUserInfo.
        }
    }

    // Groups all storage operation failures under one fingerprint.
    private fun setFingerprints(options: SentryOptions) {
        options.setBeforeSend { event, _ ->
            event.throwable?.let {
                // Matching is by simple class name, so a class with that name in any package
                // counts; other exceptions keep Sentry's default grouping.
                if (it::class.simpleName == "UnableToPerformStorageOperation") {
                    event.fingerprints = listOf("storage")
                }
            }
            // The event is always returned, so this hook drops nothing.
            event
        }
    }

    /**
     * Only a value that parses as "true", in any letter case, disables reporting; an unset or
     * other value leaves it on.
     */
    private fun shouldEnableSentry() = java.lang.Boolean.parseBoolean(System.getenv("nortador_localMode")).not()

    companion object {
        private var instance: CrashReporter? = null

        // The object is created on the first call and reused after that.
        fun getInstance(): CrashReporter {
            if (instance == null) {
                instance = CrashReporter()
            }
            return instance!!
        }
    }
}
