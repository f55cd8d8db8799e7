/*
 * GridView that, once setExpanded(true) has been called, measures itself at the full height of all
 * its rows instead of the height its parent offers. It then writes that height into its own layout
 * params so the parent lays it out at that size. While not expanded it measures exactly like a
 * plain GridView.
 */
package com.telroren.logipol.android.logipolve.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class ExpendableGridview extends GridView
{

    /**
     * Read by onMeasure; false by default, so the grid behaves normally until setExpanded(true) is
     * called.
     */
    boolean expanded = false;

    public ExpendableGridview(Context context)
    {
        super(context);
    }

    public ExpendableGridview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ExpendableGridview(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (isExpanded())
        {
            // Calculate entire height by providing a very large height hint.
            // View.MEASURED_SIZE_MASK represents the largest height possible.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK,
                    MeasureSpec.AT_MOST);
            // With AT_MOST and the largest size the spec can hold, the grid reports the height its
            // rows need rather than being clipped to the parent's height.
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // Copies the full measured height into the layout params so the parent sizes the grid
            // to every row; this relies on layout params already being set on the view.
            params.height = getMeasuredHeight();
        } else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Only stores the flag; it takes effect on the next measure pass, which this setter does not
     * request.
     */
    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }
}
