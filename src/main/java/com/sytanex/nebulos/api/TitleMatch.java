package com.sytanex.nebulos.api;

import org.jetbrains.annotations.NotNull;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

/** Turns a game's file path into a title to match against. */
public final class TitleMatch {

    public static final TitleMatch INSTANCE = new TitleMatch();

    /** Tags in parentheses or brackets; dropped. */
    private static final Regex BRACKETS = new Regex("\\([^)]*\\)|\\[[^\\]]*]");

    private static final Regex SPACES = new Regex("\\s+");

    private static final Regex EXTENSION = new Regex("[A-Za-z0-9]{1,5}");

    private TitleMatch() {
    }

    /**
     * The file name without folder, extension, bracketed tags and underscores,
     * with runs of whitespace collapsed and the ends trimmed.
     */
    @NotNull
    public static String clean(@NotNull String raw) {
        String name = StringsKt.substringAfterLast(raw, '/', raw);
        String extension = StringsKt.substringAfterLast(name, '.', "");
        // only a short alphanumeric tail counts as an extension; other dots belong to the title
        if (extension.length() > 0 && EXTENSION.matches(extension)) {
            name = StringsKt.substringBeforeLast(name, '.', name);
        }
        String stripped = BRACKETS.replace(name, " ").replace('_', ' ');
        return StringsKt.trim(SPACES.replace(stripped, " ")).toString();
    }
}
