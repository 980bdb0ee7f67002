/*
 * Runnable that sets transition names on pairs of views. For each of the first count positions, it
 * gives the source view its name and the target view its target name.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.WeakHashMap;

public final class TransitionNameRunnable implements Runnable {
    public final ArrayList
    names;

    public final ArrayList
    sourceViews;

    public final ArrayList
    targetViews;

    public final ArrayList
    targetNames;

    public final int
    count;

    public TransitionNameRunnable(int count, ArrayList sourceViews, ArrayList names, ArrayList targetViews, ArrayList targetNames) {
        super();
        this.count = count;
        this.sourceViews = sourceViews;
        this.names = names;
        this.targetViews = targetViews;
        this.targetNames = targetNames;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // All four lists must hold at least count entries at matching positions; a count of 0 does
        // nothing.
        for (int i = 0; i < this.count; i++) {
            View view = (View) this.sourceViews.get(i);

            String name = (String) this.names.get(i);

            WeakHashMap viewMap = ViewCompatUtils.viewMap;

            // The source view and its target view are renamed in the same pass, so index i in each
            // list refers to one pair.
            view.setTransitionName(name);


            View targetView = (View) this.targetViews.get(i);
            ArrayList targetNames = this.targetNames;

            targetView.setTransitionName((String)targetNames.get(i));
        }
    }
}
