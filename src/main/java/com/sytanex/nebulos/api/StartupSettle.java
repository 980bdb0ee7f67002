package com.sytanex.nebulos.api;

import org.jetbrains.annotations.NotNull;

import java.util.List;

import kotlin.Pair;

import unnamed.nf2;
import unnamed.q70;

/** Extra start-up wait, in milliseconds, for the titles that have one. */
public final class StartupSettle {

    public static final StartupSettle INSTANCE = new StartupSettle();

    private static final List<Pair<nf2, Long>> RULES = q70.E(
            new Pair<>(new nf2("smash\\s*bros\\.?\\s*melee", 0), 7_000L),
            new Pair<>(new nf2("mario\\s*bros\\.?\\s*wii", 0), 4_500L),
            new Pair<>(new nf2("metroid.*prime", 0), 4_000L));

    private StartupSettle() {
    }

    /** 0 for every game without its own entry. */
    public static long forPath(@NotNull String path) {
        String title = TitleMatch.clean(path);
        for (Pair<nf2, Long> pair : RULES) {
            if (pair.component1().a(title)) return pair.component2();
        }
        return 0L;
    }
}
