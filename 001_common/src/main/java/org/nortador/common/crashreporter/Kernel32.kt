/*
 * Loads Windows kernel32 through JNA so CrashReporter can read the OS build number with
 * GetVersionEx.
 */
package org.nortador.common.crashreporter

import com.sun.jna.Native
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.W32APIOptions

internal interface Kernel32 : com.sun.jna.platform.win32.Kernel32 {
    override fun GetVersionEx(lpVersionInfo: WinNT.OSVERSIONINFOEX?): Boolean

    companion object {
        /**
         * CrashReporter first touches this only on Windows and inside runCatching, so a failure to
         * load here is ignored.
         */
        val INSTANCE: Kernel32? = Native.load("kernel32", Kernel32::class.java, W32APIOptions.DEFAULT_OPTIONS)
    }
}
