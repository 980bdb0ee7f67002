/*
 * Click listener for three actions on a profile row, chosen by the action code given at
 * construction.
 */
package unnamed;

import android.view.View;

import com.sytanex.nebulos.core.primehack.jni.features.input.ui.ProfileViewHolder;

public final class ProfileClickListener implements View.OnClickListener {
    public final int action;
    public final ProfileViewHolder holder;

    public ProfileClickListener(ProfileViewHolder profileViewHolder, int i) {
        this.action = i;
        this.holder = profileViewHolder;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        ProfileViewHolder profileViewHolder = this.holder;
        // 0 runs the primary handler and 1 the secondary; any other value falls through to
        // onOtherClick.
        switch (i) {
            case 0:
                ProfileViewHolder.onPrimaryClick(profileViewHolder, view);
                break;
            case 1:
                ProfileViewHolder.onSecondaryClick(profileViewHolder, view);
                break;
            default:
                ProfileViewHolder.onOtherClick(profileViewHolder, view);
                break;
        }
    }
}
