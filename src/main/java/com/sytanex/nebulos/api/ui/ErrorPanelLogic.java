package com.sytanex.nebulos.api.ui;

import com.sytanex.nebulos.api.Pad;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

/**
 * Pad model behind the error panel's buttons.
 * Pure: no Android types.
 */
public final class ErrorPanelLogic {
    public static final int $stable = 8;
    private final boolean fatal;

    private final List<ErrorResult> buttons;

    private int focus;

    public ErrorPanelLogic(boolean fatal) {
        this.fatal = fatal;
        // A fatal panel has one button, so focus stays 0. Otherwise DISMISS is index 0 and
        // CLOSE_GAME is 1, and the initial focus lands on DISMISS.
        this.buttons = fatal
            ? CollectionsKt.listOf(ErrorResult.CLOSE_GAME)
            : CollectionsKt.listOf(new ErrorResult[]{ErrorResult.DISMISS, ErrorResult.CLOSE_GAME});
    }

    /**
     * Moves the focus to [index], clamped to the available buttons.
     */
    public final void focusOn(int index) {
        // Example on a non-fatal panel: focusOn(5) gives 1 and focusOn(-1) gives 0.
        this.focus = RangesKt.coerceIn(index, 0, CollectionsKt.getLastIndex(buttons));
    }

    public final List<ErrorResult> getButtons() {
        return buttons;
    }

    public final boolean getFatal() {
        return fatal;
    }

    public final int getFocus() {
        return focus;
    }

    /**
     * Feed a pad press. A commits the focused button; B and BACK close
     * the game; directions move the focus.
     *
     * @return the committed result, or null
     */
    public final ErrorResult onPad(final Pad pad, final boolean down) {
        // Releases are ignored, so each press commits or moves exactly once.
        if (!down) return null;
        switch (pad) {
            case A:
                // Every write to focus is clamped, so this index is always within buttons.
                return buttons.get(focus);
            case B:
            case BACK:
                // Closes regardless of focus, on fatal and non-fatal panels alike.
                return ErrorResult.CLOSE_GAME;
            case DPAD_UP:
            case DPAD_LEFT:
            case LS_UP:
            case LS_LEFT: {
                final int next = focus - 1;
                // Stops at the first button with no wrap-around.
                focus = next < 0 ? 0 : next;
                return null;
            }
            case DPAD_DOWN:
            case DPAD_RIGHT:
            case LS_DOWN:
            case LS_RIGHT: {
                final int next = focus + 1;
                int count = CollectionsKt.getLastIndex(buttons);
                // count holds the last index, not the size, so focus stops at the last button.
                focus = next > count ? count : next;
                return null;
            }
            default:
                return null;
        }
    }
}
