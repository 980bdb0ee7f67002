/*
 * Reports to the Android autofill framework that one virtual child of a view was entered, given
 * that child's bounds as four numbers. The host supplies both the view and, through itemBounds,
 * the AutofillManager; virtualId identifies the child.
 */
package unnamed;

import android.graphics.Rect;
import android.view.autofill.AutofillManager;

public final class ViewEnteredAction extends Lambda implements Function4 {
    public final AutofillHost host;
    public final int virtualId;

    public ViewEnteredAction(AutofillHost host, int virtualId) {
        super(4);
        this.host = host;
        this.virtualId = virtualId;
    }

    @Override
    public final Object invoke(Object left, Object top, Object right, Object bottom) {
        // Each argument must be a Number, otherwise the cast throws ClassCastException. intValue
        // converts the four values into the Rect's left, top, right and bottom.
        int leftValue = ((Number) left).intValue();
        int topValue = ((Number) top).intValue();
        int rightValue = ((Number) right).intValue();
        int bottomValue = ((Number) bottom).intValue();
        AutofillHost autofillHost = this.host;
        ItemBounds itemBounds = autofillHost.itemBounds;
        AutofillView autofillView = autofillHost.view;
        Rect rect = new Rect(leftValue, topValue, rightValue, bottomValue);
        // The manager field is cast, so it must hold an AutofillManager when this runs.
        AutofillManager autofillManager = (AutofillManager) itemBounds.manager;
        autofillManager.notifyViewEntered(autofillView, this.virtualId, rect);
        return Unit.INSTANCE;
    }
}
