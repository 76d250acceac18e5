/*
 * Clips a LinearLayout's children to a centred circle and can draw a ring on top. Border width and
 * colour come from XML attributes. dispatchDraw renders the children into an offscreen layer,
 * erases everything outside the circle with a DST_OUT mask, and draws the ring only when the view
 * is square.
 */
package com.norrano.skin.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.norrano.skin.R;

public class CircleLinearLayout extends LinearLayout {

    /**
     * In DST_OUT mode this fill erases destination pixels wherever the mask path is drawn, and its
     * colour only supplies alpha.
     */
    public Paint maskPaint;
    public Paint layerPaint;

    /** 圆环宽度 */
    public int borderWidth;

    /** 圆环颜色 */
    public int borderColor;

    public CircleLinearLayout(Context context) {
        super(context);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        final float width = canvas.getWidth();
        final float height = canvas.getHeight();
        // The offscreen layer keeps DST_OUT from erasing what the parent already drew behind this
        // view.
        canvas.saveLayer(new RectF(0, 0, width, height), layerPaint, Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);
        // the mask takes away what lies outside the circle
        Path outside = new Path();
        outside.setFillType(Path.FillType.INVERSE_WINDING);
        // The radius is half the shorter side, e.g. a 200×120 canvas gives a circle of radius 60
        // centred at (100, 60).
        outside.addCircle(width / 2, height / 2, Math.min(width, height) / 2, Path.Direction.CW);
        canvas.drawPath(outside, maskPaint);
        if (borderWidth != 0) {
            if (getWidth() == getHeight()) {
                // read as a pixel size already
                int px = borderWidth;
                Paint borderPaint = new Paint();
                borderPaint.setAntiAlias(true);
                borderPaint.setStrokeWidth(px);
                borderPaint.setColor(borderColor);
                borderPaint.setStyle(Paint.Style.STROKE);
                // The radius is reduced by the full stroke width while the stroke is centred on
                // the path, so a 4 px ring spans from 2 to 6 px in from the edge.
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - px, borderPaint);
            }
        }
        // Restoring composites the masked layer back onto the canvas.
        canvas.restore();
    }

    public CircleLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.CircleLinearLayout, defStyleAttr, 0);
            // A missing attribute gives 0, which turns the ring off; the colour defaults to white.
            this.borderWidth = a.getDimensionPixelSize(R.styleable.CircleLinearLayout_circle_border_width, 0);
            this.borderColor = a.getColor(R.styleable.CircleLinearLayout_circle_border_color, Color.WHITE);
            a.recycle();
        }
        maskPaint = new Paint();
        maskPaint.setColor(Color.WHITE);
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        layerPaint = new Paint();
        layerPaint.setXfermode(null);
    }
}
