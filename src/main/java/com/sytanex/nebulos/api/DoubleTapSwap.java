/*
 * Turns a double-tap inside the small screen's rectangle into a call to onSwap. On DOWN, onTouch
 * records the time and position; on UP it decides whether the gesture was a tap (shorter than
 * TAP_MS and moved less than the slop) that began inside the rectangle, and if so remembers it as
 * the last tap. A later DOWN inside the rectangle, within DOUBLE_TAP_MS of that tap and within
 * twice the slop of its position, fires onSwap and switches to swallowing. A return of true means
 * the event was consumed; false leaves it to the caller.
 */
package com.sytanex.nebulos.api;

import android.view.MotionEvent;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Double-tap on the small screen to swap screens.
 *
 * After a double-tap is detected, the rest of that gesture is swallowed until it ends.
 */
public final class DoubleTapSwap {
    private final float density;
    private final Function0 smallRect;
    private final Function0 onSwap;
    @Deprecated
    public static final long DOUBLE_TAP_MS = 350L;
    @Deprecated
    public static final long TAP_MS = 300L;
    private static final Companion Companion = new Companion(null);
    private long downAt;
    private float downX;
    private float downY;
    /**
     * A value of 0 means no tap is waiting to be paired with a second one.
     */
    private long lastTapAt;
    private float lastTapX;
    private float lastTapY;
    private boolean downInSmall;
    private boolean swallowing;
    public static final int $stable = 8;
    
    private final float getSlop() {
    // The slop is 20 dp in pixels: at density 2.0 that is 40 px for a single tap and 80 px between
    // the two taps.
    return 20.0F * this.density;
}
    
    public final boolean onTouch(MotionEvent event) {
        if (this.swallowing) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                this.swallowing = false;
            }
            return true;
        }
        // Small screen bounds as {left, top, width, height}, or null when there is none.
        int[] rect = (int[]) this.smallRect.invoke();
        if (rect == null) {
            // With no small screen, any pending tap is dropped, so it cannot pair with a tap made
            // after the screen returns.
            this.lastTapAt = 0L;
            return false;
        }
        int actionMasked = event.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // The bounds are half-open: for {100, 50, 200, 150}, x from 100 up to but not
            // including 300 and y from 50 up to but not including 200 count as inside.
            this.downInSmall = event.getX() >= rect[0] && event.getX() < rect[0] + rect[2] && event.getY() >= rect[1]
                    && event.getY() < rect[1] + rect[3];
            this.downAt = event.getEventTime();
            this.downX = event.getX();
            this.downY = event.getY();
            // Example: a tap whose UP arrives at 1000 ms and a DOWN at 1300 ms gives 300 < 350, so
            // the swap fires; a DOWN at 1400 ms does not.
            if (this.downInSmall && this.lastTapAt != 0L && event.getEventTime() - this.lastTapAt < DOUBLE_TAP_MS
                    && Math.hypot(event.getX() - this.lastTapX, event.getY() - this.lastTapY) < getSlop() * 2.0F) {
                // Clearing the pending tap means the next swap needs a fresh pair of taps, not
                // this tap plus one more.
                this.lastTapAt = 0L;
                this.swallowing = true;
                this.onSwap.invoke();
                return true;
            }
        } else if (actionMasked == MotionEvent.ACTION_UP) {
            boolean isTap = event.getEventTime() - this.downAt < TAP_MS
                    && Math.hypot(event.getX() - this.downX, event.getY() - this.downY) < getSlop();
            // A press outside the rectangle, held too long or moved too far clears the pending tap
            // instead of starting a double-tap.
            this.lastTapAt = this.downInSmall && isTap ? event.getEventTime() : 0L;
            // The position is stored even when no tap is pending; it is only read while lastTapAt
            // is nonzero.
            this.lastTapX = event.getX();
            this.lastTapY = event.getY();
        } else if (actionMasked == MotionEvent.ACTION_CANCEL) {
            this.lastTapAt = 0L;
        }
        return false;
    }
    
    public DoubleTapSwap(float density, Function0 smallRect, Function0 onSwap) {
        super();
        this.density = density;
        this.smallRect = smallRect;
        this.onSwap = onSwap;
    }
    
    public static final class Companion {
        private Companion() {
            super();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
