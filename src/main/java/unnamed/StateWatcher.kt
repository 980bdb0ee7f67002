/*
 * Starts a stale-state poll on the scope, checks the source, and then applies that value to the
 * target in a second coroutine.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StateWatcher(
    private val scope: CoroutineScope,
    private val target: StateTarget
) {
    suspend fun watch(source: StateChecker, staleMs: DurationValue) {
        scope.launch { launchStatePoll(target, staleMs.value) }
        val value = source.check()
        scope.launch { applyState(target, value) }
    }
}
