/*
 * Bundles the fixed inputs of a text view (owner, source, layout snapshot, flags and state
 * objects) together with an update callback. submit builds the input for the owner's layout store
 * and hands the resulting snapshot to onUpdate.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ViewState
{
	public final TextOwner owner;
	public final TextSource source;
	public final TextSnapshot layout;
	public final boolean enabled;
	public final boolean visible;
	public final FocusState focus;
	public final SelectionState selection;
	public final UndoHistory clipboard;
	public final ThemeConfig theme;
	public final LocaleInfo locale;
	public final Transform onUpdate;
	public final int flags;

	public ViewState(TextOwner owner,
					 TextSource source,
					 TextSnapshot layout, boolean enabled,
					 boolean visible,
					 FocusState focus,
					 SelectionState selection,
					 UndoHistory clipboard,
					 ThemeConfig theme,
					 Transform onUpdate,
					 int flags)
	{
		// locale is not a constructor parameter; every instance gets LocaleDefaults.DEFAULT.
		LocaleInfo locale = LocaleDefaults.DEFAULT;
		this.owner = owner;
		this.source = source;
		this.layout = layout;
		this.enabled = enabled;
		this.visible = visible;
		this.focus = focus;
		this.selection = selection;
		this.clipboard = clipboard;
		this.theme = theme;
		this.locale = locale;
		this.onUpdate = onUpdate;
		this.flags = flags;
	}

	public final void submit(List entries)
	{
		LayoutStore store = this.owner.layoutStore;
		// The copy leaves the caller's list unchanged while a RootEntry is inserted at index 0.
		// The store therefore always receives the root ahead of the given entries, and an empty
		// input becomes a one-element list.
		List list = new ArrayList(entries);
		list.add(0, new RootEntry());
		TextSnapshot snapshot = store.apply(list);
		this.onUpdate.invoke(snapshot);
	}
}
