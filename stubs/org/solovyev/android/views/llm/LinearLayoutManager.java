/** Stand-in for android-linear-layout-manager's LinearLayoutManager: a vertical list that measures
 *  its height as item count x a fixed child size, so it can sit inside a NestedScrollView. */
package org.solovyev.android.views.llm;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager {
    private int childSize;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setChildSize(int childSize) {
        this.childSize = childSize;
        requestLayout();
    }

    // With auto-measure off, RecyclerView.onMeasure hands measuring to onMeasure below.
    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), getItemCount() * childSize);
    }
}
