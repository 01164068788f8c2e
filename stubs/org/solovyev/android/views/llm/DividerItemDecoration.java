/** Stand-in for android-linear-layout-manager's DividerItemDecoration: a 1dp light grey line under
 *  each row but the last, with its height reserved below every row. */
package org.solovyev.android.views.llm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height;

    /**
     * Ignores attrs and paints a fixed light grey 1dp line, where the library takes its divider
     * drawable from listDivider.
     */
    public DividerItemDecoration(Context context, AttributeSet attrs) {
        paint.setColor(Color.LTGRAY);
        height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            int top = parent.getChildAt(i).getBottom();
            c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + height, paint);
        }
    }
}
