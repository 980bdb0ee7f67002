package com.sytanex.nebulos.api;

/**
 * The game systems a core can claim. Files in this package see this type instead of
 * java.lang.System.
 */
public enum System {
    NES(Family.NINTENDO),
    SNES(Family.NINTENDO),
    N64(Family.NINTENDO),
    GB(Family.NINTENDO),
    GBC(Family.NINTENDO),
    GBA(Family.NINTENDO),
    NDS(Family.NINTENDO),
    N3DS(Family.NINTENDO),
    GAMECUBE(Family.NINTENDO),
    WII(Family.NINTENDO),
    WIIU(Family.NINTENDO),
    SWITCH(Family.NINTENDO),
    SWITCH2(Family.NINTENDO),
    PS1(Family.PLAYSTATION),
    PS2(Family.PLAYSTATION),
    PSP(Family.PLAYSTATION),
    GENESIS(Family.SEGA),
    MASTER_SYSTEM(Family.SEGA),
    PCE(Family.OTHER),
    ATARI(Family.OTHER),
    ARCADE(Family.OTHER),
    OTHER(Family.OTHER);

    /** Groups systems whose pads share face-button names. */
    public enum Family {
        NINTENDO,
        PLAYSTATION,
        SEGA,
        OTHER
    }

    private final Family family;

    System(Family family) {
        this.family = family;
    }

    public Family getFamily() {
        return family;
    }
}
