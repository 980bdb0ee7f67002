package com.sytanex.nebulos.api;

import org.jetbrains.annotations.NotNull;

import unnamed.nf2;
import unnamed.sy2;

/** Turns a game's file path into a title to match against. */
public final class TitleMatch {

    public static final TitleMatch INSTANCE = new TitleMatch();

    /** Tags in parentheses or brackets; dropped. */
    private static final nf2 BRACKETS = new nf2("\\([^)]*\\)|\\[[^\\]]*]");

    private static final nf2 SPACES = new nf2("\\s+");

    private static final nf2 EXTENSION = new nf2("[A-Za-z0-9]{1,5}");

    private TitleMatch() {
    }

    /**
     * The file name without folder, extension, bracketed tags and underscores,
     * with runs of whitespace collapsed and the ends trimmed.
     */
    @NotNull
    public static String clean(@NotNull String raw) {
        String name = sy2.r0(raw, '/', raw);
        String extension = sy2.r0(name, '.', "");
        // only a short alphanumeric tail counts as an extension; other dots belong to the title
        if (extension.length() > 0 && EXTENSION.b(extension)) {
            name = sy2.t0(name, '.');
        }
        String stripped = BRACKETS.c(name, " ").replace('_', ' ');
        return sy2.v0(SPACES.c(stripped, " ")).toString();
    }
}
