/*
 * Wraps a Zelda3Assets.Builder receiver as a no-argument callable that runs its dungeonMap() step
 * and reports that name and signature.
 */
package com.sytanex.nebulos.core.zelda3

import kotlin.jvm.internal.FunctionReferenceImpl

private class DungeonMapStep(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    Zelda3Assets.Builder::class.java,
    "dungeonMap",
    "dungeonMap()V",
    0,
), Function0<Unit> {
    override operator fun invoke(): Unit =
        (this.receiver as Zelda3Assets.Builder).dungeonMap()
}
