/*
 * Draws a vertical level meter of 20 rounded bars stacked from bottom to top, filling bars in
 * orange up to the current volume and in grey above it. setVolume only stores the level, so reDraw
 * must follow it to repaint. onSizeChanged records the size that onDraw lays the bars out from.
 */
package com.ralvonix.android.morphbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class VolumeMeterView extends View {

    private static int BOX_COUNT = 20;

    private int mViewWidth = 0;
    private int mViewHeight = 0;

    private float mVolume = 0.0f;

    private RectF mRectBox = new RectF();
    private Paint mBoxPaint;
    private Paint mBoxPaintActive;
    private Paint mBoxBorderPaint;

    public VolumeMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBoxPaint = new Paint();
        mBoxPaint.setColor(Color.rgb(85, 85, 85));
        mBoxPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        mBoxPaintActive = new Paint();
        mBoxPaintActive.setColor(Color.rgb(238, 136, 0));
        mBoxPaintActive.setFlags(Paint.ANTI_ALIAS_FLAG);

        mBoxBorderPaint = new Paint();
        mBoxBorderPaint.setColor(Color.DKGRAY);
        mBoxBorderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

    }

    public VolumeMeterView(Context context) {
        this(context, null);
    }

    public void setVolume (float vol)
    {
        mVolume = vol;
    }
    public void reDraw() { invalidate(); }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing is drawn until a non-zero size has been reported.
        if (mViewWidth > 0 && mViewHeight > 0)
        {
            // Each bar gets a slot twice gap tall. With a height of 400, gap is 10, bar i's top is
            // 400 - 20i - 15, and each bar is 12 tall: bar 0 spans 385 to 397 and bar 19 spans 5
            // to 17.
            float gap = ((float)mViewHeight / BOX_COUNT) / 2;
            float rectHeight = gap;
            float rectWidth = (mViewWidth * 0.90f);
            float rectLeft = (mViewWidth * 0.05f);
            float rectOffsetYTop = 0;
            float rectRadius = rectHeight / 2;

            for (int i = 0; i < BOX_COUNT; i ++)
            {
                rectOffsetYTop = mViewHeight - (i*gap*2) - (gap + (gap/2));
                mRectBox.set(rectLeft, rectOffsetYTop, rectLeft + rectWidth, rectOffsetYTop + gap + (gap/5));
                canvas.drawRoundRect(mRectBox, rectRadius * 2, rectRadius, mBoxBorderPaint);

                // The fill is shrunk by one pixel so the darker border drawn just before it shows
                // around the edge.
                mRectBox.inset(1,1);
                // Volume is on a 0 to 100 scale: bar i lights when i*5 is below it, so a volume of
                // 50 lights bars 0 to 9.
                Paint paint = (((i * 100) / BOX_COUNT) < mVolume ? mBoxPaintActive : mBoxPaint);
                canvas.drawRoundRect(mRectBox, rectRadius * 2, rectRadius, paint);
            }
        }
    }

}
