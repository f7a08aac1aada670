/*
 * Grid view that, in stretch mode, spreads a set number of rows of known height evenly over the
 * height it is offered, using vertical spacing and top padding.
 */
package com.nordelor.coolsms.compose.face;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class GOFaceGridView extends GridView
{
    private int lastHeight = -1;
    private int itemHeight;
    private int numRows;
    boolean stretchHeightMode;
    public GOFaceGridView(Context context)
    {
        super(context);
    }

    public GOFaceGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GOFaceGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(stretchHeightMode){
            adjustHeight(heightMeasureSpec);
        }
    }

    public void setItemHeight(int itemHeight){
        this.itemHeight = itemHeight;
    }

    public void setNumRows(int numRows){
        this.numRows = numRows;
    }

    public void setStretchHeightMode(boolean stretchHeightMode){
        this.stretchHeightMode = stretchHeightMode;
    }

    /**
     * Runs only when the height spec changes, so later setItemHeight or setNumRows calls take
     * effect only on a new spec. The leftover height is split into numRows+1 gaps of at least 5
     * px. Example: a height of 400, itemHeight 100 and numRows 3 leave 100, giving a 25 px gap
     * above and between the rows.
     */
    private void adjustHeight(int heightMeasureSpec){
        if(lastHeight != heightMeasureSpec){
            lastHeight = heightMeasureSpec;
            int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            int remainingHeight = parentHeight - itemHeight * numRows;
            int space = remainingHeight / (numRows + 1);
            space = space < 5 ? 5 : space;
            this.setVerticalSpacing(space); 
            this.setPadding(0, space, 0, 0);
        }
    }
}
