/*
 * Draws a ring of 50 short radial ticks and colours the ones up to the current progress in an
 * accent colour. onMeasure and onSizeChanged store the size and compute the centre and radius that
 * onDraw reads. setProgress uses postInvalidate, so it may be called off the UI thread.
 */
package com.norrano.skin.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    public int viewWidth;
    public int viewHeight;
    public Paint paint;
    public int strokeWidth = 2;
    /**
     * 360 / 7.2 = 50 ticks, so one progress unit is one tick, or 2% of the circle.
     */
    public float angleStep = 7.2f;
    public int lineLength = 20;
    public  int centerX ;
    public  int centerY ;
    public  int radius ;
    /**
     * Because the test is i <= progress, a value of 0 already lights one tick and 49 or more
     * lights all of them.
     */
    public  int progress;

    public String[] colors;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }


    public final void initPaint(Context context) {
        // Index 0 is the track colour, and index 1 is the filled colour.
        colors = new String[]{"#114451", "#29A3C2"};
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor(colors[0]));
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);


    }

    public void computeCenter() {
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        radius = Math.min(viewWidth, viewHeight) / 2;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing until a size is known, while the centre is still 0.
        if (centerX == 0 || centerY == 0) {
            return;
        }

        for (int i = 0; i < 360 / angleStep; i++) {
            if (i <= progress) {
                paint.setColor(Color.parseColor(colors[1]));
            } else {
                paint.setColor(Color.parseColor(colors[0]));
            }
            // Each tick runs inward from the top of the circle by lineLength. Rotating 7.2° about
            // the centre places the next tick, so after 50 steps the canvas has turned a full
            // 360°.
            canvas.drawLine(centerX, centerY - radius, centerX, centerY - radius + lineLength, paint);
            canvas.rotate(angleStep, centerX, centerY);
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        computeCenter();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        computeCenter();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }
}
