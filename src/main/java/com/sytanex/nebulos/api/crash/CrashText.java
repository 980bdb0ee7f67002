package com.sytanex.nebulos.api.crash;

import android.app.ApplicationExitInfo;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Pair;

import kotlin.text.StringsKt;

/** The texts shown when a game closed unexpectedly. */
public final class CrashText {

    public static final CrashText INSTANCE = new CrashText();

    private CrashText() {
    }

    /** Core and title, joined by a colon. */
    public final String encodeExtra(@NotNull RunMarker marker) {
        return marker.getCore() + ':' + marker.getTitle();
    }

    /** The heading: the game's title, or "game" when it is blank, and the core's label. */
    public final String title(@NotNull RunMarker marker) {
        String title = marker.getTitle();
        if (StringsKt.isBlank(title)) title = "game";
        return "GAME CLOSED UNEXPECTEDLY: " + title + " (" + coreLabel(marker.getCore()) + ")";
    }

    public final String coreLabel(@NotNull String coreId) {
        return switch (coreId) {
            case "primehack" -> "PrimeHack"; // brand caps, not derivable
            case "" -> "core";
            default -> {
                // first letter upper-cased
                if (coreId.length() > 0) {
                    String first = String.valueOf(coreId.charAt(0)).toUpperCase(Locale.ROOT);
                    yield first + coreId.substring(1);
                }
                yield coreId;
            }
        };
    }

    /** Exit reason codes that count as the user's own doing. */
    public final boolean isUserInitiated(int reason) {
        return reason == ApplicationExitInfo.REASON_USER_REQUESTED || reason == ApplicationExitInfo.REASON_USER_STOPPED
                || reason == ApplicationExitInfo.REASON_PERMISSION_CHANGE || reason == ApplicationExitInfo.REASON_PACKAGE_UPDATED;
    }

    /** The markers whose process, by pid and name, is not among the live ones. */
    public final List<RunMarker> stale(@NotNull List<RunMarker> marks, @NotNull Set<Pair<Integer, String>> alive) {
        List<RunMarker> dead = new ArrayList<>();
        for (RunMarker mark : marks) {
            boolean present = false;
            for (Pair<Integer, String> processIdentifier : alive) {
                if (processIdentifier.getFirst().intValue() == mark.getPid()
                        && StringsKt.endsWith(processIdentifier.getSecond(), mark.getProcess(), false)) {
                    present = true;
                    break;
                }
            }
            if (!present) dead.add(mark);
        }
        return dead;
    }

    public final String hint(String reason) {
        return (reason != null ? reason + ". " : "") + "A dismisses this. Launch it again. If it keeps closing, pick another core with X on the game.";
    }
}
