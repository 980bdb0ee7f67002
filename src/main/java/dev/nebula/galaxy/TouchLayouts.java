package dev.nebula.galaxy;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

/**
 * Touch controls you have moved by hand, each layout kept under the key of the screen
 * size it was set on.
 */
final class TouchLayouts {
    /** Number of touch controls a layout can place. */
    static final int ITEMS = 12;

    /** One stored arrangement: where a handful of controls went, and how big. */
    public static final class Layout {
        /** Size shared by the whole set, or NaN where it has not been touched. */
        float size = Float.NaN;

        /** Where each control went, or NaN where it was left where it was. */
        final float[] x = new float[ITEMS];
        final float[] y = new float[ITEMS];

        public Layout() { clear(); }

        public void clear() {
            size = Float.NaN;
            Arrays.fill(x, Float.NaN);
            Arrays.fill(y, Float.NaN);
        }

        /**
         * Only x decides whether a control was moved. save() and load() always write or read x and
         * y together.
         */
        public boolean moved(int control) { return !Float.isNaN(x[control]); }
    }

    private final SharedPreferences prefs;

    public TouchLayouts(Context context) {
        prefs = context.getSharedPreferences("touch_layouts", Context.MODE_PRIVATE);
    }

    /** The key a layout is kept under: the screen size in dp, rounded to multiples of 16. */
    public static String key(int width, int height, float density) {
        // Nearby screen sizes share a layout. For example, 1080x2400 px at density 2.75 gives
        // 392.7 and 872.7 dp, which round to "400x880".
        return (Math.round(width / density / 16f) * 16) + "x" + (Math.round(height / density / 16f) * 16);
    }

    /** The layout kept under that key, nothing moved when there is none. */
    public Layout load(String key) {
        var layout = new Layout();
        var text = prefs.getString(key, null);
        if (text == null) return layout;
        // The stored form is "size;i,x,y;i,x,y…". The first part is empty when the size is unset.
        var parts = text.split(";");
        try {
            if (!parts[0].isEmpty()) layout.size = Float.parseFloat(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                var item = parts[i].split(",");
                int control = Integer.parseInt(item[0]);
                // Out-of-range or short entries are skipped. A non-numeric control index, however,
                // clears the whole layout.
                if (control < 0 || control >= ITEMS || item.length < 3) continue;
                layout.x[control] = Float.parseFloat(item[1]);
                layout.y[control] = Float.parseFloat(item[2]);
            }
        } catch (NumberFormatException garbled) {
            // An unreadable entry resets the whole layout.
            layout.clear();
        }
        return layout;
    }

    /** Forgets the layout kept under this key. */
    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public void save(String key, Layout layout) {
        var text = new StringBuilder();
        // NaN size writes an empty first part, which load() reads back as unset.
        if (!Float.isNaN(layout.size)) text.append(layout.size);
        for (int i = 0; i < ITEMS; i++) {
            if (!layout.moved(i)) continue;
            text.append(';').append(i).append(',').append(layout.x[i]).append(',').append(layout.y[i]);
        }
        // apply() writes in the background. A load right after still sees the new value through
        // the same preferences.
        prefs.edit().putString(key, text.toString()).apply();
    }
}
