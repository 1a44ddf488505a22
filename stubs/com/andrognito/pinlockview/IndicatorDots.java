/*
 * Replacement for the PIN pad library com.andrognito.pinlockview, which no registry here serves,
 * written from this app's calls: one dot per digit of the PIN length, filled for each digit
 * entered so far.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Here a plain View draws fixed-size gray circles and reads no attributes, unlike the library's
 * IndicatorDots, which is a LinearLayout styled from them.
 */
public class IndicatorDots extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float size = 24 * getResources().getDisplayMetrics().density;
    private int filled;
    private int length;

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(size / 12);
    }

    void update(int filled, int length) {
        this.filled = filled;
        this.length = length;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension((int) (size * length), (int) size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < length; i++) {
            paint.setStyle(i < filled ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(size * i + size / 2, size / 2, size / 3, paint);
        }
    }
}
