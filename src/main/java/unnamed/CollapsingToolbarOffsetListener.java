/*
 * Moves the children of a collapsing toolbar layout as its app bar scrolls, and keeps the layout's
 * title text helper in step. Each offset change walks every child. Parallax children (mode 2)
 * shift by a fraction of the offset, pinned children (mode 1) are held against the scroll until
 * they would pass the layout's bottom, and other modes stay put. Afterwards the helper's fade
 * fractions, vertical offset and expansion fraction are recomputed from the same offset and the
 * layout's expand range.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.WeakHashMap;

public final class CollapsingToolbarOffsetListener implements AppBarOffsetListener {
    public final CollapsingToolbarLayout toolbarLayout;

    public CollapsingToolbarOffsetListener(final CollapsingToolbarLayout toolbarLayout) {
        this.toolbarLayout = toolbarLayout;
    }

    @Override
    public final void onOffsetChanged(final AppBarLayout appBarLayout, final int offset) {
        final CollapsingToolbarLayout layout = this.toolbarLayout;
        final ToolbarTextHelper textHelper = layout.o;
        layout.C = offset;
        final InsetsSnapshot insets = layout.E;
        // A missing insets snapshot counts as a top inset of zero in the range math below.
        final int insetTop = (insets != null) ? insets.getTopInset() : 0;
        for (int childCount = layout.getChildCount(), i = 0; i < childCount; ++i) {
            final View child = layout.getChildAt(i);
            final CollapseLayoutParams params = (CollapseLayoutParams)child.getLayoutParams();
            final ViewOffsetState offsetState = CollapsingToolbarLayout.b(child);
            final int collapseMode = params.collapseMode;
            if (collapseMode != 1) {
                // parallax mode
                if (collapseMode == 2) {
                    // Example: an offset of -100 with a multiplier of 0.5 gives a top offset of
                    // 50.
                    offsetState.setTopOffset(Math.round(-offset * params.parallaxMultiplier));
                }
            }
            else {
                // pinned mode: keep the child inside the layout
                final ViewOffsetState childState = CollapsingToolbarLayout.b(child);
                final FrameLayout.LayoutParams layoutParams = (CollapseLayoutParams)child.getLayoutParams();
                // The upper bound keeps the child and its bottom margin inside the layout. With
                // height 300, child top 20, child height 56 and margin 4, the bound is 220, so an
                // offset of -250 yields 220.
                offsetState.setTopOffset(Clamping.clamp(-offset, 0, layout.getHeight() - childState.layoutTop - child.getHeight() - layoutParams.bottomMargin));
            }
        }
        layout.d();
        if (layout.t != null && insetTop > 0) {
            final WeakHashMap animators = ViewSupport.animatorMap;
            layout.postInvalidateOnAnimation();
        }
        final int height = layout.getHeight();
        final WeakHashMap animatorMap = ViewSupport.animatorMap;
        // Example: height 300, minimum height 100 and a top inset of 24 give a range of 176.
        final int expandRange = height - layout.getMinimumHeight() - insetTop;
        final float min = Math.min(1.f, (layout.getHeight() - layout.getScrimVisibleHeightTrigger()) / (float)expandRange);
        textHelper.fadeStartFraction = min;
        textHelper.fadeThresholdFraction = SharedUtils.scaleOffset(1.f, min, 0.5f, min);
        textHelper.offsetY = layout.C + expandRange;
        // With that range of 176, an offset of -88 gives an expansion fraction of 0.5.
        textHelper.setExpansionFraction(Math.abs(offset) / (float)expandRange);
    }
}
