/*
 * Mirrors the platform Toast API so existing call sites can switch to it: the static makeText
 * factories build an instance holding a context, text and duration, and the setters only change
 * those fields. Nothing is displayed until show, which looks for a NebulosUi overlay for the
 * context at that moment. With an overlay, the text goes to its notice, with the duration mapped
 * by NoticeSlot.Companion.durationFor; without one, a platform Toast is built and shown. Calling
 * show again displays the current text again.
 */
package com.sytanex.nebulos.api.ui;

import android.content.Context;
import android.widget.Toast;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Toast drop-in backed by NebulosUi.notice, falling back to a platform
 * Toast when no overlay is available. setGravity, setMargin and cancel
 * are accepted and ignored.
 */
public final class NebulosToast {
    public static final int $stable = 8;
    /**
     * Both length constants reuse the platform values, so a caller's duration needs no change on
     * either display path.
     */
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public static final Companion Companion = new Companion(null);
    private final Context ctx;
    private CharSequence text;
    /**
     * Holds the platform Toast duration code; it is only converted in show, and only on the
     * overlay path.
     */
    private int duration;
    private NebulosToast(Context ctx, CharSequence text, int duration) {
        this.ctx = ctx;
        this.text = text;
        this.duration = duration;
    }
    /**
     * The factories use this constructor; the marker argument is ignored.
     */
    public NebulosToast(Context context, CharSequence text, int duration, DefaultConstructorMarker marker) {
        this(context, text, duration);
    }
    public final void cancel() { }
    public final void setDuration(int duration) {
        this.duration = duration;
    }
    public final void setGravity(int gravity, int xOffset, int yOffset) { }
    public final void setMargin(float horizontalMargin, float verticalMargin) { }
    public final void setText(int resId) {
        // The resource is resolved here, when it is set, not later in show.
        this.text = ctx.getText(resId);
    }
    public final void setText(CharSequence text) {
        this.text = text;
    }
    public final void show() {
        // The overlay is looked up on each call, so the same instance can take either path
        // depending on what the context offers when show runs.
        NebulosUi overlay = NebulosUi.Companion.forContext(ctx);
        if (overlay != null) {
            overlay.notice(text, NoticeSlot.Companion.durationFor(duration));
        } else {
            Toast.makeText(ctx, text, duration).show();
        }
    }
    public static final NebulosToast makeText(
        Context context, CharSequence text, int duration
    ) {
        return Companion.makeText(context, text, duration);
    }
    public static final NebulosToast makeText(
        Context context,
        int resId,
        int duration
    ) {
        return Companion.makeText(context, resId, duration);
    }

    public static final class Companion {
        private Companion() { }
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
        public final NebulosToast makeText(Context context, int resId, int duration) {
            // requireNonNull makes a null resource text fail here, inside makeText, rather than
            // later in show.
            return new NebulosToast(context, Objects.requireNonNull(context.getText(resId)), duration, null);
        }
        public final NebulosToast makeText(Context context, CharSequence text, int duration) {
            return new NebulosToast(context, text, duration, null);
        }
    }
}
