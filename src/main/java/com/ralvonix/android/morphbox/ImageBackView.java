/*
 * A FrameLayout that paints a near-black rounded rectangle over its full size behind its children.
 * onSizeChanged caches the size, and dispatchDraw uses it before drawing the children.
 */
package com.ralvonix.android.morphbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ImageBackView extends FrameLayout
{
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    private RectF mRectBox = new RectF();
    private Paint mBoxPaint = new Paint();	
    
    public ImageBackView(Context context) {
		this(context, null);
	}
    
    public ImageBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The 0xFF alpha byte makes the box fully opaque, and anti-aliasing smooths the rounded
        // corners.
        mBoxPaint.setColor(0xFF080808);
    	mBoxPaint.setFlags(Paint.ANTI_ALIAS_FLAG);	        	
    }
	
	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld)
	{
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		
		mViewWidth = xNew;
		mViewHeight = yNew;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) 
	{        
        // Before the first layout both sizes are still 0, so no box is drawn.
        if ((mViewWidth > 0) && (mViewHeight > 0))
        {
        	mRectBox.set(0, 0, mViewWidth, mViewHeight);
            float corner = 16.0f;
        	
            canvas.drawRoundRect(mRectBox, corner, corner, mBoxPaint);
        }
		
		// The children are drawn after the box, so the box stays behind them.
		super.dispatchDraw(canvas);
	}    
}
