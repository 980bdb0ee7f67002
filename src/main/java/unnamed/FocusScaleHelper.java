/*
 * Gives a view focus feedback by marking it selected and driving a FocusAnimator whose scale comes
 * from zoomLevel. The animator is built on first use and cached in the view's tag under
 * lb_focus_animator. Later focus and clear calls reuse that cached animator.
 */
package unnamed;

import android.content.res.Resources;
import android.view.View;

import com.sytanex.nebulos.R;

public class FocusScaleHelper implements FocusStrategy {
    public int zoomLevel;

    public FocusScaleHelper() {
    }

    public FocusScaleHelper(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    @Override
    public void setFocused(View focusedView, boolean isFocused) {
        focusedView.setSelected(isFocused);
        getFocusAnimator(focusedView).a(isFocused, false);
    }

    @Override
    public void clearFocus(View focusedView) {
        getFocusAnimator(focusedView).a(false, true);
    }

    /**
     * The animator takes the zoomLevel current when it is first created, so changing zoomLevel
     * later has no effect on views that already carry one.
     */
    public FocusAnimator getFocusAnimator(View focusedView) {
        FocusAnimator focusAnimator = (FocusAnimator) focusedView.getTag(R.id.lb_focus_animator);
        if (focusAnimator == null) {
            Resources resources = focusedView.getResources();
            int i = this.zoomLevel;
            // Level 0 means no scaling (factor 1.0). Levels 1 to 4 read the small, medium, large
            // and extra-small fraction resources. The 150 is passed to the animator along with the
            // view and factor.
            FocusAnimator focusAnimator2 = new FocusAnimator(focusedView, i == 0 ? 1.0f : resources.getFraction(i == 1 ? R.fraction.lb_focus_zoom_factor_small : i == 2 ? R.fraction.lb_focus_zoom_factor_medium : i == 3 ? R.fraction.lb_focus_zoom_factor_large : i == 4 ? R.fraction.lb_focus_zoom_factor_xsmall : 0, 1, 1), 150);
            focusedView.setTag(R.id.lb_focus_animator, focusAnimator2);
            return focusAnimator2;
        }
        return focusAnimator;
    }
}
