/*
 * Wraps a Zelda3Assets.Builder receiver as a no-argument callable that runs its overworldTables()
 * step, reporting that name and signature for reflection.
 */
package com.sytanex.nebulos.core.zelda3

import kotlin.jvm.internal.FunctionReferenceImpl

private class OverworldTablesStep(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    Zelda3Assets.Builder::class.java,
    "overworldTables",
    "overworldTables()V",
    0,
), Function0<Unit> {
    override operator fun invoke(): Unit =
        (this.receiver as Zelda3Assets.Builder).overworldTables()
}
