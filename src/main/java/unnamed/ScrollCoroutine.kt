/*
 * Runs an animated scroll along the state's orientation only and writes the consumed amount back
 * into the target's position, with the other axis set to 0f.
 */
package unnamed

import kotlinx.coroutines.withContext

// 向きに応じた成分だけをアニメーションでスクロールし、消費した量を state.position に書き戻す。
internal suspend fun scrollCoroutine(s: SVScrollState, state: ScrollTarget, states: Long, ev: ScrollEvent) {
    val pad = s.orientation; val adj = s.runtimeAdjust
    val api = AnimationCallback(1, s, ev)
    val old = state.position
    val dis = s.toDelta(if (pad == Orientation.Horizontal) VelocityOps.x(states) else VelocityOps.y(states))
    // animateScrollBy runs in adj's scrollContext and returns the amount it consumed, which is
    // then mapped back through toDelta.
    val kt = withContext(adj.scrollContext) { adj.animateScrollBy(value = dis, innerReach = api) }
    val deltaKt = s.toDelta(kt.toFloat())
    state.position = if (s.orientation == Orientation.Horizontal) VelocityOps.copy(old, 2, deltaKt, 0f) else VelocityOps.copy(old, 1, 0f, deltaKt)
}
