package org.nortador.common.sync

import kotlinx.coroutines.sync.Mutex

/**
 * Acquires the mutex in a manner that indicates with a lambda whether the lock was acquired immediately, or if it
 * block the executing coroutine and only acquired at a later time.
 *
 * This allows callers to take advantage of state changes that may have happened during lock contention. This should only
 * be used in very specific cases [Mutex] doc for more details.
 *
 * @param owner [Mutex] owner, `null` by default.
 * @param action callback to run when acquired, passes a lambda to indicate whether there was contention for this lock.
 */
suspend inline fun <T> Mutex.withLockOptimistic(owner: Any? = null, action: (Boolean) -> T): T {
    // tryLock never suspends; it only fails when the mutex is already held.
    val acquiredImmediately = this.tryLock(owner)
    if (!acquiredImmediately) {
        this.lock(owner)
    }
    return try {
        // The flag is true when the lock had to be waited for.
        action(!acquiredImmediately)
    } finally {
        // Unlocks even when the action throws.
        this.unlock(owner)
    }
}
