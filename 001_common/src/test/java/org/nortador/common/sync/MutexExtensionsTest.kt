/*
 * Checks withLockOptimistic. The action gets false on a free mutex and true after waiting, and the
 * mutex ends unlocked even when the action throws.
 */
package org.nortador.common.sync

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows

class MutexExtensionsTest {
    @Test
    @Timeout(10)
    fun `passes whether the lock had to be waited for and always unlocks`() = runBlocking {
        val mutex = Mutex()
        assertEquals(false, mutex.withLockOptimistic { it })

        mutex.lock()
        // The launched unlock runs only once the next call suspends, so the lock is still held and
        // must be waited for.
        launch { mutex.unlock() }
        assertEquals(true, mutex.withLockOptimistic { it })
        assertFalse(mutex.isLocked)

        assertThrows<IllegalStateException> { mutex.withLockOptimistic { error("action failed") } }
        assertFalse(mutex.isLocked)
    }
}
