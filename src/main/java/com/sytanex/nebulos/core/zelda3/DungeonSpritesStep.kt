/*
 * Wraps a Zelda3Assets.Builder receiver as a no-argument callable that runs its dungeonSprites()
 * step, reporting that name and signature for reflection.
 */
package com.sytanex.nebulos.core.zelda3

import kotlin.jvm.internal.FunctionReferenceImpl

private class DungeonSpritesStep(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    Zelda3Assets.Builder::class.java,
    "dungeonSprites",
    "dungeonSprites()V",
    0,
), Function0<Unit> {
    override operator fun invoke(): Unit =
        (this.receiver as Zelda3Assets.Builder).dungeonSprites()
}
