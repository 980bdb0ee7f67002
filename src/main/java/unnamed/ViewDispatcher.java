/*
 * Exposes one shared ViewDispatcher through INSTANCE; the class keeps no state of its own.
 */
package unnamed;

import android.view.View;

public final class ViewDispatcher {

    public static final ViewDispatcher INSTANCE = new ViewDispatcher();

    public final boolean dispatchView(View view, ViewMeasureScope scope, ViewConstraints constraints) {
        throw null;
    }
}
