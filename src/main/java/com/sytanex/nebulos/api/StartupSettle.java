/*
 * Maps a game's file path to an extra start-up wait: TitleMatch.clean turns the path into a title,
 * which is checked against case-insensitive patterns, and the first one found in it gives the
 * milliseconds.
 */
package com.sytanex.nebulos.api;

import org.jetbrains.annotations.NotNull;

import java.util.List;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;

/** Extra start-up wait, in milliseconds, for the titles that have one. */
public final class StartupSettle {

    public static final StartupSettle INSTANCE = new StartupSettle();

    /**
     * Checked in order, so the first pattern found anywhere in the title wins; for example, "Super
     * Smash Bros. Melee (USA).iso" cleans to "Super Smash Bros. Melee" and gets 7000.
     */
    private static final List<Pair<Regex, Long>> RULES = CollectionsKt.listOf(
            new Pair<>(new Regex("smash\\s*bros\\.?\\s*melee", RegexOption.IGNORE_CASE), 7_000L),
            new Pair<>(new Regex("mario\\s*bros\\.?\\s*wii", RegexOption.IGNORE_CASE), 4_500L),
            new Pair<>(new Regex("metroid.*prime", RegexOption.IGNORE_CASE), 4_000L));

    private StartupSettle() {
    }

    /** 0 for every game without its own entry. */
    public static long forPath(@NotNull String path) {
        String title = TitleMatch.clean(path);
        for (Pair<Regex, Long> pair : RULES) {
            if (pair.component1().containsMatchIn(title)) return pair.component2();
        }
        return 0L;
    }
}
