/*
 * Adapts one of three key functions over overworld Hole records to the Transform interface: the
 * mode fixed at construction picks entranceKey for 0, posKey for 1 and areaKey for any other
 * value, after invoke casts its argument to a Hole.
 */
package com.sytanex.nebulos.core.zelda3;

import unnamed.Transform;

public final class OverworldHoleMapper implements Transform {
    public final int mode;

    public OverworldHoleMapper(int i) {
        this.mode = i;
    }

    @Override // unnamed.Transform
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                // A non-null argument that is not a Hole fails each branch with
                // ClassCastException.
                Zelda3Assets$Builder$overworldTables$Hole hole = (Zelda3Assets$Builder$overworldTables$Hole) obj;
                return Zelda3Assets.Builder.entranceKey(hole);
            case 1:
                Zelda3Assets$Builder$overworldTables$Hole hole2 = (Zelda3Assets$Builder$overworldTables$Hole) obj;
                return Zelda3Assets.Builder.posKey(hole2);
            default:
                Zelda3Assets$Builder$overworldTables$Hole hole3 = (Zelda3Assets$Builder$overworldTables$Hole) obj;
                return Zelda3Assets.Builder.areaKey(hole3);
        }
    }
}
