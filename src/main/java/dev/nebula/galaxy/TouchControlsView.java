/*
 * Draws twelve circular on-screen controls and turns touches into control presses, or into pointer
 * events for the game, through Listener. Each touch is tracked by pointer id in held. On down,
 * controlAt picks the first active control whose circle holds the point, or -1, and later move and
 * up events route by that choice; the stick and D-pad resend values as the finger moves. Centres
 * come from the default fractions X and Y unless the loaded TouchLayouts.Layout marks a control
 * moved, and radii scale with the layout's size and the user's size percentage. Arranging mode
 * reuses the same tracking to drag controls, and finishArranging saves or reloads the layout for
 * the current screen key.
 */
package dev.nebula.galaxy;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen Wii Remote and Nunchuk controls. Presses reach the game through Listener.onControls,
 * touches on no control through Listener.onPointer. In arranging mode the controls are dragged to
 * new places, kept per screen size through TouchLayouts.
 */
final class TouchControlsView extends View {
    /**
     * The host side: menuContext and titleScreen decide which controls are active, touchTarget
     * lets the game claim a touch, and cornerButtonsFoot gives the lowest y fraction any control
     * may take.
     */
    interface Listener {
        /** packed = control << 4 | part (the stick's part 0 is x, 1 is y; the D-pad's 0-3 up, down, left, right). */
        void onControls(int packed, float value, float dz);
        boolean menuContext();
        boolean titleScreen();
        boolean touchTarget(float x, float y);
        float cornerButtonsFoot();
        /** phase 0 down, 1 move, 2 up; x and y as fractions of the view. */
        void onPointer(int phase, int id, float nx, float ny);
        void arrangingDone();
        void touchSettings(int size, int opacity, boolean haptics);
    }

    /**
     * These indices also index LABELS, X, Y, R and the layout arrays, and are shifted left by 4 in
     * packed codes: Z becomes 9 << 4 = 144, leaving the low four bits for the part.
     */
    static final int STICK = 0, DPAD = 1, A = 2, B = 3, ONE = 4, TWO = 5, PLUS = 6, MINUS = 7, C = 8, Z = 9, SHAKE = 10, HOME = 11;
    /**
     * The stick has no label; the D-pad shows "+".
     */
    private static final String[] LABELS = {"", "+", "A", "B", "1", "2", "+", "-", "C", "Z", "~", "H"};
    // Default centres as fractions of the view, and radii as fractions of its shorter side.
    private static final float[] X = {0.14f, 0.14f, 0.86f, 0.72f, 0.80f, 0.92f, 0.60f, 0.40f, 0.06f, 0.06f, 0.94f, 0.50f};
    private static final float[] Y = {0.70f, 0.35f, 0.62f, 0.80f, 0.38f, 0.38f, 0.92f, 0.92f, 0.40f, 0.55f, 0.18f, 0.92f};
    /**
     * The stick's 0.16 on a view whose shorter side is 1080 px, at size 100, gives a radius of
     * 172.8 px.
     */
    private static final float[] R = {0.16f, 0.10f, 0.09f, 0.08f, 0.05f, 0.05f, 0.04f, 0.04f, 0.05f, 0.05f, 0.05f, 0.04f};
    /**
     * Sent with each stick axis; buttons and D-pad directions send 0 instead.
     */
    private static final float DEAD_ZONE = 0.15f;

    private final Listener listener;
    private final TouchLayouts layouts;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TouchLayouts.Layout layout = new TouchLayouts.Layout();
    /**
     * shown hides controls for play; arranging overrides it so hidden controls can still be
     * placed.
     */
    private boolean shown = true, arranging, haptics = true;
    private float opacity = 0.6f;
    /**
     * A percentage: 100 is the default size, 150 draws every control half again as large.
     */
    private int size = 100;
    // The control each pointer holds, -1 for a pointer passed on to the game.
    private final int[] held = new int[10];
    /**
     * The D-pad direction each pointer last pressed, -1 for none, so a slide or release can let go
     * of the right direction.
     */
    private final int[] dpadPart = new int[10];

    TouchControlsView(Activity activity, Listener listener) {
        super(activity);
        this.listener = listener;
        this.layouts = new TouchLayouts(activity);
        // Starts every slot at -1, so no pointer begins by holding control 0, the stick.
        java.util.Arrays.fill(held, -1);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Layouts are stored per width, height and screen density, so each screen size keeps its own
     * arrangement.
     */
    private String key() {
        return TouchLayouts.key(getWidth(), getHeight(), getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // While arranging, a size change keeps the unsaved layout in memory instead of reloading
        // the stored one.
        if (!arranging) layout = layouts.load(key());
    }

    void setControlsShown(boolean shown) { this.shown = shown; invalidate(); }

    void configure(float opacity, boolean haptics) { this.opacity = opacity; this.haptics = haptics; invalidate(); }

    /**
     * Opacity arrives as a percentage: 60 becomes 0.6.
     */
    void applySettings(int size, int opacity, boolean haptics) {
        this.size = size;
        configure(opacity / 100f, haptics);
    }

    boolean isArranging() { return arranging; }

    void startArranging() { arranging = true; invalidate(); }

    /**
     * Saving stores the layout and reports the settings back with opacity as a percentage;
     * cancelling reloads the last saved layout.
     */
    void finishArranging(boolean save) {
        arranging = false;
        if (save) {
            layouts.save(key(), layout);
            listener.touchSettings(size, Math.round(opacity * 100), haptics);
        } else layout = layouts.load(key());
        invalidate();
        listener.arrangingDone();
    }

    /**
     * Clears only the layout in memory; resetPlaces below also removes the stored one at once.
     */
    void resetArranged() { layout.clear(); invalidate(); }

    void resetPlaces() { layouts.remove(key()); layout = new TouchLayouts.Layout(); invalidate(); }

    /**
     * active() asks the listener afresh on every draw, so a redraw is all it takes to follow a
     * change of menu state.
     */
    void syncMenuContext() { invalidate(); }

    /** In a menu or on the title screen only the controls that work there are shown. */
    private boolean active(int control) {
        // While arranging every control is shown, so each can be moved.
        if (arranging) return true;
        boolean menu = listener.menuContext() || listener.titleScreen();
        return !menu || control == STICK || control == DPAD || control == A || control == B || control == PLUS;
    }

    /**
     * A NaN layout size counts as 1; a layout size of 1.2 with size 150 gives 1.2 × 150 / 100 =
     * 1.8.
     */
    private float scale() { return (Float.isNaN(layout.size) ? 1f : layout.size) * size / 100f; }

    private float cx(int i) { return (layout.moved(i) ? layout.x[i] : X[i]) * getWidth(); }

    /**
     * The foot is a floor on the y fraction, so no control sits higher than it: with a foot of
     * 0.40, ONE at 0.38 is drawn at 0.40.
     */
    private float cy(int i) {
        float foot = listener.cornerButtonsFoot();
        return Math.max(layout.moved(i) ? layout.y[i] : Y[i], foot) * getHeight();
    }

    private float radius(int i) { return R[i] * Math.min(getWidth(), getHeight()) * scale(); }

    /**
     * Checks in index order and returns the first hit, so where circles overlap the lower index
     * wins.
     */
    private int controlAt(float x, float y) {
        for (int i = 0; i < TouchLayouts.ITEMS; i++) {
            if (!active(i)) continue;
            float dx = x - cx(i), dy = y - cy(i), r = radius(i);
            if (dx * dx + dy * dy <= r * r) return i;
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Hidden controls are not drawn, except while arranging.
        if (!shown && !arranging) return;
        paint.setTextSize(Math.min(getWidth(), getHeight()) * 0.04f);
        for (int i = 0; i < TouchLayouts.ITEMS; i++) {
            if (!active(i)) continue;
            // Outlined while arranging, filled in play; the label is drawn filled and white at the
            // same opacity.
            paint.setStyle(arranging ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setColor(Color.argb(Math.round(opacity * 255), 40, 40, 48));
            canvas.drawCircle(cx(i), cy(i), radius(i), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(Math.round(opacity * 255), 255, 255, 255));
            canvas.drawText(LABELS[i], cx(i), cy(i) + paint.getTextSize() / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action index names the one pointer going down or up; move and cancel events carry
        // every pointer and are looped over.
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                down(event.getPointerId(index), event.getX(index), event.getY(index));
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int p = 0; p < event.getPointerCount(); p++) move(event.getPointerId(p), event.getX(p), event.getY(p));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                up(event.getPointerId(index), event.getX(index), event.getY(index));
                return true;
            // A cancel releases every pointer, so no control stays pressed.
            case MotionEvent.ACTION_CANCEL:
                for (int p = 0; p < event.getPointerCount(); p++) up(event.getPointerId(p), event.getX(p), event.getY(p));
                return true;
        }
        return false;
    }

    private void down(int id, float x, float y) {
        // Pointer ids of 10 or more have no slot and are ignored here, in move and in up.
        if (id >= held.length) return;
        float nx = x / getWidth(), ny = y / getHeight();
        // When controls are hidden, every touch goes to the game.
        int control = shown || arranging ? controlAt(x, y) : -1;
        // A touch the game wants for itself (its pointer on a target) goes to the game.
        if (!arranging && control >= 0 && listener.touchTarget(nx, ny)) control = -1;
        // Stored even while arranging, so move can drag the control this finger took.
        held[id] = control;
        dpadPart[id] = -1;
        // Phase 0 is down; touches on no control reach the game only outside arranging.
        if (control < 0) {
            if (!arranging) listener.onPointer(0, id, nx, ny);
            return;
        }
        // Vibrates only on a real press, not while arranging.
        if (haptics && !arranging) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        if (!arranging) press(id, control, x, y, true);
    }

    private void move(int id, float x, float y) {
        if (id >= held.length) return;
        int control = held[id];
        if (control < 0) {
            if (!arranging) listener.onPointer(1, id, x / getWidth(), y / getHeight());
        } else if (arranging) {
            // The finger's position becomes the control's new centre, as fractions of the view.
            layout.x[control] = x / getWidth();
            layout.y[control] = y / getHeight();
            invalidate();
        } else if (control == STICK || control == DPAD) press(id, control, x, y, true);
    }

    private void up(int id, float x, float y) {
        if (id >= held.length) return;
        int control = held[id];
        // Cleared before the release is sent, so a later touch with the same id starts fresh.
        held[id] = -1;
        if (control < 0) {
            if (!arranging) listener.onPointer(2, id, x / getWidth(), y / getHeight());
        } else if (!arranging) press(id, control, x, y, false);
    }

    /**
     * With a stick radius of 100 px, a finger 50 px right of and 150 px below the centre sends x
     * 0.5 and y clamped to 1.0; release sends 0 on both.
     */
    private void press(int id, int control, float x, float y, boolean down) {
        if (control == STICK) {
            float r = radius(STICK);
            float sx = down ? Math.max(-1f, Math.min(1f, (x - cx(STICK)) / r)) : 0f;
            float sy = down ? Math.max(-1f, Math.min(1f, (y - cy(STICK)) / r)) : 0f;
            listener.onControls(STICK << 4, sx, DEAD_ZONE);
            listener.onControls(STICK << 4 | 1, sy, DEAD_ZONE);
        } else if (control == DPAD) {
            float dx = x - cx(DPAD), dy = y - cy(DPAD);
            // The larger offset picks the axis, so dx -30 with dy 10 means left (2); equal offsets
            // go to up or down.
            int part = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1);
            // On release the direction last pressed is the one let go, even if the finger ended
            // over another.
            if (!down && dpadPart[id] >= 0) part = dpadPart[id];
            // Sliding from one direction to another first releases the old one.
            if (down && dpadPart[id] >= 0 && part != dpadPart[id]) listener.onControls(DPAD << 4 | dpadPart[id], 0f, 0f);
            dpadPart[id] = part;
            listener.onControls(DPAD << 4 | part, down ? 1f : 0f, 0f);
        } else {
            // Every other control uses part 0.
            listener.onControls(control << 4, down ? 1f : 0f, 0f);
        }
    }
}
