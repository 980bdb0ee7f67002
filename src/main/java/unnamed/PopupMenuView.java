/*
 * List popup whose rows are HoverDropDownList views that report hovers back to it. It forwards
 * selection and hover events to an optional PopupCallback listener.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;

public final class PopupMenuView extends BaseListPopup implements ItemHoverListener {
    public PopupCallback listener;

    public PopupMenuView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final DropDownList createItemView(Context context, boolean expand) {
        // Each new list gets this popup as its hover listener, so hovers reach onMenuItemHover.
        HoverDropDownList view = new HoverDropDownList(context, expand);
        view.setHoverListener(this);
        return view;
    }

    @Override
    public final void onItemSelected(MenuModel menu, MenuItem item) {
        // The field is read into a local. While no listener is set, the event is dropped.
        PopupCallback callback = listener;
        if (callback != null) {
            callback.onItemSelected(menu, item);
        }
    }

    @Override
    public final void onMenuItemHover(MenuModel menu, MenuItemModel item) {
        // Handles hovers the same way: with no listener they are dropped.
        PopupCallback callback = listener;
        if (callback != null) {
            callback.onMenuItemHover(menu, item);
        }
    }
}
