package com.sytanex.nebulos.api;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * What a core tells the launcher about itself: its id and name, the systems and file extensions
 * it claims, and the Intent that starts it for a game.
 */
public interface CoreDescriptor {
    String getId();

    String getDisplayName();

    default String getVersion() {
        return "";
    }

    Set<System> getSystems();

    Set<String> getExtensions();

    default List<SubCore> getSubCores() {
        return Collections.emptyList();
    }

    /** The system a file belongs to, judged from its name or path and its first bytes; null when unknown. */
    default System sniff(String nameOrPath, byte[] header) {
        return null;
    }

    Intent launchIntent(Context context, LaunchRequest request);
}
