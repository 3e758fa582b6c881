/*
 * Lays a child out through its CoordinatorLayout parent, then stores the child's resulting top and
 * left in a lazily created helper and shifts the child by the gap between its current and stored
 * position.
 */
package app.layout;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.datepicker.l_2;

public abstract class ViewOffsetBehavior extends CoordinatorLayout.Behavior<View> {
    public l_2 offsetHelper;

    @Override
    public boolean onLayoutChild(CoordinatorLayout coordinatorLayout, View child, int layoutDirection) {
        // Let the parent lay it out by default
        layoutChild(coordinatorLayout, child, layoutDirection);

        // Lazily create the helper
        if (offsetHelper == null) {
            // Created only on the first layout, wrapping that child, and reused by every later
            // call.
            offsetHelper = new l_2(child);
        }
        // Now let the helper record the laid out position
        l_2 helper = this.offsetHelper;
        View helperView = (View) helper.a;
        helper.b = helperView.getTop();
        helper.c = helperView.getLeft();

        // Move the view back to the recorded position
        l_2 appliedHelper = this.offsetHelper;
        View target = (View) appliedHelper.a;
        // The negated distance from the stored top, e.g. a top of 40 stored as 40 gives 0 - (40 -
        // 40) = 0.
        int topOffset = 0 - (target.getTop() - appliedHelper.b);
        target.offsetTopAndBottom(topOffset);
        target.offsetLeftAndRight(0 - (target.getLeft() - appliedHelper.c));

        return true;
    }

    /**
     * The default implementation simply calls the unwrapped
     * {@link CoordinatorLayout#onLayoutChild(View, int)}.
     */
    public void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
    }
}
