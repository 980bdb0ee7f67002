/*
 * Shows a new NewFolderDialog through the given FragmentManager under the tag new_folder_fragment.
 */
package unnamed;

import android.support.v4.app.FragmentManager;

public final class NewFolderDialog extends DialogFragmentBase {

    public static void showNewFolderDialog(FragmentManager fm) {
        DialogFragmentBase fragment = (DialogFragmentBase)(new NewFolderDialog());
        fragment.show(fm, "new_folder_fragment");
    }
}
