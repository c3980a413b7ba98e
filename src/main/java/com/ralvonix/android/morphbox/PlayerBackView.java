/*
 * Paints a rounded box behind a FrameLayout's children: a grey rounded shape, then a light fill on
 * top of it inset by one pixel, leaving a thin border. onSizeChanged records the view size, and
 * dispatchDraw draws the box before the children so they appear above it.
 */
package com.ralvonix.android.morphbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame layout that draws a light, rounded box with a thin border behind its
 * children.
 */
public class PlayerBackView extends FrameLayout {

    /**
     * Zero until the first layout, and the box is skipped while either side is zero.
     */
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    private RectF mRectBox = new RectF();
    private Paint mBoxPaint = new Paint();
    private Paint mBoxBorderPaint;

    public PlayerBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBoxPaint.setColor(0xffeeeecc);
        mBoxPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mBoxBorderPaint = new Paint();
        mBoxBorderPaint.setColor(0xffaaaaaa);
        mBoxBorderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    public PlayerBackView(Context context) {
        this(context, null);
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        mViewWidth = xNew;
        mViewHeight = yNew;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mViewWidth > 0 && mViewHeight > 0) {
            // Only draw if we have a proper size
            mRectBox.set(0, 0, mViewWidth, mViewHeight);
            float boxCorner = 16f;
            canvas.drawRoundRect(mRectBox, boxCorner, boxCorner, mBoxBorderPaint);
            // Shrinks each side by one pixel, so a 200x100 view gets a 198x98 fill from (1,1), and
            // the grey shows as a one-pixel ring.
            mRectBox.inset(1f, 1f);
            canvas.drawRoundRect(mRectBox, boxCorner, boxCorner, mBoxPaint);
        }
        super.dispatchDraw(canvas);
    }

}
