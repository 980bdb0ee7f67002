package com.sytanex.nebulos.core.smo;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;

/**
 * Per-title runtime pick: the shared runtime library each listed title needs.
 * Titles not listed fall back to `smo_main`.
 */
public final class RuntimeLib {

    public static final RuntimeLib INSTANCE = new RuntimeLib();

    private RuntimeLib() {}

    /**
     * Tokens to stage for [titleId]: the shared shader helper, then the title's
     * runtime; unknown titles get `smo_main`.
     */
    public static String[] forGame(final String titleId) {
        // Unknown or null title ids find no entry and fall back to smo_main.
        String main = frozen.get(titleId);
        if (main == null) main = "smo_main";
        // Always two tokens, with the shader helper first.
        return new String[]{"shaderc_shared", main};
    }

    // title key -> runtime token, built once (O(1) lookups after).
    private static final Map<String, String> frozen = init();

    private static Map<String, String> init() {
        String data = "mp4=smo_main_shared_v31;smo=smo_main_shared_v31;"
                + "sm3dw=smo_main_shared_v31;sshd=smo_main_shared_v31;"
                + "wonder=smo_main_shared_v31;dread=smo_main_shared_v31;"
                + "eow=smo_main_shared_v31;las=smo_main_shared_v31";
        Map<String, String> m = new LinkedHashMap<String, String>();
        // Entries are split on ';' and cut at the first '=', so a value may itself contain '='.
        // Entries with no '=' are skipped, and a repeated key keeps its last value.
        for (String line : data.split(";")) {
            if (line.contains("=")) {
                int eq = line.indexOf("=");
                String key = eq == -1 ? line : line.substring(0, eq);
                String value = eq == -1 ? line : line.substring(eq + "=".length());
                Pair<String, String> p = new Pair<>(key, value);
                m.put(p.getFirst(), p.getSecond());
            }
        }
        return m;
    }
}
