/*
 * Performs one action chosen by kind: 0 runs a DatabaseTask on the store's database, 1 animates
 * target to PackedValue(delayMillis), and any other kind resumes target's continuation with a
 * TimeoutError.
 */
package unnamed

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class DelayedResume(val kind: Int, val delayMillis: Long, val target: Any) {
  suspend fun invoke(scope: CoroutineScope) {
    when (kind) {
      0 -> {
        val store = (target as AppViewModelBase).store
        runDatabaseTask(DatabaseTask(delayMillis, 2), store.database, false, true)
      }
      
      1 -> {
        val animated = target as AnimatedValue
        animated.animateTo(PackedValue(delayMillis), AnimationSpecs.standard)
      }
      
      else -> {
        // Waits in two steps, then fails the pending continuation.
        delay(delayMillis - 8L)
        delay(8L)
        val cont = (target as Transform).continuation
        cont?.resumeWithException(TimeoutError(delayMillis))
      }
    }
  }
}
