package com.sytanex.nebulos.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleMatchTest {
    @Test
    public void dropsFolderExtensionTagsAndUnderscores() {
        assertEquals("Super Smash Bros. Melee", TitleMatch.clean("/roms/gc/Super_Smash_Bros._Melee (USA) [!].iso"));
        // A dot followed by more than five characters is part of the title.
        assertEquals("Metroid Prime.Trilogy", TitleMatch.clean("Metroid Prime.Trilogy"));
    }
}
