/*
 * Deferred task that first closes a popup's menu, if there is one, and then performs the action of
 * an enabled menu item that has a submenu.
 */
package unnamed;

public final class DismissMenuTask implements Runnable {
    public final MenuItemModel menuItem;
    public final MenuModel menuBuilder;
    public final PopupCallback presenter;
    public final PopupInfo popupHelper;

    public DismissMenuTask(PopupCallback presenter, PopupInfo popupHelper, MenuItemModel menuItem, MenuModel menuBuilder) {
        this.presenter = presenter;
        this.popupHelper = popupHelper;
        this.menuItem = menuItem;
        this.menuBuilder = menuBuilder;
    }

    @Override
    public final void run() {
        MenuPopupController menuPresenter = (MenuPopupController) this.presenter.owner;
        PopupInfo helper = this.popupHelper;
        if (helper != null) {
            // The controller's ignoreClose flag is raised only for the duration of
            // menu.close(false) and lowered right after.
            menuPresenter.ignoreClose = true;
            helper.menu.close(false);
            menuPresenter.ignoreClose = false;
        }
        MenuItemModel item = this.menuItem;
        // Both checks must pass. The action runs on menuBuilder with no view and flag 4.
        if (item.isEnabled() && item.hasSubMenu()) {
            this.menuBuilder.performItemAction(item, null, 4);
        }
    }
}
